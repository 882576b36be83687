package app.accounting;

import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import lib.util.ObjectUtil;

// Contador de operaciones por régimen.
class RegimeBucket {
	private final String title;
	private final int index;
	// Condiciones que deben cumplir las facturas para que se consideren,
	// donde un valor que empieza por ! es una comprobación de no-igual.
	private final Map conditions;
	// Si es detallado, suma bases e importes por tipo de IVA; si no, solo la suma de cuotas.
	private final boolean itemized;
	final VatRegimeRowReader owner;

	/**
	 * Crear el contador para una combinación de régimen de IVA
	 * y tipo de factura.
	 */
	RegimeBucket(VatRegimeRowReader owner, String title, int index, Map conditions, boolean itemized) {
		this.owner = owner;
		this.title = title;
		this.index = index;
		this.conditions = conditions;
		this.itemized = itemized;
	}

	/**
	 * Comprobar si la factura seleccionada pertenece al contador.
	 */
	private boolean matches() {
		for (Iterator i = conditions.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			String field = (String)entry.getKey();
			Object value = entry.getValue();
			// The conditions are checked against the current series row, not against the invoice.
			Object actual = owner.seriesQuery.get(field);
			// Es una comprobación de símbolo distinto.
			if (value instanceof String && ((String)value).startsWith("!")) {
				if (ObjectUtil.equal(actual, ((String)value).substring(1))) return false;
			} else if (!ObjectUtil.equal(actual, value)) return false;
		}
		return true;
	}

	/**
	 * Genera la etiqueta para la fila del contador.
	 */
	private String buildKey(Integer vatIndex) {
		StringBuilder sb = new StringBuilder();
		assert index < 100;
		// The bucket index is written in two digits, for example 5 becomes "05"; this is why index
		// must stay below 100.
		sb.append(Integer.toString(100 + index).substring(1));
		sb.append(countryCode());
		sb.append(formatRate(vatIndex));
		return sb.toString();
	}

	// Etiqueta del país.
	private String countryCode() {
		String code = owner.detailQuery.getString("C.CODPAIS");
		// A missing country is shown as "??" and a one-character code is padded with a space, so
		// the key part is always 2 characters long.
		if (code == null) return "??";
		while (code.length() < 2) code += ' ';
		assert code.length() == 2;
		return code;
	}

	// Etiqueta del % IVA.
	private String formatRate(Integer vatIndex) {
		// A null index (a summary) gives "99.99" and index 0 (the exempt base) gives "00.00", so
		// each has its own key.
		if (vatIndex == null) return "99.99";
		else if (vatIndex.intValue() == 0) return "00.00";
		else {
			BigDecimal rate = owner.detailQuery.getBigDecimal("IVAPOR" + vatIndex);
			if (rate.scale() < 2) rate = rate.setScale(2);
			String text = rate.toString();
			// The rate is padded to 5 characters so that keys sort correctly; for example 4.00
			// becomes "04.00".
			if (text.length() != 5) {
				assert text.length() == 4;
				text = "0" + text;
			}
			return text;
		}
	}

	/**
	 * Sumarizar las cantidades de la factura seleccionada, si
	 * corresponde al régimen en curso.
	 */
	final void accumulate() {
		/* No considerar las facturas que no cumplen las condiciones. */
		if (!matches()) return;
		/* Sumar los importes del detalle. */
		if (itemized) {
			/* Base exenta más gastos, sin IVA. */
			BigDecimal bim = owner.detailQuery.getBigDecimal("BASEEX").add(owner.detailQuery.getBigDecimal("GASTOSF"));
			BigDecimal por = DecimalConstants.ZERO;
			BigDecimal imp = DecimalConstants.ZERO;
			if (bim.signum() != 0) addToBucket(Integer.valueOf(0), bim, por, imp);
			/* Sacar las bases imponibles, porcentajes e importes. */
			for (int i = 1; i <= 4; i++) {
				bim = owner.detailQuery.getBigDecimal("IVABIM" + i);
				por = owner.detailQuery.getBigDecimal("IVAPOR" + i);
				imp = owner.detailQuery.getBigDecimal("IVAIMP" + i);
				/* No considerar los items que tienen valor cero. */
				if (bim.signum() == 0 && imp.signum() == 0) continue;
				addToBucket(Integer.valueOf(i), bim, por, imp);
			}
		} else {
			// All four amount fields are added in non-itemized buckets.
			BigDecimal imp = owner.detailQuery.getBigDecimal("IVAIMP1").add(
				owner.detailQuery.getBigDecimal("IVAIMP2")).add(
				owner.detailQuery.getBigDecimal("IVAIMP3")).add(
				owner.detailQuery.getBigDecimal("IVAIMP4"));
			/* No considerar las facturas resumen con valor cero. */
			if (imp.signum() != 0) addToBucket(null, null, null, imp);
		}
	}

	// Mantener las cantidades acumuladas para una clave.
	private void addToBucket(Integer index, BigDecimal bim, BigDecimal por, BigDecimal imp) {
		String key = buildKey(index);
		SQLRow row = (SQLRow)owner.rows.get(key);
		if (row == null) {
			// Crear una nueva fila.
			row = new SQLRow(VatRegimeRowReader.rowType);
			row.set("TITULO", title);
			row.set("PAIS", countryCode());
			row.set("IVAPOR", por);
			row.set("IVABIM", bim);
			row.set("IVAIMP", imp);
			owner.rows.put(key, row);
		} else {
			// Sumar la cantidad a las existentes.
			assert ObjectUtil.equal(row.get("TITULO"), title);
			assert ObjectUtil.equal(row.get("PAIS"), countryCode());
			assert ObjectUtil.equal(row.get("IVAPOR"), por);
			// Summary rows have a null base, so only the amount is added.
			if (bim != null) row.add("IVABIM", bim);
			row.add("IVAIMP", imp);
		}
	}
}
