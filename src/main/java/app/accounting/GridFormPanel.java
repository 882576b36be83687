package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Formulario en rejilla: cada fila empieza con una etiqueta en la columna 0 seguida de sus campos.
 * Los métodos con etiqueta de fila empiezan fila nueva si la actual tiene celdas; los que terminan
 * en "Row" la cierran; los demás añaden celdas a la fila actual.
 */
public class GridFormPanel extends JPanel {

  /** Alineación a la derecha de una etiqueta (los demás valores alinean a la izquierda). */
  public static final int alignRight = SwingConstants.RIGHT;
  public static final FormPosition southWest = FormPosition.SOUTH_WEST;

  /**
   * gc is shared by every add, and any field a method does not set keeps the last caller's value.
   * For example, setIcon inherits insets and fill, and addBordered inherits anchor. GridBagLayout
   * copies the constraints on add, so later changes do not move placed cells.
   */
  private final GridBagConstraints gc = new GridBagConstraints();
  private int row, col;
  private Icon icon;

  public GridFormPanel() {
    this(FormPosition.NORTH_WEST);
  }

  public GridFormPanel(FormPosition position) {
    super(new GridBagLayout());
    // A stretching filler at row and column 100 pushes the cells towards the given corner.
    if (position != FormPosition.CENTER) {
      GridBagConstraints f = new GridBagConstraints();
      f.gridx = 100;
      // SOUTH_WEST puts the filler at row 0, above the cells, which then start at row 1. Otherwise
      // it sits at row 100, below them. Cells from row or column 100 on fall at or past the
      // filler.
      f.gridy = position == FormPosition.SOUTH_WEST ? 0 : 100;
      f.weightx = f.weighty = 1;
      add(new JPanel(new BorderLayout()) {{ setOpaque(false); }}, f);
      if (position == FormPosition.SOUTH_WEST) {
        row = 1;
      }
    }
  }

  // ---- primitives ----

  private void cell(Component c, int span, int align, int left, int right) {
    gc.gridx = col;
    gc.gridy = row;
    gc.gridwidth = span;
    // Any align other than alignRight or CENTER anchors WEST.
    gc.anchor = align == alignRight ? GridBagConstraints.EAST
        : align == SwingConstants.CENTER ? GridBagConstraints.CENTER : GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.NONE;
    gc.insets = new Insets(1, left, 1, right);
    add(c, gc);
    // The next cell starts after all the columns this one spans.
    col += span;
  }

  private void cell(Component c, int span) {
    cell(c, span, SwingConstants.LEFT, 0, 2);
  }

  private static JLabel label(String text) {
    // A null text gives an empty label.
    return new JLabel(text == null ? "" : text);
  }

  private void startRow() {
    // A new row opens only if the current one has cells, so a row closed just before does not
    // leave a blank row.
    if (col > 0) {
      newRow();
    }
  }

  public void newRow() {
    row++;
    col = 0;
  }

  public void nextRow() {
    newRow();
  }

  public void startGrid() {
    // For SOUTH_WEST this undoes the start at row 1, so cells share row 0 with the filler.
    row = col = 0;
  }

  public void skipCell() {
    // col becomes nonzero, so the next label-led method starts a new row.
    col++;
  }

  // ---- cells in the current row ----

  public void addCell(JComponent c) {
    cell(c, 1);
  }

  public void addCell(JComponent c, int left, int right) {
    cell(c, 1, SwingConstants.LEFT, left, right);
  }

  public void addComponent(JComponent c) {
    cell(c, 1);
  }

  public void addCellField(JComponent c) {
    cell(c, 1);
  }

  public void addInline(JComponent c) {
    cell(c, 1);
  }

  public void appendField(JComponent c) {
    cell(c, 1);
  }

  public void addSpanned(JComponent c, int span) {
    cell(c, span);
  }

  public void addSpanningField(JComponent c, int span) {
    cell(c, span);
  }

  public void addEmptyCell() {
    // A single space gives the label a text height, which an empty label lacks.
    cell(label(" "), 1);
  }

  public void addSpacer() {
    addEmptyCell();
  }

  public void addEmptySpanned(int span) {
    cell(label(" "), span);
  }

  public void addLabel(String text) {
    cell(label(text), 1);
  }

  public void addText(String text) {
    addLabel(text);
  }

  public void addLabelCell(String text) {
    addLabel(text);
  }

  public void addLabelCell(JLabel label) {
    cell(label, 1);
  }

  public void addCellLabel(String text) {
    addLabel(text);
  }

  public void addLabel(String text, int gap, int align) {
    cell(label(text), 1, align, gap, 2);
  }

  public void addAlignedLabel(String text, int gap, int align) {
    addLabel(text, gap, align);
  }

  public void addAlignedField(JComponent c, int gap, int align) {
    cell(c, 1, align, gap, 2);
  }

  public void addLabelWithAlign(String text, int align) {
    cell(label(text), 1, align, 0, 2);
  }

  public void addLabelAligned(String text, int span, int align) {
    cell(label(text), span, align, 0, 2);
  }

  public void addLabelSpanned(String text, int span) {
    cell(label(text), span);
  }

  public void addSpanningLabel(String text, int span) {
    cell(label(text), span);
  }

  public void addSpanLabel(String text, int span, int gap, int align) {
    JLabel l = label(text);
    l.setHorizontalAlignment(SwingConstants.CENTER);
    cell(l, span, SwingConstants.CENTER, gap, 2);
  }

  public void addSpannedLabel(String text, int span, int gap, int align) {
    addSpanLabel(text, span, gap, align);
  }

  public void addIcon(Icon icon) {
    cell(new JLabel(icon), 1);
  }

  /** Adds a label and a component to the current row. */
  public void addLabeledComponent(String text, JComponent c) {
    addLabel(text);
    cell(c, 1);
  }

  public void addLabeledField(String text, JComponent c) {
    addLabeledComponent(text, c);
  }

  public void addInlineLabeledField(String text, JComponent c) {
    addLabeledComponent(text, c);
  }

  public void addInlineField(String text, JComponent c) {
    addLabeledComponent(text, c);
  }

  public void addCompactField(String text, JComponent c) {
    addLabeledComponent(text, c);
  }

  // ---- rows led by a label ----

  public void addField(String text, JComponent c) {
    startRow();
    addLabeledComponent(text, c);
  }

  public void addField(String text, JComponent c, JComponent extra) {
    addField(text, c);
    // extra follows c in the same row, and the row stays open.
    cell(extra, 1);
  }

  public void addFieldWithExtra(String text, JComponent c, JComponent extra) {
    addField(text, c, extra);
  }

  public void addFieldWithName(String text, JComponent c, JComponent extra) {
    addField(text, c, extra);
  }

  public void addLabeledPair(String text, JComponent c, JComponent extra) {
    addField(text, c, extra);
  }

  public void addFields(String text, JComponent c, JComponent extra) {
    addField(text, c, extra);
  }

  public void addLookupFields(String text, JComponent c, JComponent extra) {
    addField(text, c, extra);
  }

  public void addFieldWithExtraSpanned(String text, JComponent c, JComponent extra, int span) {
    addField(text, c);
    cell(extra, span);
  }

  public void addFieldSpanned(String text, JComponent c, int span) {
    startRow();
    addLabel(text);
    // The label takes one column and c takes span columns.
    cell(c, span);
  }

  public void addFieldWithText(String text, JComponent c, String after) {
    addField(text, c);
    addLabel(after);
  }

  public void addFieldWithSuffix(String text, JComponent c, String after) {
    addFieldWithText(text, c, after);
  }

  public void addFieldWithIcon(String text, JComponent c, Icon icon) {
    addField(text, c);
    addIcon(icon);
  }

  /** Starts a row with a label and a component; what follows goes on in the same row. */
  public void addFieldRow(String text, JComponent c) {
    addField(text, c);
  }

  public void addRow(String text, JComponent c) {
    addFieldRow(text, c);
  }

  public void addRowWithExtra(String text, JComponent c, JComponent extra) {
    addField(text, c, extra);
  }

  public void addRowWithDetail(String text, JComponent c, JComponent extra) {
    addRowWithExtra(text, c, extra);
  }

  public void addLookupRow(String text, JComponent c, JComponent extra) {
    addRowWithExtra(text, c, extra);
  }

  public void addCodeRow(String text, JComponent c, JComponent extra) {
    addRowWithExtra(text, c, extra);
  }

  public void addRowWithText(String text, JComponent c, String after) {
    addFieldWithText(text, c, after);
  }

  public void addComponentRow(JComponent c) {
    // Unlike addField, this does not open a row first; it fills the current one and closes it.
    cell(c, 1);
    newRow();
  }

  public void addLabelRow(String text) {
    addLabel(text);
    newRow();
  }

  /** A row of the given height in pixels. */
  public void addVerticalSpace(int height) {
    startRow();
    // Cell insets add 1 px above and below, so addVerticalSpace(8) yields a 10 px row.
    cell(Box.createVerticalStrut(height), 1);
    newRow();
  }

  public void addVerticalGap(int height) {
    addVerticalSpace(height);
  }

  public void addGap(int height) {
    addVerticalSpace(height);
  }

  /** A last row that takes the remaining height. */
  public void addFiller(int weight) {
    startRow();
    gc.weighty = weight;
    cell(new JLabel(), 1);
    // Reset at once, since gc is shared and later rows must not stretch.
    gc.weighty = 0;
    newRow();
  }

  // ---- bordered cells (tables of the annual report) ----

  public void addBordered(JComponent c, int span, int top, int bottom) {
    // Only right and bottom lines are drawn. applyPanelBorder supplies the top and left edges, so
    // neighbouring cells share one-pixel lines.
    c.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 1, Color.lightGray), new EmptyBorder(top, 2, bottom, 2)));
    // Cells stretch so their lines meet. The next cell call resets fill to NONE.
    gc.fill = GridBagConstraints.BOTH;
    gc.gridx = col;
    gc.gridy = row;
    gc.gridwidth = span;
    gc.insets = new Insets(0, 0, 0, 0);
    add(c, gc);
    col += span;
  }

  public void addBorderedSpanned(JComponent c, int top, int bottom) {
    addBordered(c, 1, top, bottom);
  }

  public void addBorderedLabel(String text, int span, int top, int bottom) {
    addBordered(label(text), span, top, bottom);
  }

  public void applyPanelBorder() {
    setBorder(new MatteBorder(1, 1, 0, 0, Color.lightGray));
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    // Column 99 puts the icon right of the ordinary cells and left of the filler at column 100.
    // row and col are not moved.
    gc.gridx = 99;
    gc.gridy = 0;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.NORTHEAST;
    add(new JLabel(icon), gc);
  }

  public Icon getIcon() {
    return icon;
  }
}
