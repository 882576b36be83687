/*
 * Shows a short prompt telling the user to press the accept icon to change company or year.
 * Accepting opens the connection again through the owning window.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class CompanyYearHelpPanel extends ActionFrame {
   final CompanyYearChangeDialog owner;

   CompanyYearHelpPanel(CompanyYearChangeDialog owner) {
      super(owner);
      this.owner = owner;
      GridFormPanel panel = new GridFormPanel();
      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      panel.addLabelCell("Pulse");
      panel.addIcon(IconRegistry.acceptIcon);
      panel.addLabel("para cambiar de empresa / año.");
      this.getContentPane().add(panel);
   }

   /**
    * All the work happens in openConnection on the owner window, and any I/O or SQL failure it
    * raises propagates.
    */
   @Override
   public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
      this.getOwner().openConnection();
   }
}
