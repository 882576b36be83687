package app.accounting;

import java.util.function.Function;

/**
 * Campo de código de cuenta de la longitud del nivel de movimiento. Un punto se rellena con ceros
 * hasta esa longitud: con nivel 7, "57.1" pasa a "5700001".
 */
public class AccountField extends ValidatedTextField {

	final int level;

	public AccountField(CompanySettings settings) {
		this(settings.getMovementLevel());
	}

	public AccountField(int level) {
		super(level);
		this.level = level;
		// The focusLost flag is ignored, and the validator always accepts. It only rewrites a code
		// that contains a dot.
		addValidator((Function<Boolean, Boolean>) focusLost -> {
			String text = getText().trim();
			if (text.indexOf('.') >= 0)
				setText(AccountRegistry.adjustAccountLength(level, text));
			return true;
		});
	}
}
