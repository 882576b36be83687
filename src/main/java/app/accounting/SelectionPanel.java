/*
 * Wires a SelectionManager into an action frame. Fields and grids registered through it are
 * recorded for saving, and each showOptionMessage call also defines a selection table. The frame's
 * delete action opens the selection menu instead of deleting a record, and the title passed in
 * becomes the manager's selection type.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ValueHolder;

public class SelectionPanel extends ActionFrame {

    private final SelectionManager selections;
    final     SelectionWindow      owner;

    public SelectionPanel(final SelectionWindow p_owner, final String p_title) {
    super(p_owner);
    this.owner = p_owner;
    this.selections = new SelectionManager(p_owner.getContext(), p_title);

    // Enabled because the delete action is the entry point to the selection menu.
    setDeleteAction(true);
    setDefaultValue(selections.nameField, null);
    } // constructor


    public void registerField(String p_name, ValueHolder p_value) {
        selections.registerField(this, p_name, p_value);
    } // registerField

    @Override
    public void showOptionMessage(String p_data, DataRow p_def, final String p_queryMsg, String p_message) {
        super.showOptionMessage(p_data, p_def, p_queryMsg, p_message);
        selections.defineTable(p_data, p_def, p_queryMsg);
    } // showOptionMessage

    public void registerTable(String p_code, RecordGrid p_grid) {
        selections.registerTable(p_code, p_grid);
    } // registerTable

    public GridFormPanel fixContentBorder()
    {
         return (selections.createCurrentPanel());
    } // fixContentBorder

    @Override
    public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
    {
        selections.showMenu(this);
    } // deleteRecord

}
