package app.accounting;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import lib.util.XArray;

/**
 * Selection of types (or series) of a table with columns CODIGO and NOMBRE, shown as check boxes,
 * plus a choice between the first option (getSelected true: all the types, or include) and the
 * second (false: any of the types, or exclude). getValues gives the checked codes, or null when
 * none is checked, which means no filter.
 */
public class FilterPanel extends JPanel {

  private final ApplicationWindow window;
  private final int columns;
  private final OptionGroup mode;
  private final JPanel items;
  private final ArrayList boxes = new ArrayList();
  private final HelpScrollPane scroll;
  private String table;
  private boolean loaded;

  public FilterPanel(ApplicationWindow window, String title, int columns, int width, String first, String second) {
    super(new BorderLayout());
    this.window = window;
    this.columns = columns;
    mode = new OptionGroup(title, false);
    mode.addItem(first, Boolean.TRUE);
    mode.addItem(second, Boolean.FALSE);
    mode.setSelectedIndex(0);
    // Zero rows lets the grid add as many rows as needed, keeping the number of columns fixed.
    items = new JPanel(new GridLayout(0, columns));
    items.setBorder(new EmptyBorder(2, 4, 2, 4));
    // The height is set by selectItem.
    scroll = new HelpScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.getViewport().add(items);
    add(mode, BorderLayout.NORTH);
    add(scroll, BorderLayout.CENTER);
  }

  public FilterPanel(ApplicationWindow window) {
    this(window, null, 2, 25, "Todos los tipos", "Alguno de los tipos");
  }

  /** Table whose types are offered; they are read when the panel is first shown. */
  public void setFilter(String table) {
    this.table = table;
    loaded = false;
  }

  /** Number of rows of check boxes shown without scrolling. */
  public void selectItem(int rows) {
    // Clearing the preferred size first makes getPreferredSize give the computed width, not the
    // size set by an earlier call.
    scroll.setPreferredSize(null);
    // For example, 4 rows of 20-pixel check boxes give a height of 86.
    scroll.setPreferredSize(new java.awt.Dimension(scroll.getPreferredSize().width,
        rows * new ObjectCheckBox(" ").getPreferredSize().height + 6));
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Types are read once per setFilter, so showing the panel again does not reread them.
    if (!loaded && table != null) {
      try {
        load();
      } catch (SQLException e) {
        // After a failure, loaded stays false, so the next time the panel is shown the read is
        // tried again.
        SwingStyle.showThrowable(this, e);
      }
    }
  }

  private void load() throws SQLException {
    // Emptied first, so a reread after setFilter does not duplicate the check boxes.
    items.removeAll();
    boxes.clear();
    // The table name comes from the program's own code, never from the user.
    try (PreparedStatement ps = window.getConnection().prepareStatement(
        "SELECT CODIGO,NOMBRE FROM " + table + " ORDER BY CODIGO")) {
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        ObjectCheckBox box = new ObjectCheckBox(rs.getString(1) + " - " + rs.getString(2));
        // The code is kept apart from the shown text and read back by getValues.
        box.putClientProperty(FilterPanel.class, rs.getString(1));
        boxes.add(box);
        items.add(box);
      }
    }
    loaded = true;
    // Laid out again because the boxes are added after the panel is already shown.
    revalidate();
  }

  public Boolean getSelected() {
    return (Boolean) mode.getObject();
  }

  public XArray getValues() {
    XArray values = new XArray();
    for (Object o : boxes) {
      ObjectCheckBox box = (ObjectCheckBox) o;
      if (box.isSelected()) {
        values.add(box.getClientProperty(FilterPanel.class));
      }
    }
    return values.isEmpty() ? null : values;
  }

  /** Unchecks every type and selects the first option. */
  public void reset() {
    for (Object o : boxes) {
      ((ObjectCheckBox) o).setSelected(false);
    }
    mode.setSelectedIndex(0);
  }
}
