/*
 * Swing panel wrapping a word-wrapping text area for one note, exposed as a value holder whose
 * value is the text, or null when the text is empty. It keeps the text it was built with so
 * resetText can restore it, and forwards focus listeners and focus queries to the inner text area.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class NoteField extends JPanel implements lib.util.ValueHolder
{
  private final String label;
  private final String initialText;
  private final JTextArea textArea = new JTextArea();
  final MemoriaPanel memoriaPanel;
  
  protected NoteField(MemoriaPanel memoriaPanel, String label) {
    this(memoriaPanel, label, null);
  }
  
  protected NoteField(MemoriaPanel memoriaPanel, String label, String initialText)
  { super(new BorderLayout());
    this.memoriaPanel = memoriaPanel;
    setBorder(SwingStyle.panelBorder);
    setTabSize(4);
    this.label = label;
    this.initialText = initialText;
    this.textArea.setLineWrap(true);
    this.textArea.setWrapStyleWord(true);
    this.textArea.setBorder(SwingStyle.innerBorder);
    this.textArea.setText(this.initialText);
    add(this.textArea, "Center");
  }
  
  /**
   * Tab width is a PlainDocument property; other document types are left unchanged.
   */
  private void setTabSize(int tabSize) {
    Document document = this.textArea.getDocument();
    if ((document instanceof PlainDocument)) {
      document.putProperty("tabSize", Integer.valueOf(tabSize));
    }
  }
  

  public String getText()
  {
    String text = this.textArea.getText();
    // Empty text maps to null, so an untouched field reads as no value.
    return text.length() == 0 ? null : text;
  }
  
  @Override
  public void setObject(Object value)
  {
    // Null clears the area; any other value must be a String, or the cast throws.
    this.textArea.setText(value == null ? "" : (String)value);
  }
  

  @Override
  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    // Width follows the parent so wrapped text reflows to the container; this needs a parent,
    // since getParent() would otherwise be null.
    size.width = getParent().getWidth();
    return size;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  @Override
  public void addFocusListener(FocusListener listener) {
    // Listeners go to the text area because it, not the panel, receives focus.
    this.textArea.addFocusListener(listener);
  }
  
  @Override
  public boolean isFocusOwner() {
    return this.textArea.isFocusOwner();
  }
  
  public void resetText() {
    this.textArea.setText(this.initialText);
  }
  

  @Override
  public Object getObject()
  {
    return getText();
  }
}
