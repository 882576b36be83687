package app.accounting;

import java.awt.Font;

/**
 * Acción asociada a una empresa contable con textos de cabecera
 */
public class TitledPanel extends BaseAction {
	/**
	 * Company whose data the action works on; fixed at construction.
	 */
	protected final CompanySettings company;
	final String title, subtitle;
	Font headerFont, captionFont;

	/**
	 * The header text goes to the base action, label and warning to title and subtitle.
	 */
	public TitledPanel(ApplicationWindow _origen, CompanySettings _contable, String _etiqueta, String _aviso, String _cabecera) {
		super(_origen, _cabecera);
		company = _contable;
		title = _etiqueta;
		subtitle = _aviso;
	}

}
