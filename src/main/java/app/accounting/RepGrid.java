/*
 * A query dialog over reps whose keyOf returns REPRESENTANTES for every row.
 */
package app.accounting;

final class RepGrid extends QueryDialog {

    RepGrid(ApplicationWindow mainWindow, String title, String st, String ae, int rs) {
        super(mainWindow, title, st, ae, rs);
    }

    @Override
    public String keyOf(DataRow vc) {
        return "REPRESENTANTES";
    }
}
