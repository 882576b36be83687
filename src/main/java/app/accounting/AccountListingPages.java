package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/** 
* Crea las páginas del listado de cuentas, con dos columnas de código y nombre por página.
*/
class AccountListingPages extends PageSource {

	/** Consulta de datos. */
	private SQLQuery query;

	/** Plantilla de las columnas de la página. */
	private TableLayout page;

	/** Columnas de la tabla. */
	private ArrayList columns;

	/** Separa las páginas por grupo. */
	private boolean groupByFirstLetter;

	/** Forma padre ampliada. */	
	final AccountListingForm owner;

//[public members]------------------------------------------------------------------------------

	/**
	* Constructor.
	*/
	AccountListingPages(AccountListingForm owner, Rectangle pageSize, 
		Connection con, DataRow pars) throws SQLException {

		super(pageSize);
		this.owner = owner;

		// Guarda los parámetros de la impresión y ejecuta la consulta:

		groupByFirstLetter = pars.getBooleanByName("GRUPOPAG");
		query = owner.buildQuery(con, pars);

	}

	/**
	* Construye la columna vacía que se usará para el listado.
	*/
	private TableLayout buildPage(int leaf) {

		// Las columnas comparten layout:

		Dimension size = getSize();
		// Only leaves 0 and 1 exist, for two columns per page.
		if(leaf >= 2)
			throw new AssertionError();
		// Each column takes 9/20 of the width, and the gap takes the rest. For example, width 1000
		// gives w=450 and com=100, so column 1 starts at x=550.
		int w = 9*size.width/20;
		int com = (size.width-2*w)/(2-1);

		// Se construye el layout común:

		if(page == null) {

			// Se crea el objeto vacío:

			Dimension size2 = new Dimension(w, size.height);
			page = new TableLayout(size2, FontStyle.BODY);

			// Se crean las casillas:

			page.addText("CODIGO", "Código", 
				new TextFormatter(owner.codeLength));
			page.addNewColumnBlock();
			page.addNewColumnBlock();
			page.addText("NOMBRE", "Nombre");

			// Ajusta el ancho y agrupa las columnas:

			columns = page.getColumnNames();
			page.fitWidth();
			page.layoutGroupDefault(columns);

		}

		// Hace la copia:

		TableLayout newPage = new TableLayout(page);
		newPage.getBounds().x = leaf*(w+com);
		return newPage;

	}

	/**
	* Obtiene una página del informe.
	* @param index índice.
	* @return Página.
	*/
	@Override
	public InsetBox pageAt(int index) {

		// flag records whether any row was written on this page.
		InsetBox pages = newPage();
		boolean flag = false;
		String letter = null;

		// Rellena hasta dos columnas de cuentas:

		for(int page1=0; page1<2; page1++){
			// letter persists across both columns, so a change of first character ends the whole
			// page.
			if(!query.hasNext()) break;
			TableLayout p = buildPage(page1);
			int pageHeight = p.getAvailableHeight();
			for(;;) {
				// A column ends when it is full or the query is exhausted.
				if(p.getAvailableHeight() <= 0 || !query.hasNext()) break;

				// No agrupamos, se llena con los elementos que haya:

				if(!groupByFirstLetter) {
					flag = true;
					ReportJob.fillFromQuery(query, columns, p);
					query.next();
					continue;
				}

				// Sólo las cuentas que empiezan por la misma letra que la primera:

				String nextCode = query.get("CODIGO").toString();
				// Grouping compares the first character of the account code, taken from the first
				// row of the page.
				if(letter == null)
					letter = nextCode.substring(0, 1);
				if(nextCode.startsWith(letter)) {
					flag = true;
					ReportJob.fillFromQuery(query, columns, p);
					query.next();
					continue;
				}

				// Cambia la letra, se termina la página:

				break;

			}

			// Se añade la columna si se escribió algo:

			if(pageHeight > p.getAvailableHeight()) 
				pages.addChild(p);

			// Si la columna está llena se pasa a la siguiente:

			if(p.getAvailableHeight() <= 0) continue;
			// The second column is used only when the first one filled up.
			break;

		}

		// En caso de no haber nada se terminó, no pasar página:

		return flag? pages : null;

	}

}
