/*
 * Writes an XML questionnaire with a Cabecera block of company identity and a Claves block of
 * numbered code/value pairs. Values come from the company info held by the PymesMemory owner and
 * from named parameters read with getParam. writeKey drops every null value, so a missing
 * parameter produces no entry. Balance and note lines go through writeItem, which writes each item
 * under two codes, one for the current period and one for the previous period. The protected
 * writePdf, writeBalanceSheet, writeAccountNotes and writeItem let a subclass change the
 * questionnaire type or the item lists.
 */
package app.accounting;

import java.io.File;

import lib.util.XDate;
import lib.util.XMap;

public class QuestionnaireWriter extends ReportExporter
{
  //--------------------------------------------------------------------------

  final PymesMemory  owner;

  //--------------------------------------------------------------------------

  protected QuestionnaireWriter( PymesMemory owner, File file, XMap params )
  {
    super( owner, file, params );
    this.owner = owner;
  }

  //--------------------------------------------------------------------------

  @Override
  protected void fillXml( RecordWriter writer )
  {
    // The header block is written before the keys, and each begin is closed by an end with the
    // same tag.
    writer.begin( "Cabecera" );
    writeHeader( writer );
    writer.end( "Cabecera" );
    writer.begin( "Claves" );
    writeKeys( writer );
    writer.end( "Claves" );
  }

  //--------------------------------------------------------------------------

  private void writeHeader( RecordWriter writer )
  {
    writer.element( "CIF", owner.info.getTaxId() );
    writer.element( "RazonSocial", owner.info.getName() );
    writer.element( "Descripcion", owner.info.getName() );
    // The questionnaire type comes from writePdf, so a subclass that overrides it changes only
    // this element.
    writer.element( "TipoCuestionario", writePdf() );
    writer.element( "IdiomaCuestionario", "Castellano" );
    writer.element( "MemoriaNormalizada", "False" );
    writer.element( "Ejercicio", owner.info.getStartDays() );
  }

  //--------------------------------------------------------------------------

  protected String writePdf()
  {
    return "Pymes";
  }

  //--------------------------------------------------------------------------

  private void writeKeys( RecordWriter writer )
  {
    // Call order fixes the order of Clave elements in the output.
    writeCompanyKeys( writer );
    writeFlags( writer );
    writeBalanceSheet( writer );
    writeAccountNotes( writer );
    writeRegistry( writer );
    writePresenter( writer );
  }

  //--------------------------------------------------------------------------

  private void writeCompanyKeys( RecordWriter writer )
  {
    String       postCode;
    XDate        startDate;
    XDate        endDate;

    // The postal code is read once so the province key is derived from the same value that is
    // written.
    postCode = owner.info.getPostalCode();

    writeLegalForm( writer );

    writeKey( writer, 1010, owner.info.getTaxId() );
    writeKey( writer, 1020, owner.info.getName() );
    writeKey( writer, 1022, owner.info.getAddress() );
    writeKey( writer, 1023, owner.info.getCity() );
    writeKey( writer, 1024, postCode);
    writeKey( writer, 1025, getProvinceCode( postCode ) );
    writeKey( writer, 1031, getParam( "Telefono" ) );
    writeKey( writer, 1037, getParam( "e-mail" ) );
    writeKey( writer, 2009, getParam( "Actividad" ) );
    writeKey( writer, 2001, getParam( "CodigoCnae" ) );

    // Codes with an extra trailing 9 pair with the code before them, e.g. 4001 and 40019. This
    // follows the key*10+9 pattern of writeItem, with the parameter name suffixed by 0.
    writeKey( writer, 4001, getParam( "EmpFijos" ) );
    writeKey( writer, 4002, getParam( "EmpNoFij" ) );
    writeKey( writer, 40019, getParam( "EmpFijos0" ) );
    writeKey( writer, 40029, getParam( "EmpNoFij0" ) );
    writeKey( writer, 4120, getParam( "EmpHFijos" ));
    writeKey( writer, 41209, getParam( "EmpHFijos0" ) );
    writeKey( writer, 4122, getParam( "EmpHNoFij" ));
    writeKey( writer, 41229, getParam( "EmpHNoFij0" ) );
    writeKey( writer, 4121, getParam( "EmpMFijos" ) );
    writeKey( writer, 41219, getParam( "EmpMFijos0" ) );
    writeKey( writer, 4123, getParam( "EmpMNoFij" ) );
    writeKey( writer, 41239, getParam( "EmpMNoFij0" ) );

    // startDate and endDate supply year, month and day as separate keys.
    startDate = owner.info.getDate( 0 );
    endDate = owner.info.getDate( 12 );

    writeKey( writer, 11021, startDate.getAnyo() );
    writeKey( writer, 11022, startDate.getMes() );
    writeKey( writer, 11023, startDate.getDia() );

    writeKey( writer, 11011, endDate.getAnyo() );
    writeKey( writer, 11012, endDate.getMes() );
    writeKey( writer, 11013, endDate.getDia() );

    // The previous-period dates reuse month and day with the year lowered by one, under the
    // matching trailing-9 codes.
    writeKey( writer, 110219, startDate.getAnyo() - 1 );
    writeKey( writer, 110229, startDate.getMes() );
    writeKey( writer, 110239, startDate.getDia() );

    writeKey( writer, 110119, endDate.getAnyo() - 1 );
    writeKey( writer, 110129, endDate.getMes() );
    writeKey( writer, 110139, endDate.getDia() );

    // This key and the two 94705 keys below carry fixed values instead of parameters.
    writeKey( writer, 9001, 1 );

    writeKey( writer, 91000, getParam( "SaldoPerdidasGanancias" ) );
    writeKey( writer, 910009, getParam( "SaldoPerdidasGanancias0" ) );
    writeKey( writer, 91001, getParam( "Remanente" ) );
    writeKey( writer, 910019, getParam( "Remanente0" ) );
    writeKey( writer, 91002, getParam( "ReservasVoluntarias" ) );
    writeKey( writer, 910029, getParam( "ReservasVoluntarias0" ) );
    writeKey( writer, 91003, getParam( "OtrasReservas" ) );
    writeKey( writer, 910039, getParam( "OtrasReservas0" ) );
    writeKey( writer, 91004, getParam( "TotalBasesReparto" ) );
    writeKey( writer, 910049, getParam( "TotalBasesReparto0" ) );
    writeKey( writer, 91005, getParam( "AReservaLegal" ) );
    writeKey( writer, 910059, getParam( "AReservaLegal0" ) );
    writeKey( writer, 91007, getParam( "AReservasEspeciales" ) );
    writeKey( writer, 910079, getParam( "AReservasEspeciales0" ) );
    writeKey( writer, 91008, getParam( "AReservasVoluntarias" ) );
    writeKey( writer, 910089, getParam( "AReservasVoluntarias0" ) );
    writeKey( writer, 91009, getParam( "ADividendos" ) );
    writeKey( writer, 910099, getParam( "ADividendos0" ) );
    writeKey( writer, 91010, getParam( "ARemanenteOtros" ) );
    writeKey( writer, 910109, getParam( "ARemanenteOtros0" ) );
    writeKey( writer, 91011, getParam( "ACompensacionPerdidas" ) );
    writeKey( writer, 910119, getParam( "ACompensacionPerdidas0" ) );
    writeKey( writer, 91012, getParam( "TotalAplicacion" ) );
    writeKey( writer, 910129, getParam( "TotalAplicacion0" ) );

    writeKey( writer, 94705, "30" );
    writeKey( writer, 947059, "30" );

    writeKey( writer, 8091001, getParam( "PrimerAdministrador" ) );
  }

  //--------------------------------------------------------------------------

  private void writeLegalForm( RecordWriter writer )
  {
    // The null check must come before the switch, because a switch on a null String throws
    // NullPointerException.
    String legalForm = (String) getParam( "FormaJuridica" );

    if ( legalForm == null ) return;

    switch ( legalForm )
    {
      // SA and SL each set their own flag key to 1; any other form is written as text under 1013.
      case "SA":
        writeKey( writer, 1011, 1 );
        break;
      case "SL":
        writeKey( writer, 1012, 1 );
        break;
      default:
        writeKey( writer, 1013, legalForm );
        break;
    }
  }

  //--------------------------------------------------------------------------

  private void writeFlags( RecordWriter writer )
  {
    // Both code ranges are filled from the same Titular25 parameters, so the same holders are
    // written twice under different codes.
    writeHolders( writer, 8230000 );
    writeHolders( writer, 8230100 );
  }

  //--------------------------------------------------------------------------

  private void writeHolders( RecordWriter writer, int key )
  {
    int   i;

    // Covers three holders, each with nine fields at offsets 1 to 9 plus i*10. For example, with
    // base 8230000 and holder 1, Titular25Nif_1 goes to 8230014.
    for ( i = 0; i < 3; i++ )
    {
      writeKey( writer, key + 1 + i * 10, getParam( "Titular25Nombre_" + i ) );
      writeKey( writer, key + 2 + i * 10, getParam( "Titular25NifPais_" + i ) );
      writeKey( writer, key + 3 + i * 10, getParam( "Titular25NifTipo_" + i ) );
      writeKey( writer, key + 4 + i * 10, getParam( "Titular25Nif_" + i ) );
      writeKey( writer, key + 5 + i * 10, getParam( "Titular25FNacimiento_" + i ) );
      writeKey( writer, key + 6 + i * 10, getParam( "Titular25Nacionalidad_" + i ) );
      writeKey( writer, key + 7 + i * 10, getParam( "Titular25PaisResidencia_" + i ) );
      writeKey( writer, key + 8 + i * 10, getParam( "Titular25ParticipDirec_" + i ) );
      writeKey( writer, key + 9 + i * 10, getParam( "Titular25ParticipIndir_" + i ) );
    }
  }

  //--------------------------------------------------------------------------

  protected void writeBalanceSheet( RecordWriter writer )
  {
    // Every item here passes fiscal year value 1. Type 1 is used up to the total at 10000 and type
    // 2 from 20000 on, and the call order is the output order.
    int   fiscalYear = 1;

    writeItem( writer, 11000, fiscalYear, 1, "A" );
    writeItem( writer, 11100, fiscalYear, 1, "A.I" );
    writeItem( writer, 11200, fiscalYear, 1, "A.II" );
    writeItem( writer, 11300, fiscalYear, 1, "A.III" );
    writeItem( writer, 11400, fiscalYear, 1, "A.IV" );
    writeItem( writer, 11500, fiscalYear, 1, "A.V" );
    writeItem( writer, 11600, fiscalYear, 1, "A.VI" );
    writeItem( writer, 11700, fiscalYear, 1, "A.VII" );

    writeItem( writer, 12000, fiscalYear, 1, "B" );
    writeItem( writer, 12200, fiscalYear, 1, "B.I" );
    writeItem( writer, 12300, fiscalYear, 1, "B.II" );
    writeItem( writer, 12380, fiscalYear, 1, "B.II.1" );
    writeItem( writer, 12381, fiscalYear, 1, "B.II.1.a" );
    writeItem( writer, 12382, fiscalYear, 1, "B.II.1.b" );
    writeItem( writer, 12370, fiscalYear, 1, "B.II.2" );
    writeItem( writer, 12390, fiscalYear, 1, "B.II.3" );
    writeItem( writer, 12400, fiscalYear, 1, "B.III" );
    writeItem( writer, 12500, fiscalYear, 1, "B.IV" );
    writeItem( writer, 12600, fiscalYear, 1, "B.V" );
    writeItem( writer, 12700, fiscalYear, 1, "B.VI" );

    // Totals use a middle dot as the item label: 10000 after the type 1 lines and 30000 after the
    // type 2 lines.
    writeItem( writer, 10000, fiscalYear, 1, "\u00b7" );

    writeItem( writer, 20000, fiscalYear, 2, "A" );
    writeItem( writer, 21000, fiscalYear, 2, "A.1" );
    writeItem( writer, 21100, fiscalYear, 2, "A.1.I" );
    writeItem( writer, 21110, fiscalYear, 2, "A.1.I.1" );
    writeItem( writer, 21120, fiscalYear, 2, "A.1.I.2" );
    writeItem( writer, 21200, fiscalYear, 2, "A.1.II" );
    writeItem( writer, 21300, fiscalYear, 2, "A.1.III" );
    writeItem( writer, 21360, fiscalYear, 2, "A.1.III" );
    writeItem( writer, 21400, fiscalYear, 2, "A.1.IV" );
    writeItem( writer, 21500, fiscalYear, 2, "A.1.V" );
    writeItem( writer, 21600, fiscalYear, 2, "A.1.VI" );
    writeItem( writer, 21700, fiscalYear, 2, "A.1.VII" );
    writeItem( writer, 21800, fiscalYear, 2, "A.1.VIII" );
    writeItem( writer, 22000, fiscalYear, 2, "A.2" );
    writeItem( writer, 23000, fiscalYear, 2, "A.3" );

    writeItem( writer, 31000, fiscalYear, 2, "B" );
    writeItem( writer, 31100, fiscalYear, 2, "B.I" );
    writeItem( writer, 31200, fiscalYear, 2, "B.II" );
    writeItem( writer, 31220, fiscalYear, 2, "B.II.1" );
    writeItem( writer, 31230, fiscalYear, 2, "B.II.2" );
    writeItem( writer, 31290, fiscalYear, 2, "B.II.3" );
    writeItem( writer, 31300, fiscalYear, 2, "B.III" );
    writeItem( writer, 31400, fiscalYear, 2, "B.IV" );
    writeItem( writer, 31500, fiscalYear, 2, "B.V" );
    writeItem( writer, 31600, fiscalYear, 2, "B.VI" );
    writeItem( writer, 31700, fiscalYear, 2, "B.VII" );

    writeItem( writer, 32000, fiscalYear, 2, "C" );
    writeItem( writer, 32200, fiscalYear, 2, "C.I" );
    writeItem( writer, 32300, fiscalYear, 2, "C.II" );
    writeItem( writer, 32320, fiscalYear, 2, "C.II.1" );
    writeItem( writer, 32330, fiscalYear, 2, "C.II.2" );
    writeItem( writer, 32390, fiscalYear, 2, "C.II.3" );
    writeItem( writer, 32400, fiscalYear, 2, "C.III" );
    writeItem( writer, 32500, fiscalYear, 2, "C.IV" );
    writeItem( writer, 32580, fiscalYear, 2, "C.IV.1" );
    writeItem( writer, 32581, fiscalYear, 2, "C.IV.1.a" );
    writeItem( writer, 32582, fiscalYear, 2, "C.IV.1.b" );
    writeItem( writer, 32590, fiscalYear, 2, "C.IV.2" );
    writeItem( writer, 32600, fiscalYear, 2, "C.V" );
    writeItem( writer, 32700, fiscalYear, 2, "C.VI" );

    writeItem( writer, 30000, fiscalYear, 2, "\u00b7" );
  }

  //--------------------------------------------------------------------------

  protected void writeAccountNotes( RecordWriter writer )
  {
    // Notes pass fiscal year value 2 and type 1; lettered items such as 49100 are interleaved with
    // numbered ones in output order.
    int   fiscalYear = 2;

    writeItem( writer, 40100, fiscalYear, 1, "1" );
    writeItem( writer, 40200, fiscalYear, 1, "2" );

    writeItem( writer, 40300, fiscalYear, 1, "3" );
    writeItem( writer, 40400, fiscalYear, 1, "4" );
    writeItem( writer, 40500, fiscalYear, 1, "5" );
    writeItem( writer, 40600, fiscalYear, 1, "6" );
    writeItem( writer, 40700, fiscalYear, 1, "7" );
    writeItem( writer, 40800, fiscalYear, 1, "8" );
    writeItem( writer, 40900, fiscalYear, 1, "9" );
    writeItem( writer, 41000, fiscalYear, 1, "10" );

    writeItem( writer, 41100, fiscalYear, 1, "11" );
    writeItem( writer, 41300, fiscalYear, 1, "12" );
    writeItem( writer, 49100, fiscalYear, 1, "A" );
    writeItem( writer, 41400, fiscalYear, 1, "13" );
    writeItem( writer, 41430, fiscalYear, 1, "13.a" );
    writeItem( writer, 41490, fiscalYear, 1, "13.b" );
    writeItem( writer, 41500, fiscalYear, 1, "14" );
    writeItem( writer, 41600, fiscalYear, 1, "15" );
    writeItem( writer, 41700, fiscalYear, 1, "16" );
    writeItem( writer, 41800, fiscalYear, 1, "17" );
    writeItem( writer, 49200, fiscalYear, 1, "B" );
    writeItem( writer, 49300, fiscalYear, 1, "C" );
    writeItem( writer, 41900, fiscalYear, 1, "18" );
    writeItem( writer, 49500, fiscalYear, 1, "D" );
  }

  //--------------------------------------------------------------------------

  protected void writeItem( RecordWriter writer, int key, int fiscalYear, int type, String item )
  {
    String      itemAux;

    // buildKey turns the three arguments into the parameter name. For example, key 11000 is paired
    // with 110009, read from the same name with 0 appended; either is skipped when its parameter
    // is missing.
    itemAux = AbstractBalanceMemoryReport.buildKey( fiscalYear, type, item );

    // Current period under the key, previous period under key*10+9
    writeKey( writer, key, getParam( itemAux ) );
    writeKey( writer, key * 10 + 9, getParam( itemAux + "0" ) );
  }

  //--------------------------------------------------------------------------

  private void writeRegistry( RecordWriter writer )
  {
    // Registry details are written straight from parameters, with no derived values.
    writeKey( writer, 8081001, getParam("RegistroOficina"));
    writeKey( writer, 8081002, getParam("RegistroTomo"));
    writeKey( writer, 8081003, getParam("RegistroFolio"));
    writeKey( writer, 8081004, getParam("RegistroHoja"));
  }

  //--------------------------------------------------------------------------

  private void writePresenter( RecordWriter writer )
  {
    String            postCode;

    // Cast to String so the province can be derived from it the same way as from the company
    // postal code.
    postCode = (String) getParam( "PresenCPostal" );

    writeKey( writer, 8081201, getParam( "PresenNombre" ) );
    writeKey( writer, 8081202, getParam( "PresenDni" ) );
    writeKey( writer, 8081203, getParam( "PresenDomicilio" ) );
    writeKey( writer, 8081204, getParam( "PresenCiudad" ) );
    writeKey( writer, 8081205, postCode );
    writeKey( writer, 8081206, getProvinceCode( postCode ) );
    writeKey( writer, 8081207, getParam( "PresenFax" ) );
    writeKey( writer, 8081208, getParam( "PresenTelefono" ) );
    writeKey( writer, 8081209, getParam( "PresenEmail" ) );
  }

  //--------------------------------------------------------------------------

  private void writeKey( RecordWriter writer, int code, Object value )
  {
    String    valueStr;

    // A null value writes nothing at all, not even an empty Clave, so optional parameters can be
    // left unset.
    if ( value == null ) return;
    if ( value instanceof XDate )
    {
      // Dates use the day-month-year text from getDMY with dashes turned into dots; other values
      // use toString, so Integer 1 becomes 1.
      valueStr = ((XDate) value).getDMY().replace( '-', '.' );
    }
    else
    {
      valueStr = value.toString();
    }
    writer.begin( "Clave" );
    writer.element( "Codigo", code );
    writer.element( "Valor", valueStr );
    writer.end( "Clave" );
  }

  //--------------------------------------------------------------------------

  private String getProvinceCode( String postCode )
  {
    String    provinceCode;

    provinceCode = null;
    // The province code is the first two characters, e.g. 12345 gives 12; a null or shorter code
    // gives null, which writeKey then skips.
    if ( postCode != null && postCode.length() >= 2 )
    {
      provinceCode = postCode.substring( 0, 2 );
    }
    return provinceCode;
  }

  //--------------------------------------------------------------------------

}
