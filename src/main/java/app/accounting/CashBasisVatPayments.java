/*
 * Checks cash-basis VAT invoices before a period is declared, and reads their payments so they can
 * be turned into amounts. checkCashCriterion runs two queries over the joined payment, payment-VAT
 * and VAT invoice tables, both limited to rows flagged RECC. Each stops at the first offending row
 * by throwing an SQLException that names the supplier or creditor and its code.
 * queryFilteredPayments runs a cached SQLQuery and returns it, and grossAmount, netAmount and
 * proportionalAmount compute amounts from its current row. Statements and the query are created on
 * demand and kept until close releases them.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import lib.util.XDate;

/** Clase auxiliar para el IVA con criterio de caja */
public class CashBasisVatPayments extends SqlSession {
   /**
    * Prepared on the first pending-payment check and reused with a new date on each later check.
    */
   private PreparedStatement previousYearStatement;
   /**
    * Prepared anew on every year-end check and kept in a field so that close can release it when
    * that check ends by throwing.
    */
   private PreparedStatement nextYearStatement;
   /**
    * Built on the first payment query; its SQL text and placeholders stay fixed for later calls.
    */
   private SQLQuery paymentsQuery;

   /** Comprobación de que un periodo se puede declarar o liquidar con criterio de caja */
   public void checkCashCriterion(XDate declarationDate) throws SQLException {
      // Facturas con criterio de caja registradas hasta el ejercicio anterior que siguen pendientes de pago
      checkPendingPayments(declarationDate);
      // En los cierres, pagos realizados después del ejercicio siguiente
      checkPaymentsAfterYear(declarationDate);
   }

   private void checkPendingPayments(XDate declarationDate) throws SQLException {
      GregorianCalendar date = new GregorianCalendar();
      date.setTime(declarationDate);
      // Moves the calendar to 31 December of the year before the declaration: for a declaration in
      // year Y, the registration limit is the end of Y-1.
      date.set(date.get(GregorianCalendar.YEAR) - 1, GregorianCalendar.DECEMBER, 31);
      XDate previousDate = new XDate(date);
      if (previousYearStatement == null) {
         // Se consultan las facturas con criterio de caja hasta el ejercicio anterior
         // cuyos pagos no tienen fecha de pago.
         previousYearStatement = prepare("SELECT I.FECHAREG,I.CONTIP,I.CONCOD FROM PAGOS,PAGOSIVA P,IVASOP I"
                                          + " WHERE CODIGO=P.PAGO AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO AND I.RECC AND I.FECHAREG<=?"
                               + " ORDER BY FECHAPAG,CODIGO INDEX FECHAPAG=NULL");
      }
      previousYearStatement.setObject(1, previousDate);
      ResultSet result = previousYearStatement.executeQuery();
      while (result.next()) {
         // The same calendar is reused for each row; previousDate was already built from it, so
         // overwriting it here does not change the query bound.
         date.setTime(result.getDate("I.FECHAREG"));
         // An unpaid invoice registered in year R becomes reportable at 31 December of R+1. For a
         // declaration in year Y, rows from Y-2 or earlier always qualify, while rows from Y-1
         // qualify only when the declaration date is itself 31 December of Y.
         date.set(date.get(GregorianCalendar.YEAR) + 1, GregorianCalendar.DECEMBER, 31);
         XDate fiscalSeriesDate = new XDate(date);
         if (fiscalSeriesDate.compareTo(declarationDate) <= 0) {
            String contributorType = result.getString("I.CONTIP");
            Integer contributorCode = (Integer) result.getObject("I.CONCOD");
            String contributorName;
            if ("P".equals(contributorType)) {
               contributorName = "proveedor";
            } else if ("A".equals(contributorType)) {
               contributorName = "acreedor";
            } else {
               // Only the types P and A are expected here; any other value stops with an
               // AssertionError rather than an SQLException.
               throw new AssertionError();
            }
            // The first qualifying row ends the check, so each call reports at most one
            // contributor.
            throw new SQLException("Hay pagos pendientes del " + contributorName + " " + contributorCode + ", con criterio de caja, que deben ser liquidados");
         }
      }
   }

   private void checkPaymentsAfterYear(XDate declarationDate) throws SQLException {
      GregorianCalendar date = new GregorianCalendar();
      date.setTime(declarationDate);
       // La revisión de pagos posteriores al ejercicio solo se hace en los cierres
      if (date.get(GregorianCalendar.DAY_OF_MONTH) == 31 && date.get(GregorianCalendar.MONTH) == GregorianCalendar.DECEMBER) {
         // Starting from 31 December of Y, the calendar steps back to 31 December of Y-1 for the
         // registration limit. It then moves forward a year and a day to 1 January of Y+1, the
         // bound that payment dates must exceed to be reported.
         date.add(GregorianCalendar.YEAR, - 1);
         XDate previousDate = new XDate(date);
         date.add(GregorianCalendar.YEAR, 1);
         date.add(GregorianCalendar.DATE, 1);
         XDate afterYearDate = new XDate(date);

         nextYearStatement = prepare("SELECT I.FECHAREG,I.CONTIP,I.CONCOD FROM PAGOS,PAGOSIVA P,IVASOP I"
                                      + " WHERE CODIGO=P.PAGO AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO AND I.RECC AND I.FECHAREG<=?"
                            + " ORDER BY FECHAPAG,CODIGO INDEX FECHAPAG>?");
         nextYearStatement.setObject(1, previousDate);
         nextYearStatement.setObject(2, afterYearDate);
               // Solo interesa el primer pago retornado:
         nextYearStatement.setFetchSize(1);
         ResultSet result = nextYearStatement.executeQuery();
         if (result.next()) {
            String contributorType = result.getString("I.CONTIP");
            Integer contributorCode = (Integer) result.getObject("I.CONCOD");
            String contributorName;
            if ("P".equals(contributorType)) {
               contributorName = "proveedor";
            } else if ("A".equals(contributorType)) {
               contributorName = "acreedor";
            } else {
               throw new AssertionError();
            }
            throw new SQLException("Hay pagos con criterio de caja, del " + contributorName + " " + contributorCode + ", que se han pagado después del siguiente ejercicio.");
         }
         // Reached only when no row was found; when the check throws above, the statement stays
         // open until close releases it.
         nextYearStatement.close();
      }
   }

   /** Lectura de facturas pagadas entre dos fechas (todas) */
   public SQLQuery queryPayments(XDate startDate, XDate endDate) throws SQLException {
      return queryFilteredPayments(startDate, endDate, null, null);
   }

   /** Lectura de facturas pagadas entre dos fechas con filtrado opcional por contribuyente */
   public SQLQuery queryFilteredPayments(XDate startDate, XDate endDate, String taxpayerType, Integer taxpayerCode) throws SQLException {
      // The SQL text is assembled only on the first call, so that call's arguments decide whether
      // it contains the CONTIP and CONCOD clauses.
      if (paymentsQuery == null) {
         StringBuilder text = new StringBuilder();
         text.append("SELECT IMPORTE,S.TIPOREG,S.TIPOFAC,");

         text.append("I.CONTIP,I.CONCOD,I.BASEEX,I.GASTOSF,I.IMPRET");
         // Adds four numbered groups of base, rate and tax columns per invoice; grossAmount later
         // sums the base and tax of each group.
         for (int iPeriod = 1; iPeriod <= 4; iPeriod++) {
            text.append(",I.IVABIM" + iPeriod + ",I.IVAPOR" + iPeriod + ",I.IVAIMP" + iPeriod);
         }

         text.append(" FROM PAGOS,PAGOSIVA P,IVASSOP S,IVASOP I");
         text.append(" WHERE CODIGO=P.PAGO AND P.SERIE=S.CODIGO");
         text.append(" AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE");
         text.append(" AND P.NUMERO=I.NUMERO AND I.RECC");

         if (taxpayerType != null) {
            text.append(" AND CONTIP=?");
            if (taxpayerCode != null) {
               text.append(" AND CONCOD=?");
            }
         }

         text.append(" ORDER BY FECHAPAG,CODIGO");
         // The last two placeholders are the payment-date bounds, and both comparisons are strict,
         // so a payment dated exactly on startDate or endDate is not returned.
         text.append(" INDEX FECHAPAG>?,FECHAPAG<?");

         paymentsQuery = createQuery(text.toString());
      }

      // Parameters are numbered in text order: the optional contributor type, the optional
      // contributor code, then the two dates. With both filters the dates take indexes 3 and 4;
      // without filters they take 1 and 2.
      int index = 1;
      if (taxpayerType != null) {
         paymentsQuery.set(index++, taxpayerType);
         if (taxpayerCode != null) {
            paymentsQuery.set(index++, taxpayerCode);
         }
      }
      paymentsQuery.set(index++, startDate);
      paymentsQuery.set(index++, endDate);

      paymentsQuery.run();
      return paymentsQuery;
   }

   /** Importe total de una factura leída con queryPayments o queryFilteredPayments (incluida la retención) */
   public BigDecimal grossAmount(SQLQuery payment) {
      BigDecimal amount = payment.getBigDecimal("I.BASEEX");
      for (int period = 1; period <= 4; period++) {
         // Adds the base and tax of each of the four groups to BASEEX. For example, BASEEX 0 and
         // group 1 at 100 base and 21 tax, with the other groups zero, gives 121; the rate columns
         // play no part.
         amount = amount.add(payment.getBigDecimal("I.IVABIM" + period).add(payment.getBigDecimal("I.IVAIMP" + period)));
      }
      return amount;
   }

   /** Importe liquido de una factura leída con queryPayments o queryFilteredPayments */
   public BigDecimal netAmount(SQLQuery payment) {
      // With that total of 121 and a withholding of 15, the net amount is 106.
      return grossAmount(payment).subtract(payment.getBigDecimal("I.IMPRET"));
   }

   /** Parte proporcional de un importe (amount * subtotal / total), redondeada a dos decimales */
   public BigDecimal proportionalAmount(BigDecimal subtotal, BigDecimal total, BigDecimal amount) {
      // Multiplies before dividing, then rounds half up to two decimals: amount 121, subtotal 50
      // and total 100 give 60.50. A zero total makes BigDecimal.divide throw an
      // ArithmeticException.
      return amount.multiply(subtotal).divide(total, 2, RoundingMode.HALF_UP);
   }

   @Override
public void close() throws SQLException {
      // Each field is closed and reset to null, so a later call prepares it again instead of
      // reusing a closed object.
      closeQuietly(previousYearStatement);
      previousYearStatement = null;
      closeQuietly(nextYearStatement);
      nextYearStatement = null;
      closeQuietly((AutoCloseable) paymentsQuery);
      paymentsQuery = null;
   }
}
