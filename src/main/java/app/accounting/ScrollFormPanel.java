/*
 * Base form panel that stacks rows in a single GridBag column inside a vertically scrolling pane.
 * Subclasses call addRow and its helpers in display order, each call advancing one shared
 * constraints object to the next row. Grid sections build captions, labels and value cells through
 * GridFormPanel, and the header and caption fonts are derived once and cached on
 * memoriaPanel.owner. Two listeners keep fieldsPanel as wide as the viewport and scroll to the top
 * on the first show.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

public class ScrollFormPanel extends JPanel
{
  final MemoriaPanel memoriaPanel;
  
  final String title;
  
  /**
   * Set to false by ScrollResetListener after the first componentShown.
   */
  boolean firstShow = true;
  /**
   * Column 0 with horizontal fill and weightx 1, so each row stretches to the panel width; gridy
   * is advanced by addRow.
   */
  private final GridBagConstraints rowConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 
    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
  private final JPanel scrollContent = new JPanel(new BorderLayout());
  final JPanel fieldsPanel = new JPanel(new GridBagLayout());
  
  final HelpScrollPane scrollPane = new HelpScrollPane(scrollContent);
  
  protected ScrollFormPanel(MemoriaPanel memoriaPanel, String title)
  { super(new BorderLayout());
    this.memoriaPanel = memoriaPanel;
    this.title = title;
    
    // Placing fieldsPanel at North keeps rows at their preferred heights instead of stretching
    // them to fill the viewport.
    this.scrollContent.add(this.fieldsPanel, "North");
    
    this.scrollPane.setBorder(null);
    // Content must fit the width, and the bar's width is always reserved.
    this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    JScrollBar scrollBar = this.scrollPane.getVerticalScrollBar();
    scrollBar.setFocusable(false);
    // Moves 30 pixels per unit scroll step.
    scrollBar.setUnitIncrement(30);
    // One listener watches both the scroll pane and fieldsPanel and resets fieldsPanel's width to
    // the viewport width whenever either is resized.
    ViewportResizeListener resizeListener = new ViewportResizeListener(this, memoriaPanel);
    this.scrollPane.addComponentListener(resizeListener);
    this.fieldsPanel.addComponentListener(resizeListener);
    
    addComponentListener(new ScrollResetListener(this, memoriaPanel, scrollBar));
    
    add(this.scrollPane, "Center");
  }
  

  protected void addRow(JComponent component)
  {
    this.fieldsPanel.add(component, this.rowConstraints);
    // The shared constraints are mutated, so rows appear strictly in call order.
    this.rowConstraints.gridy += 1;
  }
  

  protected void addWidgetRow(GridFormPanel grid)
  {
    addSpacer();
    // Wrapping at West keeps the grid at its preferred width instead of stretching it across the
    // row.
    JPanel wrapper = new JPanel(new BorderLayout());
    wrapper.add(grid, "West");
    addRow(wrapper);
    addSpacer();
  }
  

  protected void addSpacer()
  {
    addRow(new JLabel(" "));
  }
  

  protected void addHeader(String text)
  {
    JLabel label = new JLabel(text);
    label.setBorder(new EmptyBorder(12, 4, 6, 4));
    // The first header derives a bold font 10% larger, so a 12pt base becomes 13.2pt, and caches
    // it on the owner for all later headers.
    if (this.memoriaPanel.owner.headerFont == null) {
      Font font = label.getFont();
      this.memoriaPanel.owner.headerFont = font.deriveFont(Font.BOLD, font.getSize2D() * 1.1F);
    }
    label.setFont(this.memoriaPanel.owner.headerFont);
    addRow(label);
  }
  

  protected NoteField addTextArea(String name, String header, String text)
  {
    // The field is created by memoriaPanel before its header and row are added, so the header
    // appears above the text area.
    NoteField noteField = this.memoriaPanel.crearCampoNota(name, header, text);
    addHeader(header);
    addRow(noteField);
    return noteField;
  }
  
  protected GridFormPanel createGrid() {
    GridFormPanel grid = new GridFormPanel();
    grid.applyPanelBorder();
    return grid;
  }
  
  protected void addCaption(GridFormPanel grid, String text, int columns) {
    JLabel label = new JLabel(text, JLabel.CENTER);
    
    if (this.memoriaPanel.owner.captionFont == null) {
      Font font = label.getFont();
      // The caption font is bold at the base size and is cached the same way as the header font.
      this.memoriaPanel.owner.captionFont = font.deriveFont(Font.BOLD, font.getSize2D());
    }
    label.setFont(this.memoriaPanel.owner.captionFont);
    grid.addBordered(label, columns, 2, 2);
  }
  
  protected void addDefaultCaption(GridFormPanel grid, String text)
  {
    addCaption(grid, text, 1);
  }
  

  protected void addAmountSection(GridFormPanel grid, String text)
  {
    // Captions use the value from getStartDays and that value minus one; each is read with a
    // separate call.
    int year = this.memoriaPanel.owner.company.getStartDays();
    int previousYear = this.memoriaPanel.owner.company.getStartDays() - 1;
    
    // Writes three captions, the section text and then the two amount headings, before starting a
    // new grid row.
    addDefaultCaption(grid, text);
    addDefaultCaption(grid, "Importe " + year);
    addDefaultCaption(grid, "Importe " + previousYear);
    grid.newRow();
  }
  
  protected void addFieldSection(GridFormPanel grid, String text, DecimalField field)
  {
    addLabelCell(grid, text);
    addComponent(grid, field);
    grid.newRow();
  }
  
  protected void addRangeSection(GridFormPanel grid, String text, DecimalField firstField, DecimalField secondField)
  {
    addLabelCell(grid, text);
    addComponent(grid, firstField);
    addComponent(grid, secondField);
    grid.newRow();
  }
  
  protected void addLabelCell(GridFormPanel grid, String text)
  {
    grid.addBorderedSpanned(new JLabel(text, JLabel.RIGHT), 2, 2);
  }
  
  protected void addComponentCell(GridFormPanel grid, JComponent component, int columns)
  {
    grid.addBordered(component, columns, 2, 2);
  }
  
  protected void addComponent(GridFormPanel grid, JComponent component)
  {
    addComponentCell(grid, component, 1);
  }
  

  protected void addSpacerRow(GridFormPanel grid, int columns)
  {
    // Starts a row, fills it with a blank bordered label across the given columns, then starts
    // another, so the spacer occupies a row of its own.
    grid.newRow();
    grid.addBorderedLabel(" ", columns, 0, 2);
    grid.newRow();
  }
  

  @Override
  public Dimension getPreferredSize()
  {
    // Width is the fields' minimum width plus the always-shown scroll bar; height is fixed at 500,
    // so the scroll pane decides how much of the form shows.
    Dimension size = this.fieldsPanel.getMinimumSize();
    size.width += this.scrollPane.getVerticalScrollBar().getWidth();
    size.height = 500;
    return size;
  }
}
