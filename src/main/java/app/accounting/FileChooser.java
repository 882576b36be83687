/*
 * Lets the user choose a file or folder: a native AWT FileDialog on Windows and macOS, a
 * JFileChooser elsewhere. Callers set the title, extension, directories-only mode or a preset
 * name, call openFile or saveFile, then read getSelectedFile. getSelectedFile may append the
 * extension. saveFile repeats until the chosen file is new or confirmed, or the dialog is
 * cancelled. The last directory is static, so every instance opens where the previous choice was
 * made.
 */
package app.accounting;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import lib.util.Diagnostics;

/**
 * Interface to choosing files, folders, or complete paths based on a system
 * dialog box.
 */
public class FileChooser {
    private boolean directoriesOnly;
    private String title, extension, selectedName;
    /**
     * Set by the dialog methods; null after a cancel.
     */
    private File selectedFile;
    // shared by all instances:
    private static String lastDirectory;

    public void setTitle(String str) {
        title = str;
    }

    /**
     * Set the dialog to only display files with this filename extension.
     */
    public void setExtension(String ext) {
        extension = ext;
        if (extension != null) {
            // Example: " CSV" becomes ".csv" and "txt" becomes ".txt".
            extension = extension.trim().toLowerCase();
            if (extension.charAt(0) != '.') {
                extension = "." + extension;
            }
        }
    }

    public void setDirectoriesOnly() {
        directoriesOnly = true;
    }

    /**
     * Return the file the user selected, or the file they wish to save to. May
     * add a default extension if appropriate.
     */
    public File getSelectedFile() {
        File result = selectedFile;
        if ((extension != null) && (result != null)) {
            String currentPath = result.getPath();
            // Case-insensitive check: with ".csv", a new "report" becomes "report.csv", while an
            // existing "report" or "REPORT.CSV" is returned unchanged.
            if (!result.exists() && !currentPath.toLowerCase().endsWith(extension)) {
                result = new File(currentPath + extension);
            }
        }
        return result;
    }

    public void rememberSelection(File file) {
        // In directories-only mode the folder itself becomes the next start directory; otherwise
        // its parent does, and the name is preset for the next dialog.
        if (directoriesOnly) {
            lastDirectory = file.getPath();
        } else {
            lastDirectory = file.getParent();
            selectedName = file.getName();
        }
    }

    public void setSelectedName(String str) {
        selectedName = str;
    }

    public boolean openFile(Component root) {
        // Any platform other than Windows and macOS uses the Swing chooser.
        if (!Diagnostics.isWindows && !Diagnostics.isMacOs) {
            return showSwingDialog(root, JFileChooser.OPEN_DIALOG, "Abrir");
        }
        return showAwtDialog(root, FileDialog.LOAD, "Abrir");
    }

    /**
     * Repeatedly show the "Save As" dialog until a valid file is chosen or
     * the user cancels. Returns true if they gave ok.
     */
    public boolean saveFile(Component root) {
        for (;;) {
            if (directoriesOnly) {
                // In directories-only mode this fixed label fills the name field on each round.
                selectedName = "Selección de Carpeta";
            }
            if (!runSaveDialog(root)) {
                return false;
            }
            File dest = getSelectedFile();
            // New files and folder choices are accepted without a prompt.
            if (!dest.exists() || directoriesOnly) {
                return true;
            }
            // On the native dialogs, a name equal to the chosen file's name (no extension
            // appended) is accepted without the replace prompt.
            if ((Diagnostics.isWindows || Diagnostics.isMacOs) && dest.getName().equals(selectedFile.getName())) {
                return true;
            }
            if (Dialogs.confirm(root, "¡Atención!", "'" + dest.getName() + "' ya existe.\n\n¿Desea reemplazarlo?", "Sí", "No", Dialogs.WARNING)) {
                return true;
            }
            // After a refusal, the name is preset and the dialog is shown again.
            selectedName = dest.getName();
        }
    }

    private boolean runSaveDialog(Component root) {
        if (!Diagnostics.isWindows && !Diagnostics.isMacOs) {
            return showSwingDialog(root, JFileChooser.SAVE_DIALOG, "Guardar");
        }
        return showAwtDialog(root, FileDialog.SAVE, "Guardar");
    }

    /**
     * Show a "modal" dialog, one of SAVE or LOAD. The user's selection is
     * returned in the 'selectedFile' member variable.
     */
    private boolean showAwtDialog(Component root, int mode, String defaultTitle) {
        // Reset first, so a cancelled dialog leaves null and the method returns false.
        selectedFile = null;
        FileDialog browser = createAwtDialog(root, mode, defaultTitle);

        // filter by extension and/or directories, not on macOS:
        if ((directoriesOnly || (extension != null)) && !Diagnostics.isMacOs) {
            // A name passes when it ends with the extension (if one is set) and, in
            // directories-only mode, names a directory.
            browser.setFilenameFilter((scratch, name) ->
                    ((extension == null) || name.toLowerCase().endsWith(extension))
                    && (!directoriesOnly || (new File(scratch, name)).isDirectory())
            );
        }
        // A preset name is used for one dialog only and then cleared.
        if (selectedName != null) {
            browser.setFile(selectedName);
            selectedName = null;
        }
        if (lastDirectory != null) {
            browser.setDirectory(lastDirectory);
        }

        browser.setVisible(true);
        // the file name is null if the user cancelled:
        String fileName, dir;
        fileName = browser.getFile();
        // The directory is stored whether or not a file was chosen.
        lastDirectory = dir = browser.getDirectory();
        if (fileName != null) {
            if (directoriesOnly) {
                // In directories-only mode the chosen folder is the dialog's directory; the
                // returned name is not used.
                selectedFile = new File(dir);
            } else {
                selectedFile = new File(dir, fileName);
            }
        }
        browser.dispose();
        return (selectedFile != null);
    }

    private FileDialog createAwtDialog(Component root, int mode, String defaultTitle) {
        if (title != null) {
            defaultTitle = title;
        }
        FileDialog browser;
        // use top-level container if a component is given:
        Window window = findWindow(root);
        // FileDialog needs a Dialog or a Frame owner, so the constructor is chosen by the type of
        // the owner window.
        if (window instanceof Dialog) {
            browser = new FileDialog((Dialog) window, defaultTitle);
        } else {
            browser = new FileDialog((Frame) window, defaultTitle);
        }
        browser.setMode(mode);
        return browser;
    }

    private boolean showSwingDialog(Component root, int mode, String defaultTitle) {
        if (title != null) {
            defaultTitle = title;
        }
        selectedFile = null;
        Window window = findWindow(root);

        JFileChooser browser = new JFileChooser();
        browser.setDialogTitle(defaultTitle);
        if (directoriesOnly) {
            browser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (lastDirectory != null) {
            browser.setCurrentDirectory(new File(lastDirectory));
        }
        if (selectedName != null) {
            browser.setSelectedFile(new File(selectedName));
            selectedName = null;
        }
        int result;
        // Only the open and save modes are handled; any other mode throws an AssertionError.
        switch (mode) {
            case JFileChooser.OPEN_DIALOG:
                result = browser.showOpenDialog(window);
                break;
            case JFileChooser.SAVE_DIALOG:
                result = browser.showSaveDialog(window);
                break;
            default:
                throw new AssertionError();
        }
        if (result != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        selectedFile = browser.getSelectedFile();
        // The remembered directory is the parent of the approved selection.
        lastDirectory = selectedFile.getParent();
        return true;
    }

    private Window findWindow(Component root) {
        // A null root stays null, a Window is used as it is, and any other component is replaced
        // by its window.
        if ((root != null) && !(root instanceof Window)) {
            root = SwingUtilities.windowForComponent(root);
        }
        return (Window) root;
    }
}
