package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Prevision de pagos. Se almacena en una tabla temporal
 * denominada #PREVISIONES.
 * <p>
 * Si se ejecuta en segundo plano genera las
 * previsiones a partir de los registros de PAGOSPREV
 * y guarda el resultado en la tabla #PREVISIONES.
 * <p>
 * Si se ejecuta en primer plano se limita a consultar
 * la tabla #PREVISIONES.
 */
public class PaymentForecast extends DatabaseCopier {

  private SQLQuery paymentQuery;
  private SQLQuery cashDiaryQuery;
  private PreparedStatement statement;
  private GregorianCalendar calendar = new GregorianCalendar();
  
  private final SQLRow row = new SQLRow(forecastRowType);
  private static final SQLRowType forecastRowType;
  static {
    forecastRowType = new SQLRowType();
    forecastRowType.add("FECHAVEN", Types.DATE);
    forecastRowType.add("CODIGO", Types.INTEGER);
    forecastRowType.add("NOMBRE", Types.CHAR);
    forecastRowType.add("NOMBRE2", Types.CHAR);
    forecastRowType.add("FECHAFIN", Types.DATE);
    forecastRowType.add("BANCO", Types.INTEGER);
    forecastRowType.add("GESTIPO", Types.CHAR);
    forecastRowType.add("IMPORTE", Types.DECIMAL);
  }
  
  @Override public SQLRowType rowType(XArray args) {
    // obtener la fila de argumentos
    args = (XArray) args.get(0);
    // A non-empty argument list means a generation request, which answers with messages instead of
    // forecast rows.
    return args.size() > 0 ? messageType : forecastRowType;
  }

  @Override public void processArray(XArray data) throws SQLException {
    assert data.size() == 1;
    data = (XArray) data.get(0);
    Iterator<?> it = data.iterator();
    if (isWorker()) {
      // en segundo plano se generan las previsiones
      Integer code = (Integer) it.next();
      XDate fromDate = XDate.get(it.next());
      XDate toDate = XDate.get(it.next());
      String bankType = (String) it.next();
      Integer bankCode = (Integer) it.next();
      assert !it.hasNext();
      generate(code, fromDate, toDate, bankType, bankCode);
    } else {
      // asegura que no hay argumentos
      assert !it.hasNext();
      // consultar la tabla de previsiones
      runForecastQuery();
    }
  }

  /**
   * Genera previsiones de pagos.
   * @param code - si es <code>null</code> la previsión se genera
   * para todos los registros de <code>PAGOSPREV</code> que
   * cumplan el criterio de fechas y bancos.
   * En otro caso se genera la previsión <strong>exclusivamente</strong>
   * para el registro indicado.
   * @param fromDate - fecha inicial o <code>null</code>.
   * @param toDate - fecha final o <code>null</code>.
   * @param bankType - tipo de registros o <code>null</code>.
   * Valores posibles:
   * <ul>
   * <li>"B" - Incluir los registros con banco asociado.
   * <li>otro valor - Incluir los registros de caja (sin banco).
   * <li><code>null</code> - Incluir todos los registros.
   * </ul>
   * @param bankCode - código del banco o <code>null</code>.
   * Si se indica, <code>bankType</code> debe ser "B" y solo se
   * incluyen los registros de ese banco.
   */
  private void generate(Integer code, XDate fromDate, XDate toDate, String bankType, Integer bankCode) throws SQLException {
    createForecastTable();
    openPayments(code, fromDate, toDate, bankType, bankCode);
    computeSchedule(fromDate, toDate);
  }

  /**
   * Crea la tabla temporal de previsiones.
   */
  private void createForecastTable() throws SQLException { reportStep("Creando tabla PREVISIONES...");
    try (Statement st = createStatement()) {
      // The key (FECHAVEN,CODIGO) allows only one forecast per payment and date. If two steps fall
      // on the same date, the insert fails.
      st.executeUpdate(
        "CREATE TABLE #PREVISIONES (" +
          "FECHAVEN DATE NOT NULL," +
          "CODIGO INTEGER NOT NULL," +
          "NOMBRE CHAR(40) NOT NULL," +
          "NOMBRE2 CHAR(40)," +
          "FECHAFIN DATE NOT NULL," +
          "BANCO INTEGER," +
          "GESTIPO CHAR(40) NOT NULL," +
          "IMPORTE DECIMAL(2) NOT NULL," +
          "PRIMARY KEY (FECHAVEN,CODIGO)" +
        ")"
      );
    }
  }

  /**
   * Obtiene los datos de todos los pagos previstos
   * entre las fechas indicadas.
   * @param code - código del registro o <code>null</code>.
   * @param fromDate - fecha inicial o <code>null</code>.
   * @param toDate - fecha final o <code>null</code>.
   * @param bankType - "B", otro valor o <code>null</code>.
   * @param bankCode - código del banco o <code>null</code>.
   */
  private void openPayments(Integer code, XDate fromDate, XDate toDate, String bankType, Integer bankCode) throws SQLException {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO,NOMBRE,NOMBRE2,TIPO,PERIODO,");
    sb.append("IMPORTE,FECHAINI,FECHAFIN,BANCO,B.NOMBREF ");
    sb.append("FROM PAGOSPREV,CONTACTOS B ");
    // Outer join with contacts of type 'B', so cash records without a bank are still returned and
    // have a null B.NOMBREF.
    sb.append("WHERE 'B'*=B.TIPO AND BANCO*=B.CODIGO");
    if (bankCode != null) {
      assert "B".equals(bankType);
      sb.append(" AND BANCO=" + bankCode);
    } else if (bankType != null) {
      // se filtra por banco o caja
      assert bankCode == null;
      if (bankType.equals("B")) {
        sb.append(" AND BANCO<>NULL");
      } else {
        sb.append(" AND BANCO=NULL");
      }
    } else {
      assert bankCode == null && bankType == null;
      // no se filtra
    }
    if (fromDate != null) {
      // Dates are embedded as literals through XDate.toString. The range is kept when the validity
      // periods overlap.
      sb.append(" AND FECHAFIN>='" + fromDate + "'");
    }
    if (toDate != null) {
      sb.append(" AND FECHAINI<='" + toDate + "'");
    }
    if (code != null) {
      sb.append(" ORDER BY CODIGO");
      sb.append(" INDEX CODIGO=" + code);
    } else if (fromDate != null) {
      // no considerar registros vencidos
      sb.append(" ORDER BY FECHAFIN,CODIGO");
      // The strict > drops records that end exactly on fromDate, although the WHERE clause allows
      // FECHAFIN>=fromDate.
      sb.append(" INDEX FECHAFIN>'" + fromDate + "'");
    } else {
      sb.append(" ORDER BY CODIGO");
    }
    paymentQuery = createQuery(sb.toString());
  }

  /**
   * Genera las entradas de la previsión para cada pago.
   */
  private void computeSchedule(XDate fromDate, XDate toDate) throws SQLException {
    paymentQuery.run();
    for ( ; paymentQuery.hasNext() ; paymentQuery.next()) {
      String label = "Calculando Previsión   " + paymentQuery.get("CODIGO");
      reportStep(label);
      String type = paymentQuery.getString("TIPO");
      int count = paymentQuery.getInt("PERIODO");
      XDate dateStart = paymentQuery.getDate("FECHAINI");
      XDate dateStop = paymentQuery.getDate("FECHAFIN");
      // calcular la siguiente fecha de vencimiento
      calendar.setTime(dateStart);
      int unit;
      if (type.equals("D")) {
        unit = Calendar.DATE;
      } else if (type.equals("M")) {
        unit = Calendar.MONTH;
      } else if (type.equals("A")) {
        unit = Calendar.YEAR;
      } else {
        // Any TIPO other than D, M or A stops the whole generation.
        throw new AssertionError();
      }
      // los saltos con MONTH se calculan de manera especial
      for (int index = 1 ; ; index++) {
        XDate dateNext = new XDate(calendar);
        reportStep(label + "  :  " + dateNext.getDMY());
        if (dateNext.compareTo(dateStop) > 0) {
          break;
        }
        if (toDate != null && dateNext.compareTo(toDate) > 0) {
          break;
        }
        // el pago previsto se incluye
        if (fromDate == null || dateNext.compareTo(fromDate) >= 0) { 
          insertForecast(dateNext);
        }
        // A zero period means a single payment on FECHAINI.
        if (count == 0) {
          break;
        }
        if (unit == Calendar.MONTH) {
          calendar.setTime(dateStart);
          calendar.add(unit, count * index);
        } else {
          calendar.add(unit, count);
        }
      }
    }
  }
  
  /**
   * Inserta una entrada en la tabla de previsiones.
   * @param nextDate - fecha de vencimiento.
   */
  private void insertForecast(XDate nextDate) throws SQLException {
    // agregar una instruccion preparada
    if (statement == null) {
      // Prepared once and reused for every insert until close.
      statement = prepare("INSERT INTO #PREVISIONES (FECHAVEN,CODIGO,NOMBRE,NOMBRE2,FECHAFIN,BANCO,GESTIPO,IMPORTE) VALUES (?,?,?,?,?,?,?,?)");
    }
    Integer bankCode = (Integer) paymentQuery.get("BANCO");
    String bankName;
    if (bankCode == null) {
      // Records without a bank are labelled "Caja" in GESTIPO.
      bankName = "Caja";
    } else {
      bankName = paymentQuery.getString("B.NOMBREF");
    } 
    int col = 1;
    statement.setObject(col++, nextDate);
    statement.setObject(col++, paymentQuery.get("CODIGO"));
    statement.setObject(col++, paymentQuery.getString("NOMBRE"));
    statement.setObject(col++, paymentQuery.getString("NOMBRE2"));
    statement.setObject(col++, paymentQuery.get("FECHAFIN"));
    statement.setObject(col++, bankCode);
    statement.setObject(col++, bankName);
    statement.setObject(col++, paymentQuery.get("IMPORTE"));
    statement.executeUpdate();
  }

  /**
   * Prepara la consulta para mostrar los
   * datos almacenados en la tabla #PREVISIONES.
   */
  private void runForecastQuery() throws SQLException {
    if (cashDiaryQuery == null) {
      cashDiaryQuery = createQuery("SELECT * FROM #PREVISIONES ORDER BY FECHAVEN,CODIGO");
    }
    cashDiaryQuery.run();
  }

  /**
   * Only valid after processArray has run in foreground mode. Otherwise cashDiaryQuery is null.
   */
  @Override public SQLRow fetchRow() {
    if (!cashDiaryQuery.hasNext()) {
      return null;
    }
    row.set("FECHAVEN", cashDiaryQuery);
    row.set("CODIGO", cashDiaryQuery);
    row.set("NOMBRE", cashDiaryQuery);
    row.set("NOMBRE2", cashDiaryQuery);
    row.set("FECHAFIN", cashDiaryQuery);
    row.set("BANCO", cashDiaryQuery);
    row.set("GESTIPO", cashDiaryQuery);
    row.set("IMPORTE", cashDiaryQuery);
    cashDiaryQuery.next();
    return row;
  }

  @Override public void close() throws SQLException {
    closeQuietly(paymentQuery); paymentQuery = null;
    closeQuietly(cashDiaryQuery); cashDiaryQuery = null;
    closeQuietly(statement); statement = null;
  }
}
