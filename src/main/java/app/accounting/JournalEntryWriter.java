package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class JournalEntryWriter extends SqlSession {

  /**
   * Número del asiento que se va a insertar (el de la aplicación;
   * el código de la base es un valor distinto).
   */
  private Integer entryNumber;

  /**
   * Valor del campo CODIGO en la cabecera del asiento que se va a insertar.
   * Distinto al número de la aplicación. Se pasa como <b>ASIENTO</b> de las
   * líneas de apunte.
   */
  private Integer entryCode;

  /**
   * Fecha del asiento que se va a insertar. Todos los apuntes referidos al
   * asiento deben compartir la misma fecha.
   */
  private XDate entryDate;

  /**
   * Siguiente valor de la numeración de línea del apunte.
   */
  private int lineCounter;

  /**
   * Comprueba si existe la cuenta de contrapartida.
   */
  private PreparedStatement updateAccountStatement;

  /**
   * Editor de asientos reutilizado por todas las llamadas a este objeto.
   */
  private JournalEntryEditor headerWriter;

  /**
   * Editor de líneas de apunte reutilizado por todas las llamadas a este
   * objeto.
   */
  private JournalLineEditor lineWriter;

  /**
   * Procesa un conjunto de líneas de asiento. Cada línea está representada
   * por una lista con un campo por columna. Para bloquear las tablas
   * <b>ACUMDIA</b>, <b>APUNTES</b>, <b>ASIENTOS</b> y <b>CUENTAS</b>, este
   * método debe llamarse con <code>null</code> en lugar de un contenedor de
   * líneas ({@link XArray}).
   * <p>
   * Cada elemento representa una línea de apunte identificada por:
   *
   * <ul>
   * <li>Número del asiento</li>
   * <li>Fecha del asiento</li>
   * <li>Cuenta debe/haber</li>
   * <li>Tipo ("D", "H")</li>
   * <li>Importe</li>
   * <li>Cuenta de contrapartida</li>
   * <li>Concepto (0 equivale a <code>null</code>)</li>
   * <li>Documento</li>
   * <li>Imputación</li>
   * <li>Observaciones</li>
   * </ul>
   *
   * Las líneas consecutivas con el mismo número de asiento pertenecen al
   * mismo asiento y deben tener la misma fecha.
   * <p>
   * Las contrapartidas que no existen en <b>CUENTAS</b> se eliminan.
   */
  @Override
  public void processArray(XArray array) throws SQLException {
    // The array must hold a single element: either the list of lines, or null to request table
    // locking.
    if (array.size() != 1) {
      throw new SQLException();
    }
    XArray lines = (XArray) array.iterator().next();
    if (lines == null) {
      // Resetting the current entry makes the next batch always start a new header, even if its
      // first number matches the last one seen.
      entryNumber = null;
      lineCounter = 0;
      lockTables();
      return;
    }
    if (lineWriter == null) {
      headerWriter = new JournalEntryEditor();
      headerWriter.attach(this);
      lineWriter = new JournalLineEditor();
      lineWriter.attach(this);
    }
    if (updateAccountStatement == null) {
      updateAccountStatement = prepare(
          "UPDATE CUENTAS WHERE CODIGO=?");
    }
    for (XArray line : (Iterable<XArray>) lines) {
      Iterator<Object> iterator = line.iterator();
      Integer entry = (Integer) iterator.next();
      XDate date = (XDate) iterator.next();
      String account = (String) iterator.next();
      String side = (String) iterator.next();
      BigDecimal amount = (BigDecimal) iterator.next();
      String counterpart = (String) iterator.next();
      Integer concept = (Integer) iterator.next();
      String document = (String) iterator.next();
      String imputation = (String) iterator.next();
      String notes = (String) iterator.next();
      assert !iterator.hasNext();

      // Si el número de asiento es distinto al anterior, ...
      if (entryNumber == null || !entryNumber.equals(entry)) {
        // ... empieza una nueva serie de apuntes. Todos los asientos
        // comienzan en la primera línea de apunte.
        lineCounter = 1;
        entryNumber = entry;
        entryDate = date;
        headerWriter.clearState();
        SQLRow row = headerWriter.getCurrentRow();
        row.set("FECHA", date);
        row.set("DIARIO", Integer.valueOf(1));
        headerWriter.insert();
        // The header's CODIGO is read back after insert and used as ASIENTO in the lines. It is
        // distinct from the entry number.
        entryCode = (Integer) row.get("CODIGO");
      }
      if (!date.equals(entryDate)) {
        throw new SQLException("El asiento " + entryNumber
            + " tiene apuntes con fechas distintas.");
      }

      // The update acts as an existence check. If no CUENTAS row matches, the counterpart is
      // stored as null.
      updateAccountStatement.setObject(1, counterpart);
      if (updateAccountStatement.executeUpdate() == 0) {
        counterpart = null;
      }
      if (concept != null && concept.intValue() == 0) {
        concept = null;
      }
      Boolean debit;
      if (side.equals("D")) {
        debit = Boolean.TRUE;
      } else if (side.equals("H")) {
        debit = Boolean.FALSE;
      } else {
        // Only "D" (debit) and "H" (credit) are accepted.
        throw new SQLException(
            "Tipo de apunte err\u00f3neo en el asiento " + entry);
      }

      try {
        lineWriter.clearState();
        SQLRow row = lineWriter.getCurrentRow();
        row.set("ASIENTO", entryCode);
        row.set("LINEA", Integer.valueOf(lineCounter++));
        row.set("FECHA", date);
        row.set("CUENTA", account);
        row.set("CONCEP", concept);
        row.set("DOCUM", document);
        row.set("CONTRAP", counterpart);
        row.set("ESDEBE", debit);
        row.set("VALOR", amount);
        row.set("IMPUTACION", imputation);
        row.set("OBSERV", notes);
        lineWriter.insert();
      } catch (SQLException e) {
        StringBuilder builder = new StringBuilder();
        builder.append(lib.util.Diagnostics.messageOf(e)).append("\n");
        appendDetail(builder, "      Asiento: ", entry);
        appendDetail(builder, "        Fecha: ", date);
        appendDetail(builder, "       Cuenta: ", account);
        appendDetail(builder, "   Debe/Haber: ", side);
        appendDetail(builder, "      Importe: ", amount);
        appendDetail(builder, "Contrapartida: ", counterpart);
        appendDetail(builder, "     Concepto: ", concept);
        appendDetail(builder, "    Documento: ", document);
        appendDetail(builder, "   Imputaci\u00f3n: ", imputation);
        appendDetail(builder, "Observaciones: ", notes);
        throw new SQLException(builder.toString());
      }
    }
  }


  private void appendDetail(StringBuilder builder, String label, Object value) {
    builder.append("\n  ").append(label);
    if (value != null) {
      builder.append(value);
    }
  }


  private void lockTables() throws SQLException {
    Statement statement = createStatement();
    try (statement) {
      String[] tableNames = {"ACUMDIA", "APUNTES", "ASIENTOS", "CUENTAS"};
      for (String tableName : tableNames) {
        // Each table is locked in exclusive mode, one after another, in this fixed order.
        statement.executeUpdate("LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
      }
    }
  }


  @Override
  public void close() throws SQLException {
    closeQuietly(updateAccountStatement);
    updateAccountStatement = null;
    closeQuietly(headerWriter);
    closeQuietly(lineWriter);
  }

}
