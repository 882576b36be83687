/*
 * Shows a scrollable page of editable rows over a backing list of DataRow records, with first,
 * previous, next and last buttons beside it. Columns are declared through the add…Column methods,
 * then initialize builds a header per column and the starting visible rows, each a DataRow of
 * GridCells wrapping text fields. Visible rows are only a window: updateRows copies records from
 * scrollOffset onward into them and clamps the offset and cursor, while commitRow and deleteRow
 * write edits back and call fireRefresh. Resize events run fitRows to add or drop rows, and a
 * one-shot timer then runs onResizeSettled to shrink an enclosing split pane or window.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.ValueHolder;
import lib.util.Diagnostics;
import lib.util.TextUtil;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lib.util.XMap;

public class RecordGrid extends JPanel
{
  /**
   * Holds the headers in grid row 0 and visible row r in grid row r+1; column i sits in grid
   * column i+1.
   */
  private JPanel cellPanel = new JPanel (new GridBagLayout());
  IconButton firstButton = new IconButton (this, IconRegistry.firstIcon);
  IconButton prevButton = new IconButton (this, IconRegistry.previousIcon);
  IconButton nextButton = new IconButton (this, IconRegistry.nextIcon);
  IconButton lastButton = new IconButton (this, IconRegistry.ultimoIcon);
  /**
   * Weak, so the grid does not keep its window reachable; getOwner returns null once the reference
   * is cleared.
   */
  private WeakReference ownerRef;
  /**
   * Template copied for every visible row, every appended record, every initializer row and every
   * newRecord result.
   */
  DataRow rowFactory = new DataRow();
  /**
   * Null until initialize runs, which is how a second initialize is detected; entries are the
   * on-screen rows, not records.
   */
  ArrayList visibleRows;
  /**
   * Backing list; setRecords installs the caller's list itself, so commitRow and deleteRow change
   * that list in place.
   */
  ArrayList records = new ArrayList();
  ArrayList columns = new ArrayList();
  /**
   * Number of rows initialize creates (4 unless changed first); fitRows resets it to the current
   * number of visible rows.
   */
  int visibleRowCount = 4;
  /**
   * Index into visibleRows, not records; the record under the cursor is scrollOffset + cursorRow.
   */
  int cursorRow = 0;
  int cursorColumn = 0;
  /**
   * Rows getMinimumSize reserves height for; setMinVisibleRows keeps it at 4 or more.
   */
  private int minVisibleRows = 4;
  /**
   * Index of the record shown in visible row 0; updateRows clamps it.
   */
  int scrollOffset = 0;
  /**
   * Given, for each new row, a DataRow mapping column names to that row's text fields; its return
   * value is ignored.
   */
  private Function rowInitializer;
  private ArrayList refreshListeners;
  /**
   * FieldRow entries in the order added; trimForeignKeys and describe both rely on that order.
   */
  ArrayList foreignKeys;
  boolean initialized = false;
  Timer resizeTimer;


public RecordGrid (ApplicationWindow owner)
{ this (owner, null);
}


/**
 * Builds the title bar (only when title is non-null), the cell panel and the navigation bar; no
 * rows exist until initialize.
 */
public RecordGrid (ApplicationWindow owner, String title)
{ super (new BorderLayout());
  ownerRef = new WeakReference (owner);
  setBorder (new EmptyBorder (2, 2, 2, 2));

  // Use 1-pixel border at right and bottom to get painted grid borders
  cellPanel.setBorder (new MatteBorder (0, 0, 1, 1, SwingStyle.shadeColor));

  JPanel rowPanel = new JPanel (new BorderLayout());

  // Put an optional "titlebar" above the whole thing
  if (title != null)  // if there is a title to show
  { JLabel titlebar = new JLabel (title, SwingConstants.CENTER);
    titlebar.setOpaque (true);
    titlebar.setBackground (SwingStyle.lightShadeColor);
    titlebar.setFont (titlebar.getFont().deriveFont (Font.BOLD));
    titlebar.setBorder (new MatteBorder (1, 1, 0, 1, SwingStyle.shadeColor));
    rowPanel.add (titlebar, BorderLayout.NORTH);
  }

  // Put navigation buttons at right
  rowPanel.add (cellPanel, BorderLayout.CENTER);
  rowPanel.add (createNavigationBar(), BorderLayout.EAST);

  // Put rowPanel at top of the ambient layout
  add (rowPanel, BorderLayout.NORTH);

  addComponentListener (new RecordGridResizeListener (this));
  // Non-repeating: the resize listener restarts it on every resize, so onResizeSettled runs once,
  // 333 ms after the last resize.
  resizeTimer = new Timer (333, this::onResizeSettled);
  resizeTimer.setInitialDelay (333);
  resizeTimer.setRepeats (false);
}


/**
 * Call once, after all columns are added, because headers and cells are built from columns at this
 * moment; a second call throws IllegalStateException. init also applies to rows that fitRows adds
 * later.
 */
public void initialize (Function init)
{ if (visibleRows != null) throw new IllegalStateException();

  rowInitializer = init;
  createHeaders();
  visibleRows = new ArrayList();

  for (int i = 0; i < visibleRowCount; i++)
    addRow();
}


public void initialize()
{ initialize ((Function) null);
}


/**
 * Blanks the visible rows first, then fires listeners only if there were records to drop; checked
 * exceptions come back unchecked via Diagnostics.toRuntimeException.
 */
public void clearRecords()
{ for (DataRow row : (ArrayList<DataRow>) visibleRows) row.clearValues();

  if (records.size() > 0) try
  { records.clear();
    fireRefresh();
  }
  catch (Exception e)
  { throw Diagnostics.toRuntimeException (e);
  }
}


public void addRefreshListener (ThrowingRunnable listener)
{ if (refreshListeners == null)
    refreshListeners = new ArrayList();

  refreshListeners.add (listener);
}


/**
 * Runs listeners in registration order; the first exception stops the rest and propagates.
 */
public void runRefreshListeners() throws SQLException, EOFException, FileNotFoundException,
  InterruptedIOException, UnsupportedEncodingException, SocketException
{ if (refreshListeners != null)
  { for (ThrowingRunnable i : (ArrayList<ThrowingRunnable>) refreshListeners)
      i.run();
  }
}


/**
 * With no listeners nothing happens; otherwise runRefreshListeners is handed to the owner window's
 * logTo through submitRefresh.
 */
public void fireRefresh() throws SQLException, EOFException, FileNotFoundException,
  InterruptedIOException, UnsupportedEncodingException, SocketException
{ if (refreshListeners != null)
    submitRefresh (this::runRefreshListeners);
}


/**
 * The first visible row's top edge within cellPanel, which is the height the header row occupies;
 * it is 0 before layout places the row.
 */
final int headerHeight()
{ GridCell header = getCell (0, 0);
  return header == null ? 0 : header.getComponent().getY();
}


/**
 * Distance between the tops of visible rows 0 and 1, e.g. header 20 and row 1 at y 41 gives 21;
 * needs at least two rows.
 */
private int measureRowHeight()
{ GridCell cell = getCell (0, 1);
  return cell == null ? 0 : cell.getComponent().getY() - headerHeight();
}


/**
 * Values below 4 throw IllegalArgumentException, matching the four rows fitRows never removes.
 */
public void setMinVisibleRows (int n)
{ if (n < 4) throw new IllegalArgumentException();
  minVisibleRows = n;
}


@Override
public Dimension getMinimumSize()
{ Dimension size = super.getMinimumSize();

  if (visibleRows != null)
  { Insets i = getInsets();

    // Sums insets, the title bar (cellPanel's y), 1 for the bottom border, the header and
    // minVisibleRows rows: insets 2 and 2, no title, header 20, row 21 and four rows give
    // 2+0+2+1+20+84 = 109.
    size.height = i.top    + cellPanel.getY()
                + i.bottom + 1 + headerHeight()
                               + measureRowHeight() * minVisibleRows;
  }
  return size;
}


public int recordCount()
{ return records.size();
}


public int columnCount()
{ return columns.size();
}


/**
 * Indexes records, not visible rows.
 */
public DataRow getRecord (int i)
{ return (DataRow) records.get (i);
}


public Object getValue (int record, int col)
{ return getRecord (record).getValue (col);
}


public Object getValue (int record, String name)
{ return getRecord (record).getValueByName (name);
}


/**
 * Returns a blank copy of the row template; it is not added to records.
 */
public DataRow newRecord()
{ return rowFactory.copy();
}


/**
 * refresh re-clamps scrollOffset and cursorRow to the new size before listeners run; exceptions
 * from them are rethrown unchecked.
 */
public void setRecords (ArrayList data)
{ records = data;
  refresh();

  try
  { fireRefresh();
  }
  catch (Exception e)
  { throw Diagnostics.toRuntimeException (e);
  }
}


/**
 * column is zero-based and row indexes visibleRows.
 */
final GridCell getCell (int column, int row)
{ // DataRow cells are numbered from 1
  return (GridCell) ((DataRow) visibleRows.get (row)).getCell (column+1);
}


private void goFirst (ActionEvent e)
{ scrollOffset = 0;
  refresh();
  getCell (cursorColumn, 0).focus();
}


/**
 * Moves back one row less than a page so one row stays in view; a negative offset is reset to 0 by
 * updateRows, e.g. 5 rows at offset 3 gives −1, then 0 with the cursor on top.
 */
private void goPreviousPage (ActionEvent e)
{ scrollOffset -= visibleRows.size() - 1;
  refresh();
  getCell (cursorColumn, cursorRow).focus();
}


final void scrollUp (ActionEvent e)
{ if (scrollOffset > 0)
  { scrollOffset--;
    refresh();
  }
}


/**
 * Stops once the last record is in the last row: 10 records and 4 rows allow offsets up to 6.
 */
final void scrollDown (ActionEvent e)
{ if (scrollOffset < records.size() - visibleRows.size())
  { scrollOffset++;
    refresh();
  }
}


/**
 * Moves on one row less than a page; overshooting is clamped by updateRows, which also puts the
 * cursor on the bottom row.
 */
private void goNextPage (ActionEvent e)
{ scrollOffset += visibleRows.size() - 1;
  refresh();
  getCell (cursorColumn, cursorRow).focus();
}


/**
 * records.size() is past every valid offset, so updateRows clamps it to the last full page and
 * puts the cursor on the bottom row.
 */
private void goLast (ActionEvent e)
{ scrollOffset = records.size();
  refresh();
  getCell (cursorColumn, cursorRow).focus();
}


private void refresh()
{ updateRows (false);
}


/**
 * Clamps scrollOffset and cursorRow, copies the matching records into the visible rows (blanking
 * rows past the end), updates the buttons and snapshots the foreign keys. forceBottom, from a
 * new-row commit, lets the view scroll one past the last record to show a blank row for entry.
 */
void updateRows (boolean forceBottom)
{ int visCount = visibleRows.size();
  int totalCount = records.size();
  DataRow current;

  if (scrollOffset < 0)
  { scrollOffset = 0;
    cursorRow = 0;
  }
  else if (scrollOffset >= totalCount - 1 || totalCount > visCount && scrollOffset > totalCount - visCount)
  { cursorRow = visCount - 1;
  }

  // Example: 10 records, 4 rows and offset 10 give offset 6, showing records 6 to 9 with the
  // cursor on record 9.
  if (totalCount < visCount)
    scrollOffset = 0;
  else if (scrollOffset > totalCount - visCount)
    scrollOffset = totalCount - visCount;

  // A new-row commit left the cursor one past the bottom row, so scroll one more; this runs after
  // clamping, so with 4 records and 4 rows the offset becomes 1 and the last row is blank.
  if (forceBottom && cursorRow == visCount)
    ++scrollOffset;

  // Populate rows from backing store
  for (int i = 0; i < visCount; i++)
  { int record = i + scrollOffset;
    current = (DataRow) visibleRows.get (i);

    if (record < totalCount)
      current.copyFrom ((DataRow) records.get (record));
    else
      current.clearValues();
  }

  // The cursor is pulled back to the last record, or with forceBottom to the blank row after it:
  // with 2 records, cursor 2 becomes 1, then 2 again.
  if (cursorRow > totalCount-1)
  { cursorRow = totalCount-1;
    if (forceBottom) ++cursorRow;
  }

  if (cursorRow > visCount-1)
    cursorRow = visCount-1;

  if (cursorRow < 0)
    cursorRow = 0;

  // First and previous are enabled when scrolled down; next and last when records lie below the
  // bottom row.
  firstButton.setActive (scrollOffset > 0);
  prevButton.setActive (scrollOffset > 0);
  nextButton.setActive (scrollOffset + visCount < totalCount);
  lastButton.setActive (scrollOffset + visCount < totalCount);
  cellPanel.repaint();

  // Each FieldRow saves a snapshot once the newly shown values are in place.
  if (foreignKeys != null)
    for (FieldRow i : (ArrayList<FieldRow>) foreignKeys)
      i.saveSnapshot();
}


private JPanel createNavigationBar()
{ firstButton.setToolTipText ("Primero    Ctrl+Inicio");
  firstButton.addActionListener (this::goFirst);
  prevButton.setToolTipText ("Página Anterior    RePág");
  prevButton.addActionListener (this::goPreviousPage);
  nextButton.setToolTipText ("Página Siguiente    AvPág");
  nextButton.addActionListener (this::goNextPage);
  lastButton.setToolTipText ("Último    Ctrl+Fin");
  lastButton.addActionListener (this::goLast);

  // Its height follows headerHeight, so the buttons below start level with the first data row.
  JLabel header = new HeaderLabel (this, IconRegistry.rowHeaderIcon);

  if (IconRegistry.rowHeaderIcon.getIconWidth() % 2 > 0)
    header.setBorder (new EmptyBorder (0, 0, 0, 1));  // adjust for centered vertical divider

  JToolBar upperToolbar = new JToolBar (SwingConstants.VERTICAL);
  upperToolbar.setFloatable (false);
  upperToolbar.setBackground (null);
  upperToolbar.setBorderPainted (true);
  upperToolbar.setBorder (null);  // disable border from look-and-feel

  upperToolbar.add (firstButton);
  upperToolbar.add (prevButton);

  JPanel upperPanel = new JPanel (new BorderLayout());
  upperPanel.add (header, BorderLayout.NORTH);
  upperPanel.add (upperToolbar, BorderLayout.CENTER);

  JToolBar lowerToolbar = new JToolBar (SwingConstants.VERTICAL);
  lowerToolbar.setFloatable (false);
  lowerToolbar.setBackground (null);
  lowerToolbar.setBorderPainted (true);
  lowerToolbar.setBorder (null);  // disable border from look-and-feel

  lowerToolbar.add (nextButton);
  lowerToolbar.add (lastButton);

  JPanel rightPanel = new JPanel (new BorderLayout());
  rightPanel.add (upperPanel, BorderLayout.NORTH);
  rightPanel.add (lowerToolbar, BorderLayout.SOUTH);

  // Border at top, right and bottom; extra left padding for the cross-platform look-and-feel
  if (SwingStyle.isCrossPlatformLookAndFeel())
    rightPanel.setBorder (new CompoundBorder (new MatteBorder (1, 0, 1, 1, SwingStyle.shadeColor), new EmptyBorder (0, 1, 0, 0)));
  else
    rightPanel.setBorder (new MatteBorder (1, 0, 1, 1, SwingStyle.shadeColor));

  return rightPanel;
}


/**
 * One header per column at grid row 0, weighted like the cells below so header and column widths
 * match.
 */
private void createHeaders()
{ GridBagLayout layout = (GridBagLayout) cellPanel.getLayout();
  GridBagConstraints constraints = new GridBagConstraints();
  constraints.gridx = 0;
  constraints.gridy = 0;
  constraints.gridwidth = constraints.gridheight = 1;
  constraints.weighty = 0.0;  // header row does not stretch vertically
  constraints.anchor = GridBagConstraints.CENTER;
  constraints.fill = GridBagConstraints.BOTH;

  for (int i = 0; i < columns.size(); i++)
  { GridColumn column = (GridColumn) columns.get (i);
    constraints.gridx = i+1;
    constraints.weightx = column.type == 2 ? 1000.0 : 1.0;  // wide column grabs virtually all horizontal space
    JComponent separator;

    // Each newline-separated part of the title becomes a centred line in a one-column GridLayout;
    // an empty title, or one of only newlines, yields 0 tokens.
    StringTokenizer st = new StringTokenizer (column.title, "\n");
    int count = st.countTokens();

    if (count == 0)  // no headings, just an empty label with border
    { separator = new JLabel();
    }
    else  // one label per heading line
    { JPanel panT = new JPanel (new GridLayout (count, 0));
      separator = panT;

      while (st.hasMoreElements())
        panT.add (new JLabel (st.nextToken(), SwingConstants.CENTER));
    }

    // One-pixel border on left and top of each header (right and bottom sides are done by container)
    separator.setBorder (new CompoundBorder (new MatteBorder (1, 1, 0, 0, SwingStyle.shadeColor), new EmptyBorder (1, 1, 1, 1)));
    layout.setConstraints (separator, constraints);
    cellPanel.add (separator);
  }
}


/**
 * Appends one visible row at grid row index+1. row holds the GridCells the grid reads and writes;
 * initializerFactory holds the raw text fields handed to rowInitializer.
 */
private void addRow()
{ int index = visibleRows.size();
  GridBagLayout layout = (GridBagLayout) cellPanel.getLayout();
  GridBagConstraints constraints = new GridBagConstraints();
  constraints.gridx = 0;
  constraints.gridy = index + 1;  // skip header row
  constraints.gridwidth = constraints.gridheight = 1;
  constraints.weighty = 0.0;  // cell rows do not stretch vertically
  constraints.anchor = GridBagConstraints.CENTER;
  constraints.fill = GridBagConstraints.BOTH;
  int cellIndex = 0;
  DataRow row = rowFactory.copy();
  DataRow initializerFactory = rowFactory.copy();
  visibleRows.add (row);

  for (int i = 0; i < columns.size(); i++)
  { GridColumn column = (GridColumn) columns.get (i);
    ValidatedTextField textField;
    // Reset for each column, since case 2 raises it to 1000 to match its header.
    constraints.weightx = 1.0;  // all columns but wide column do not stretch horizontally
    // The type codes must match those given to GridColumn; an unknown type fails with
    // AssertionError.
    switch (column.type)
    { case 0: textField = new TextCell   (this, column.length); break;
      case 1: textField = new NumberCell (this, column.length); break;
      case 2: textField = new WideCell   (this, column.length); textField.setLimitLength (false); constraints.weightx = 1000.0; break;
      case 3: textField = new ButtonCell (this); break;
      case 4: textField = new ActionCell (this); break;
      case 5: textField = new ScaledCell (this, column.length, column.scale); break;
      default: throw new AssertionError();
    }

    textField.setOptional (false);
    textField.setCompact (false);
    // With traversal keys disabled, Tab and Shift+Tab reach the field as key events instead of
    // moving focus.
    textField.setFocusTraversalKeysEnabled (false);
    constraints.gridx = i+1;
    layout.setConstraints (textField, constraints);
    cellPanel.add (textField);
    // cellIndex equals i here, so each GridCell gets its zero-based column and its row index.
    row.writeValueByName (column.name, new GridCell (this, cellIndex++, index, textField));
    initializerFactory.writeValueByName (column.name, textField);
  }

  // Let the caller configure the new row's cells
  if (rowInitializer != null)
    rowInitializer.apply (initializerFactory);
}


/**
 * Type code 0 (TextCell); columns must be added before initialize.
 */
public void addTextColumn (String name, String title, int e)
{ new GridColumn (this, name, title, 0, e, 0);
}


/**
 * Type code 2 (WideCell): unlimited length and a weight that takes nearly all spare width.
 */
public void addLookupColumn (String name, String title, int f)
{ new GridColumn (this, name, title, 2, f, 0);
}


/**
 * Type code 5 (ScaledCell).
 */
public void addScaledColumn (String name, String title, int e, int f)
{ new GridColumn (this, name, title, 5, e, f);
}


public Connection getConnection()
{ return getOwner().getConnection();
}


public ApplicationWindow getOwner()
{ return (ApplicationWindow) ownerRef.get();
}


/**
 * Inside a DataEntryDialog the dialog's navigator is used; otherwise the owner toolbar's.
 */
public FormContext getContext()
{ Component c = SwingStyle.findTopLevelAncestor (this);
  return c instanceof DataEntryDialog ? ((DataEntryDialog) c).getNavigator()
                                      : getOwner().getToolBar().navigator;
}


QueryDialog findSource (String tableName)
{ return getOwner().getSearch (tableName);
}


/**
 * names is split with TextUtil.split; the FieldRow is appended, so the order of calls sets the
 * order describe and trimForeignKeys see.
 */
public void addForeignKey (String names, DataRow destination, String table, String columns)
{ if (foreignKeys == null) foreignKeys = new ArrayList();
  foreignKeys.add (new FieldRow (this, TextUtil.split(names), destination, table, columns));
}


/**
 * One FocusSearchHandler per name; none is kept by the grid.
 */
public void addLinkedFields (String names, DataRow destination, String sourceTableName, boolean verifyValues)
{ for (String name : TextUtil.split(names))
    new FocusSearchHandler (this, name, destination, sourceTableName, verifyValues);
}


/**
 * The FieldRow's table argument is the key currently selected in the source table's search dialog,
 * so findSource must return a dialog for sourceTableName.
 */
public void addLookup (String names, DataRow destination, String sourceTableName, String sourceColumn, boolean verifyValues)
{ addForeignKey     (names, destination, findSource (sourceTableName).getSelectedKey(), sourceColumn);
  addLinkedFields   (names, destination, sourceTableName, verifyValues);
}


/**
 * The destination row maps CODIGO to names and NOMBRE to captions, then the grid's CODIGO field is
 * linked to it.
 */
public void addCodeNameLookup (ValueHolder names, ValueHolder captions, String sourceTableName, String sourceColumn, boolean verifyValues)
{ DataRow fields = new DataRow();
  fields.setColumn ("CODIGO", names);
  fields.setColumn ("NOMBRE", captions);
  addLookup ("CODIGO", fields, sourceTableName, sourceColumn, verifyValues);
}


/**
 * COLUMNS lists column names in order. FKEYS gets one entry per foreign key from the front of the
 * list while rowIndex is 1, stopping at the first other one, each with TABLE, KEY, key COLUMNS and
 * COLSMAP.
 */
public XMap describe()
{ XMap result = new XMap();
  result.put ("COLUMNS", columnNames());
  XArray keyCollection = new XArray();
  result.put ("FKEYS", keyCollection);

  if (foreignKeys == null || foreignKeys.isEmpty())
    return result;

  Map columnIndices = indexColumns();

  for (FieldRow i : (ArrayList<FieldRow>) foreignKeys)
  { if (i.rowIndex != 1)
      break;

    XMap keyDef = new XMap();
    keyDef.put ("TABLE", i.title);
    keyDef.put ("KEY", new XArray (Arrays.asList (i.fieldNames)));
    keyDef.put ("COLUMNS", i.values.keyOf (i.fieldNames));
    keyDef.put ("COLSMAP", buildColumnMap (columnIndices, i.values));
    keyCollection.add (keyDef);
  }
  return result;
}


private XArray columnNames()
{ XArray names = new XArray();

  for (GridColumn i : (ArrayList<GridColumn>) columns)
    names.add (i.name);

  return names;
}


/**
 * Maps each text field of visible row 0, by identity, to its 1-based column number.
 */
private Map indexColumns()
{ Map result = new IdentityHashMap();
  DataRow first = (DataRow) visibleRows.get (0);
  int colCount = first.columnCount();

  for (int i = 1; i <= colCount; ++i)
    result.put (((GridCell) first.getCell (i)).component, i);

  return result;
}


/**
 * Maps destination column name to grid column number; a cell that is not one of row 0's text
 * fields maps to null.
 */
private XMap buildColumnMap (Map columnIndices, DataRow record)
{ XMap result = new XMap();
  int colCount = record.columnCount();

  for (int i = 1; i <= colCount; ++i)
    result.put (record.getColumnName (i), columnIndices.get (record.getCell (i)));

  return result;
}


/**
 * Grows the top-level window if the grid is below its minimum, adds rows while a whole row fits,
 * removes bottom rows (keeping at least four) while they overflow, then redisplays. Example:
 * available 200, header 20, row 21, no title and 4 rows need 105; rows are added at spare 95, 74,
 * 53 and 32, stopping at 11 with 8 rows. Errors, including an unknown column type, go to
 * reportError instead of leaving the resize handler.
 */
public void fitRows()
{ try
  { if (measureRowHeight() <= 0)
      return;  // too early, cells haven't been organized yet

    Insets i = getInsets();
    Dimension size = getSize();
    Dimension minimum = getMinimumSize();
    int dx = minimum.width  > size.width  ? minimum.width  - size.width  : 0;
    int dy = minimum.height > size.height ? minimum.height - size.height : 0;

    if (dx > 0 || dy > 0)  // table is too small to show all desired rows
    { Component window = SwingStyle.findTopLevelAncestor (this);
      Dimension newsize = window.getSize();
      newsize.width += dx;
      newsize.height += dy;
      window.setSize (newsize);
      size.width += dx;
      size.height += dy;
    }  // if (dx > 0 || dy > 0) ...

    int available = size.height - i.top - i.bottom;
    int required = 1 + cellPanel.getY() + headerHeight() + visibleRows.size() * measureRowHeight();

    while (available-required >= measureRowHeight())  // we have room for one more row
    { addRow();
      required += measureRowHeight();
    }

    // Dropping rows may leave foreign keys pointing past the last row, so trimForeignKeys follows
    // each removal.
    for (int row = visibleRows.size()-1; row >= 4 && available < required; row--)  // remove some rows from visibleRows
    { for (int col = 0; col < columns.size(); col++)  // remove cells from cellPanel
        cellPanel.remove (getCell (col, row).getComponent());

      visibleRows.remove (row);
      required -= measureRowHeight();
      trimForeignKeys();
    }

    visibleRowCount = visibleRows.size();
    refresh();
    revalidate();
  }

  catch (AssertionError | Exception e)
  { reportError (e);
  }
}


/**
 * delta is the spare height over the preferred height. Walking up the ancestors, a vertical split
 * pane's divider is moved to shrink this grid's side, but only when that lands on the top side's
 * preferred height; otherwise the walk goes on.
 */
private void onResizeSettled (ActionEvent e)
{ int delta = getSize().height - getPreferredSize().height;

  if (delta == 0)
    return;

  Component parent = this;

  while ((parent = parent.getParent()) != null)
  { if (parent instanceof JSplitPane && ((JSplitPane) parent).getOrientation() == JSplitPane.VERTICAL_SPLIT)
    { JSplitPane split = (JSplitPane) parent;
      Component top    = split.getTopComponent();
      Component bottom = split.getBottomComponent();
      Component mine = SwingUtilities.isDescendingFrom (this, top) ? top : bottom;
      int currentHeight   = mine.getSize().height;
      int preferredHeight = mine.getPreferredSize().height;
      int target = delta;

      // Side already at or below its preferred height: nothing to give back.
      if (currentHeight <= preferredHeight)
        return;

      if ((currentHeight - target) < preferredHeight)  // target difference too large, solve by setting size exactly to preferred size
        target = currentHeight - preferredHeight;

      // Shrinking the top side moves the divider up. Example: top 300 high, preferred 250, divider
      // 300, delta 80: target is cut to 50, becomes −50, and divider 250 equals the preferred
      // height, so it is set.
      if (mine == top) target = -target;
      int dividerLocation = split.getDividerLocation() + target;

      // Only move the divider when it lands on the top component's preferred height
      if (dividerLocation == top.getPreferredSize().height)
      { split.setDividerLocation (dividerLocation);
        break;
      }
    }  // if (parent instanceof JSplitPane)

    // These containers are not resized here, so the rows are refitted to the space instead.
    if (parent instanceof JInternalFrame && ((JInternalFrame) parent).isMaximum() || parent instanceof JFrame || parent instanceof JTabbedPane)  // we are the top-most component
    { fitRows();
      break;
    }

    // Dialog or non-maximized internal frame: shrink it by delta but not below its preferred
    // height, e.g. 500 high, preferred 420, delta 100 gives 420.
    if (parent instanceof JDialog || parent instanceof JInternalFrame)
    { Dimension size = parent.getSize();
      int width = size.width;
      int height = size.height;
      int preferred = parent.getPreferredSize().height;
      int target = delta;

      if (height <= preferred)
        return;

      if (height - target < preferred)
        target = height - preferred;

      // A target of exactly one row height refits rows instead of resizing.
      if (target == measureRowHeight())  // tables use natural cell height to trigger row resizing
        fitRows();
      else
        parent.setSize (width, height - target);

      break;
    }  // if (parent instanceof JDialog || parent instanceof JInternalFrame)
  }  // while ((parent = parent.getParent()) != null)
}


/**
 * Removes foreign keys from the end while their rowIndex exceeds the visible row count, stopping
 * at the first that fits, so only a trailing run goes.
 */
private void trimForeignKeys()
{ if (foreignKeys == null)
    return;

  for (int i = foreignKeys.size()-1; i >= 0; --i)
  { FieldRow fk = (FieldRow) foreignKeys.get (i);

    if (fk.rowIndex <= visibleRows.size())
      break;

    foreignKeys.remove (i);
  }
}


/**
 * Hands the task to the owner window's logTo; its checked exceptions propagate to the caller.
 */
private void submitRefresh (ThrowingRunnable task) throws SQLException, EOFException, FileNotFoundException,
  InterruptedIOException, UnsupportedEncodingException, SocketException
{ getOwner().logTo (task);
}


void reportError (Throwable e)
{ getOwner().logError (e);
}


/**
 * Commits the cursor row without moving on; failures go to reportError instead of propagating.
 */
final void commitCurrentRow()
{ try
  { commitRow (false);
  }
  catch (Exception e)
  { reportError (e);
  }
}


/**
 * Nothing is stored, and no refresh fired, when the first column of the cursor row is blank.
 */
private void commitRow (boolean isNew) throws SQLException, EOFException, FileNotFoundException,
  InterruptedIOException, UnsupportedEncodingException, SocketException
{ if (getCell (0, cursorRow).getObject() == null)
    return;  // don't store row if key is blank

  // An existing record is overwritten; a position past the end appends a template copy filled from
  // the row, e.g. 3 records, offset 0 and cursor 3 append record 3.
  if (scrollOffset + cursorRow < records.size())
    ((DataRow) records.get (scrollOffset + cursorRow)).copyFrom ((DataRow) visibleRows.get (cursorRow));
  else  // append a new record
  { DataRow newRecord = rowFactory.copy();
    newRecord.copyFrom ((DataRow) visibleRows.get (cursorRow));
    records.add (newRecord);
  }

  // isNew advances the cursor to the next row, and updateRows(true) scrolls if that passes the
  // bottom.
  if (isNew) ++cursorRow;
  updateRows (isNew);  // isNew==true forces scrollOffset++ if new record pushes all visible rows up

  if (isNew)
    getCell (0, cursorRow).focus();

  fireRefresh();
}


/**
 * Blanks the cursor row even when it holds no record, removes the record under it if any, then
 * moves the window so no blank rows show below the last record when there are enough records to
 * fill it.
 */
final void deleteRow() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
{ for (int col = 0; col < columns.size(); col++)
    getCell (col, cursorRow).component.setObject (null);

  if (scrollOffset + cursorRow < records.size())
    records.remove (scrollOffset + cursorRow);

  // Example: 10 records, 4 rows, offset 6; deleting record 9 leaves 9 records and offset 5.
  if (visibleRows.size() > records.size())  // set scrollOffset to zero
    scrollOffset = 0;
  else if (scrollOffset + visibleRows.size() > records.size())  // drag visibleRows window closer to records bottom
    scrollOffset = records.size() - visibleRows.size();

  refresh();  // update display
  getCell (0, cursorRow).focus();
  // Fires even when no record was removed.
  fireRefresh();
}


}  // class RecordGrid
