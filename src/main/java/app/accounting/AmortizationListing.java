package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.IntTrieSet;

/**
 * Proceso de impresión de las cartas de cobros: LetterPages compone cada carta con el formato
 * (LetterLayout) que prepara al empezar.
 */
class AmortizationListing extends ReportTask {

    /**
     * Cast once here; the base class receives the same object as a plain report.
     */
    final CollectionLetterReport owner;
    /** Formato de las cartas, cargado por LetterPages. */
    LetterLayout cardFactory;
    /** Si la consulta ha dado algún cobro que imprimir. */
    boolean listingEnabled;
    /** Páginas traseras en blanco de la impresión a doble cara, que no llevan datos. */
    final IntTrieSet excludedRows = new IntTrieSet();

    AmortizationListing(CollectionLetterReport owner, DataRow criteria) {
        super(owner, criteria);
        this.owner = owner;
    }

    @Override
    public PageSource createPages(Rectangle rect, Connection con, DataRow av) throws SQLException {
        // Cleared before every run, so blank back pages found in an earlier run are not skipped in
        // this one.
        excludedRows.clear();
        // LetterPages loads cardFactory and sets listingEnabled when it starts.
        return new LetterPages(this, rect, con, av);
    }

    /** Las cartas llevan su propio número de página: sin pie común. */
    @Override
    public PageSource buildPages(Rectangle rect, Connection con, DataRow av) {
        return null;
    }
}
