package app.accounting;

import java.math.BigInteger;

/**
 * IBAN check for an account field: spaces are removed, letters upper-cased, and the ISO 13616
 * check digits (mod 97) must hold. An empty field is accepted.
 */
final class IbanFieldHandler {
	private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

	private IbanFieldHandler() {
	}

	static void attach(DataForm form, ValidatedTextField field) {
		form.handleTransfer(field, () -> {
			String text = field.getText();
			if (text == null || text.isBlank())
				return;
			String iban = text.replace(" ", "").toUpperCase();
			// The normalized form is written back only when it differs. The field then shows the
			// IBAN without spaces and in upper case.
			if (!iban.equals(text))
				field.setObject(iban);
			if (!isValid(iban))
				throw new java.sql.SQLException("El IBAN '" + iban + "' no es correcto.");
		});
	}

	/** Country letters, two check digits and up to 30 letters or digits, with remainder 1 mod 97. */
	static boolean isValid(String iban) {
		if (!iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{1,30}"))
			return false;
		// The first four characters move to the end and each letter becomes 10 to 35 (A=10, Z=35).
		// The resulting number must leave remainder 1.
		String moved = iban.substring(4) + iban.substring(0, 4);
		StringBuilder digits = new StringBuilder();
		for (char c : moved.toCharArray())
			digits.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
		// BigInteger is used because the digit string can be far longer than a long can hold.
		return new BigInteger(digits.toString()).mod(NINETY_SEVEN).intValue() == 1;
	}
}
