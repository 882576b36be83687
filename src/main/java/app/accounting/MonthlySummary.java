/*
 * Builds a twelve-month income and expense summary for one fiscal year. processArray reads the
 * year and, for income and for expenses, a flag and a list of accounts, then opens a connection
 * for that year and a prepared query. fillMonths accumulates per-period totals for the groups
 * starting with 7 and 6, then queues one output row for each period from 1 to 12.
 */
package app.accounting;

import client.jdbc.ResourceHolder;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Resumen Mensual
 *
 * Parámetros de entrada:
 *   ejercicio: Integer
 *   ingresos:  Boolean, XArray de cuentas
 *   gastos:    Boolean, XArray de cuentas
 *
 * Columnas de salida:
 *   PERIODO:   Integer
 *   INGRESOS:  BigDecimal
 *   GASTOS:    BigDecimal
 */
public class MonthlySummary extends AccountBalanceReport {
	private static final SQLRowType periodRowType = new SQLRowType();
	static {
		periodRowType.add("PERIODO", Types.INTEGER);
		periodRowType.add("INGRESOS", Types.DECIMAL);
		periodRowType.add("GASTOS", Types.DECIMAL);
	}

	public MonthlySummary() {
		setRowType(periodRowType);
	}

	@Override
	public void processArray(XArray args) throws SQLException {
		Iterator<?> iter = args.iterator();
		Integer ejercicio = (Integer)iter.next();
		Boolean ingIncluir  = (Boolean)iter.next();
		XArray ingExcluir = (XArray)iter.next();
		Boolean gasIncluir = (Boolean)iter.next();
		XArray gasExcluir = (XArray)iter.next();

		assert !iter.hasNext();
		output.clear();
		// The inner holder closes before the outer one, so the prepared query is released before
		// its connection.
		try (ResourceHolder rh = new ResourceHolder()) {
			try (ResourceHolder rh2 = new ResourceHolder()) {
				fillMonths(prepareQuery(openConnection(ejercicio, rh), rh2),
					ingIncluir, ingExcluir, gasIncluir, gasExcluir);
			}
		}
	}

	private void fillMonths(PreparedStatement stmt,
		Boolean ingIncluir, XArray ingExcluir,
		Boolean gasIncluir, XArray gasExcluir) throws SQLException
	{
		BigDecimal[] ingresos = newTotals();
		BigDecimal[] gastos = newTotals();
		addAccountTotals(stmt, ingresos, "7", ingIncluir, ingExcluir);
		addAccountTotals(stmt, gastos, "6", gasIncluir, gasExcluir);
		for (int i = 1; i < 13; ++i) {
			SQLRow row = newRow();
			row.set("PERIODO", i);
			row.set("INGRESOS", ingresos[i]);
			// Expenses are negated, so they appear with the opposite sign to their accumulated
			// total.
			row.set("GASTOS", gastos[i].negate());
			output.enqueue(row);
		} // i
	}

	private void addAccountTotals(PreparedStatement stmt,
		BigDecimal[] totales, String cuentaBase, boolean inverso,
		XArray excluir) throws SQLException
	{
		// The flags are unboxed into inverso, so a null flag throws NullPointerException. With
		// inverso false, the whole base group is accumulated, then each listed account is
		// accumulated again with true. With inverso true and a non-empty list, only the listed
		// accounts are accumulated, with false.
		if (!inverso || excluir == null || excluir.isEmpty()) {
			accumulate(stmt, totales, cuentaBase, false);
		}
		if (excluir != null && !excluir.isEmpty()) {
			for (String cuenta : (Iterable<String>)excluir) {
				accumulate(stmt, totales, cuenta, !inverso);
			} // cuenta
		}
	}
} // class MonthlySummary
