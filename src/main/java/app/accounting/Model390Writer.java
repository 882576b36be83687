/*
 * Writes the annual Model 390 file as an auxiliary header followed by tagged sections T39001000 to
 * T39007000, each padded and closed with endSection. The sections read the rows of dataQuery in
 * sequence. Several of them first check that the current row carries an expected TITULO, step past
 * it and then write fixed concept blocks. State passes between sections: toVolumen and aDeclarar
 * are captured in the deduction summary and written in the volume section, and posCaja marks a
 * character in section one that section seven may overwrite. run must therefore call the sections
 * in this order.
 */
package app.accounting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

class Model390Writer extends AeatFileWriter {

  /**
   * This holds the IMPORTE of the row that is current when the deduction summary begins. It is
   * written once in the volume section.
   */
  private BigDecimal toVolumen;
  /**
   * This holds the IMPORTE of the first row after the "RESULTADO RÉGIMEN GENERAL" title. It is
   * written at three positions in the volume section.
   */
  private BigDecimal aDeclarar;
  /**
   * This is the output length at the point where the cash criterion indicator was written, so
   * setCharAt can replace it later.
   */
  private int posCaja;
  final Modelo390Report report;

  Model390Writer(Modelo390Report job, File outFile, Connection con, DataRow params) throws FileNotFoundException, UnsupportedEncodingException, SQLException {
    super(job, outFile, con, params);
    this.report = job;

    // The header combines the model number, the year taken from the parameters and a fixed code.
    setHeader("390", job.yearOf(params), "0A");
  }

  @Override
  public void run() {

    writeAuxHeader();

    // The section calls depend on order because each one starts from the row where the previous
    // one stopped.
    atSectionEnd();
    atBaseSectionEnd();
    writeInputVat();
    writeDeductionSummary();
    writeVolumeSection();
    writeSpecificOperations();

    writeFooter();
  }

  private void atSectionEnd() {

    writeText("<T39001000>");
    writeSpaces(2);

    // Each field has a fixed width, and the calls that follow build the record purely by position.
    // Adding or removing any write call shifts every later field.
    writeField( 9, report.context.getTaxId());
    writeField(60, fullName());
    writeField(20, lastNames());

    writeText(year);
    writeSpaces(2);
    writeText("0");
    writeText("0");
    writeSpaces(7);
    writeText("0");
    writeText("0");
    writeText("0");
    writeSpaces(9);
    writeText("2");
    writeText("2");
    // Posición del indicador de criterio de caja, que se marca al final:
    this.posCaja = currentLength();
    // This "2" is the character at posCaja. writeSpecificOperations replaces it with "1" when
    // there is an amount under the cash criterion.
    writeText("2");
    writeText("0");
    writeText("0");
    writeSpaces(13);
    //  Epígrafe IAE:
    VatSettings settings = report.context.getVatSettings();
    writeField(40, settings.getActivity());
    writeField( 3, settings.getL390Code());
    writeField( 4, settings.getL390Epigraph());

    // These are five blank blocks of 47 characters each.
    for (int n=0; n<5; n++) {
      writeSpaces(47);
    }
    writeText("0");
    writeSpaces(46);
    writeSpaces(168);

    // Apellidos y nombre del representante legal
    writeField(80, settings.getRepresentative());
    // NIF del representante legal
    writeField( 9, settings.getRepNif());
    // Fecha de fin de vigencia del poder de representación
    writeText(formatEndDate(settings));

    // Número del protocolo notarial del poder:
    writeField(12, settings.getNotary());

    // Two identical blocks are written, each made of blanks, eight zeros and more blanks.
    for (int n=0; n<2; n++) {
      writeSpaces(89);
      writeText("00000000");
      writeSpaces(12);
    }

    writeSpaces(204);

    writeText("</T39001000>");
    endSection(1187);
  }

  /**
   * A missing power date becomes eight zeros. Otherwise, the hyphens are removed from the getDMY
   * text.
   */
  private String formatEndDate(VatSettings settings) {
    XDate powerDate = settings.getPowerDate();
    if (powerDate == null) {
      return "00000000";
    }
    return powerDate.getDMY().replace("-", "");
  }

  private void atBaseSectionEnd() {

    writeText("<T39002000> ");

    // The current row must be the "IVA DEVENGADO" title, or AssertionError is thrown. next() then
    // moves to the first data row of the section.
    String titulo = dataQuery.getString("TITULO");
    if (!"IVA DEVENGADO".equals(titulo)) {
      throw new AssertionError();
    }

    dataQuery.next();
    writeRecordRows(5,
        "Régimen ordinario"
    );

    // These are twenty zero fields between the ordinary regime and the used goods regime concepts.
    for (int n = 0; n < 20; n++) {
      writeZeros();
    }

    writeRecordRows(5,
        "Régimen especial de bienes usados"
    );

    writeZeros();
    writeZeros();

    writeRecordRows(5,
        "Adquisiciones intracomunitarias de bienes"
    );
    writeRecordRows(5,
        "Adquisiciones intracomunitarias de servicios"
    );
    writeSectionIfNonZero(
        "Otros supuestos de inversión del sujeto pasivo"
    );
    writeSectionIfNonZero(
        "Modificaciones de bases y cuotas"
    );

    for (int n = 0; n < 4; n++) {
      writeZeros();
    }

    writeSectionIfNonZero(
        "Total bases y cuotas IVA"
    );

    writeRecordRows(6,
        "Recargo de equivalencia"
    );

    writeSectionIfNonZero(
        "Modificación recargo de equivalencia"
    );

    writeZeros();
    writeZeros();

    writeAmountSection(
        "IVA DEVENGADO"
    );

    // Every section ends with 150 spaces before its closing tag.
    writeSpaces(150);
    writeText("</T39002000>");
    endSection(1687);
  }

  private void writeInputVat() {

    writeText("<T39003000> ");

    // The same check applies here: the current row must be the "IVA DEDUCIBLE" title before the
    // rows of this section are read.
    String titulo = dataQuery.getString("TITULO");
    if (!"IVA DEDUCIBLE".equals(titulo)) {
      throw new AssertionError();
    }

    dataQuery.next();

    writeRecordRows(4,
        "Operaciones interiores de bienes y servicios corrientes"
    );
    // A base and a quota are flushed after each concept block, followed by ten zero fields for
    // each of the first two concepts.
    flushBase();
    flushQuota();
    for (int n = 0; n < 10; n++) {
      writeZeros();
    }
    writeRecordRows(4,
        "Operaciones interiores de bienes de inversión"
    );
    flushBase();
    flushQuota();
    for (int n = 0; n < 10; n++) {
      writeZeros();
    }

    // These five concepts are written in this order, each followed by its own base and quota
    // flush.
    String conceptos[] = {
        "Importaciones de bienes corrientes",
        "Importaciones de bienes de inversión",
        "Adquisiciones intracomunitarias de bienes corrientes",
        "Adquisiciones intracomunitarias de bienes de inversión",
        "Adquisiciones intracomunitarias de servicios"
    };

    for (String concepto : conceptos) {
      writeRecordRows(4, concepto);
      // Base imponible
      flushBase();
      // Cuota
      flushQuota();
    }

    writeSpaces(150);
    writeText("</T39003000>");
    endSection(1704);
  }

  private void writeDeductionSummary() {

    writeText("<T39004000> ");

    // The amount is taken before anything else in this section is written, from whatever row the
    // previous section left current.
    this.toVolumen = dataQuery.getBigDecimal("IMPORTE");

    writeSectionIfNonZero(
        "Régimen especial de agricultura, ganadería y pesca"
    );
    writeZeros();
    writeZeros();

    writeSectionIfNonZero(
        "Rectificación de deducciones"
    );
    writeZeros();
    writeZeros();
    writeZeros();
    writeZeros();

    writeAmountSection(
        "IVA DEDUCIBLE"
    );

    // The title check comes after the deductible total is written. aDeclarar is then read from the
    // first row after the title.
    String titulo = dataQuery.getString("TITULO");
    if (!"RESULTADO RÉGIMEN GENERAL".equals(titulo)) {
      throw new AssertionError();
    }

    dataQuery.next();
    this.aDeclarar = dataQuery.getBigDecimal("IMPORTE");
    writeAmountSection(
        "RESULTADO RÉGIMEN GENERAL"
    );

    writeSpaces(150);
    writeText("</T39004000>");
    endSection(378);
  }

  private void writeVolumeSection() {

    writeText("<T39006000> ");

    // These opening fields come from the saved aDeclarar, not from the volume rows, which are
    // reached only after the title check below.
    writeZeros();
    writeBase(aDeclarar);
    writeZeros();
    writeZeros();
    writeBase(aDeclarar);

    // Five zero rates are written, then six zero fields.
    for (int n = 0; n < 5; n++) {
      writeRate(DecimalConstants.ZERO);
    }

    for (int n = 0; n < 6; n++) {
      writeZeros();
    }

    writeBase(aDeclarar);

    for (int n = 0; n < 7; n++) {
      writeZeros();
    }

    String titulo = dataQuery.getString("TITULO");
    if (!"VOLUMEN DE OPERACIONES".equals(titulo)) {
      throw new AssertionError();
    }
    dataQuery.next();

    writeBaseSection(
        "Operaciones en régimen general"
    );
    writeZeros();
    writeBaseSection(
        "Entregas intracomunitarias de bienes y servicios"
    );
    writeBaseSection(
        "Exportaciones y otras operaciones exentas"
    );
    writeZeros();
    writeBaseSection(
        "Operaciones no sujetas por reglas de localización"
    );
    writeBaseSection(
        "Operaciones sujetas con inversión del sujeto pasivo"
    );

    writeBaseSection(
        "Op. no suj. p. reglas de localización acogidas a la OSS"
    );
    writeZeros();
    writeZeros();
    writeZeros();
    // toVolumen is written after the OSS concept and three zero fields.
    writeBase(toVolumen);

    writeZeros();
    writeBaseSection(
        "Operaciones en régimen especial de bienes usados"
    );

    writeZeros();
    writeZeros();
    writeBaseSection(
        "Entregas de bienes de inversión"
    );

    writeBaseSection(
        "VOLUMEN DE OPERACIONES"
    );

    writeSpaces(150);
    writeText("</T39006000>");
    endSection(828);
  }

  private void writeSpecificOperations() {

    writeText("<T39007000> ");

    String titulo = dataQuery.getString("TITULO");
    if (!"OPERACIONES ESPECÍFICAS".equals(titulo)) {
      throw new AssertionError();
    }
    dataQuery.next();

    writeAmountSection(
        "Adquisiciones interiores exentas"
    );
    writeAmountSection(
        "Adquisiciones intracomunitarias exentas"
    );
    writeAmountSection(
        "Importaciones exentas"
    );
    writeAmountSection(
        "Bases imponibles de IVA soportado no deducible"
    );

    for (int n = 0; n < 5; n++) {
      writeZeros();
    }

    // writeSectionIfNonZero reports whether the concept had an amount. When it is true, the "2"
    // written at posCaja in section one becomes "1".
    if (writeSectionIfNonZero(
        "Importe de las adquisiciones sujetas al R.E. Criterio de Caja")) {
      setCharAt(posCaja, '1');
    }

    // Five identical empty blocks are written, each made of blanks, two zero fields, a space and a
    // zero rate.
    for (int n = 0; n < 5; n++) {
      writeSpaces(40);
      writeSpaces(3);
      writeZeros();
      writeZeros();
      writeText(" ");
      writeRate(DecimalConstants.ZERO);
    }
    writeSpaces(150);
    writeText("</T39007000>");
    endSection(776);
  }

}
