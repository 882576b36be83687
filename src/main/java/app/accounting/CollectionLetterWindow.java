/*
 * Opens a resizable frame with the letter icon whose content is a CollectionLetterForm, and builds
 * the matching list dialog over FORCOBROSCARTA.
 */
package app.accounting;

public class CollectionLetterWindow extends FormFrame {

    public CollectionLetterWindow(ApplicationWindow mainWindow) {
        super(mainWindow);
        setResizable(true);
        setFrameIcon(IconRegistry.letterIcon);
        new CollectionLetterForm(this);
    }

    public static QueryDialog buildListDefinition(ApplicationWindow mainWindow) {
        return new QueryDialog(mainWindow,
                "Formatos de cartas de cobros", "FORCOBROSCARTA", 2, 40);
    }
}
