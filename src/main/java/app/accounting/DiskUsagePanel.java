/*
 * Shows data, document and total disk usage in gigabytes, filled in later. The constructor lays
 * out dashed labels and starts a background task that queries the database over its own
 * connection, then hands the figures to the Swing event thread; failures are only logged to the
 * main window.
 */
package app.accounting;

import java.awt.Color;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JLabel;

public class DiskUsagePanel extends GridFormPanel {

  private final DecimalFormatter formatter = new DecimalFormatter(5, 2);
  private JLabel homeLabel = new JLabel("---,-- GB");
  private JLabel documentsLabel = new JLabel("---,-- GB");
  private JLabel totalLabel = new JLabel("---,-- GB");
  
  public DiskUsagePanel(ApplicationWindow mainWindow) {
    
    homeLabel.setForeground(Color.black);
    documentsLabel.setForeground(Color.black);
    totalLabel.setForeground(Color.black);

    homeLabel.setFont(SwingStyle.monoFont);
    documentsLabel.setFont(SwingStyle.monoFont);
    totalLabel.setFont(SwingStyle.monoFont);
    
    addFieldRow("Datos:  ", homeLabel);
    addFieldRow("Documentos:  ", documentsLabel);
    addFieldRow("Uso total:  ", totalLabel);
    
    // Runs off the event thread so the query does not block the window; catching AssertionError as
    // well means a failed assert is also logged.
    lib.util.Tasks.execute(() -> {
      try {
        loadUsage(mainWindow);
      } catch (AssertionError | Exception e) {
        mainWindow.logError(e);
      }
    });  
  }  

  public void loadUsage(ApplicationWindow mainWindow) throws SQLException {
    try (Connection connection = mainWindow.connectWithCredentials(); Statement statement = connection.createStatement()) {
      
      String sql = "CALL DISK_USAGE";
      ResultSet resultSet = statement.executeQuery(sql);
      // Only the first row is read, and a null in any of the three columns makes the add below
      // throw NullPointerException.
      resultSet.next();

      BigDecimal home = resultSet.getBigDecimal("HOME");
      BigDecimal backup = resultSet.getBigDecimal("BACKUP");
      BigDecimal files = resultSet.getBigDecimal("FILES");
      BigDecimal total = home.add(backup).add(files);

      EventQueue.invokeLater(() -> {
        int length = formatter.format(total).length();
        // The data label shows home plus backup, so the first two labels add up to the total.
        setLabelValue(homeLabel, home.add(backup), length);
        setLabelValue(documentsLabel, files, length);
        setLabelValue(totalLabel, total, length);
      });
    }
  }
  
  private void setLabelValue(JLabel label, BigDecimal value, int length) {
    // Left-pads each value to the width of the formatted total so the figures line up; if the
    // total formats to 6 characters and a part to 4, two spaces are inserted.
    StringBuilder builder = new StringBuilder();
    builder.append(formatter.format(value));
    while (builder.length() < length) builder.insert(0, ' '); 
    builder.append(" GB");
    label.setText(builder.toString());
  }
}
