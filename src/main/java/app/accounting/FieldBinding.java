package app.accounting;

import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;

import lib.util.ObjectUtil;

/**
 * <p> Binds a field to a query cursor and to the form's action listeners
 * while the field has the focus. </p>
 *
 */
public class FieldBinding {  
  final WeakReference owner;
  private int depth;
  
  public FieldBinding(RecordHandler r,
    String field, FormContext functor,
    boolean extraOne, boolean extraTwo, boolean extraThree,
    QueryCursor h, String q, DataRow b, int pos, String dep, String t, String tip) {
    // The owner is a weak reference, so it may no longer be available when a listener fires.
    owner = new WeakReference(r);
    fieldName = field;
    listeners = functor;
    handler = h;
    value = q;
    values = b;
    position = pos;
    dependencies = dep;
    hint = t;
    tooltip = tip;

    // A missing or empty dependency list is rejected, naming the field in the exception.
    if (dependencies == null || dependencies.length() == 0) {
      throw new IllegalArgumentException(field);
    }

    component = (JComponent) b.getCellByName(field);

    component.addFocusListener(new FocusBinding(this));
    // Every listener follows the same pattern: enter, then the action, then exit in finally.
    // Because of finally, depth is decremented even when enter reports re-entry, which keeps the
    // counter balanced.
    primaryListener = e -> {
      try {
        if (enter()) {
          return;
        }
        applyChange();
      }
      catch (AssertionError | Exception err) {
        ((RecordHandler) owner.get()).handleError(err);
      }
      finally {
        exit();
      }
    };
    refreshListener = e -> {
      try {
        if (enter()) {
          return;
        }
        applyWhenMatched();
      }
      catch (AssertionError | Exception err) {
        ((RecordHandler) owner.get()).handleError(err);
      }
      finally {
        exit();
      }
    };
    validateListener = e -> {
      try {
        if (enter()) {
          return;
        }
        applyWhenNotMatched();
      }
      catch (AssertionError | Exception err) {
        ((RecordHandler) owner.get()).handleError(err);
      }
      finally {
        exit();
      }
    };
    resetListener = e -> {
      try {
        if (enter()) {
          return;
        }
        applyReset();
      }
      catch (AssertionError | Exception err) {
        ((RecordHandler) owner.get()).handleError(err);
      }
      finally {
        exit();
      }
    };

    // Disabled extra listeners stay null, and null is what gets added to the context lists on
    // focus.
    if (extraOne) {
      extraListenerOne = e -> {
        try {
          if (enter()) {
            return;
          }
          onFirst();
        }
        catch (AssertionError | Exception err) {
          ((RecordHandler) owner.get()).handleError(err);
        }
        finally {
          exit();
        }
      };
    }
    
    if (extraTwo) {
      extraListenerTwo = e -> {
        try {
          if (enter()) {
            return;
          }
          onSecond();
        }
        catch (AssertionError | Exception err) {
          ((RecordHandler) owner.get()).handleError(err);
        }
        finally {
          exit();
        }
      };
    }
    
    if (extraThree) {
      extraListenerThree = e -> {
        try {
          if (enter()) {
            return;
          }
          onThird();
        }
        catch (AssertionError | Exception err) {
          ((RecordHandler) owner.get()).handleError(err);
        }
        finally {
          exit();
        }
      };
    }
  }
  
  /**
   * <p> Enable detection of re-entrant events. Returns true to leave (and exit) immediately. </p>
   * 
   * @return true if event should be escaped 
   */
  final synchronized boolean enter() {
    // Any depth above 1 means this event arrived while another one was still being handled.
    ++depth;
    return depth > 1;
  }
  
  final synchronized void exit() {
    --depth;
  }
  
 
  /** 
   * <p> Listener that runs {@link #applyChange()}. </p>
   */
  ActionListener primaryListener;

  /** 
   * <p> Listener that runs {@link #applyWhenMatched()}. </p>
   */
  ActionListener refreshListener;
  
  /** 
   * <p> Listener that runs {@link #applyWhenNotMatched()}. </p>
   */
  ActionListener validateListener;
  
  /** 
   * <p> Listener that runs {@link #applyReset()}. </p>
   */
  ActionListener resetListener;
  
  /** 
   * <p> Listener that runs {@link #onFirst()}, if enabled. </p>
   */
  ActionListener extraListenerOne;  
  
  /** 
   * <p> Listener that runs {@link #onSecond()}, if enabled. </p>
   */
  ActionListener extraListenerTwo;  
  
  /** 
   * <p> Listener that runs {@link #onThird()}, if enabled. </p>
   */
  ActionListener extraListenerThree;  
  
  /**
   * <p> Field component. </p>
   */
  JComponent component;
  
  /**
   * <p> Field name. </p>
   */
  String fieldName;
  
  /**
   * <p> Value passed to the query cursor. </p>
   */
  String value;
  
  /**
   * <p> Position passed to the query cursor. </p>
   */
  int position;
  
  /** 
   * <p> Comma separated dependency field names. </p>
   */
  String dependencies;
  
  /** 
   * <p> Hint text. </p>
   */
  String hint;
  
  /** 
   * <p> Tooltip text. </p>
   */
  String tooltip;
    
  /**
   * <p> Parameter values for the query. </p>
   */
  ArrayList parameters;
  
  /** 
   * <p> Row based query handler. </p>
   */
  QueryCursor handler;
  
  /** 
   * <p> Current data row. </p>
   */
  DataRow values;
  
  /** 
   * <p> Field value when the field gained the focus or was last refreshed. </p>
   */  
  Object currentValue;

  /** 
   * <p> Context event listeners to which the adapter has attached. </p>
   */  
  FormContext listeners;

  /**
   * <p> Moves the cursor to the first row and refreshes the value when the cursor has a row. </p>
   * 
   * @throws RequiredFieldException
   * @throws EOFException
   * @throws FileNotFoundException
   * @throws InterruptedIOException
   * @throws UnsupportedEncodingException
   * @throws SocketException 
   */
  public void applyChange() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    ((RecordHandler) owner.get()).executeQuery(() -> {
      // The cursor is moved to the first row, then previous; the value is refreshed only if
      // previous succeeds.
      handler.first();

      if (handler.previous()) {
        refreshValue();
      }
    });
  }
  
  /**
   * <p> Seeks forward from the current row and refreshes the value when found. </p>
   * 
   * @throws RequiredFieldException
   * @throws EOFException
   * @throws FileNotFoundException
   * @throws InterruptedIOException
   * @throws UnsupportedEncodingException
   * @throws SocketException 
   */
  public void applyWhenMatched() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    ((RecordHandler) owner.get()).executeQuery(() -> {
      // The flag records whether the field still holds the value it had on focus or at the last
      // refresh, and is passed to the seek.
      boolean return_matched = ObjectUtil.equal(values.getValueByName(fieldName), currentValue);

      if (handler.seekAfter(values, return_matched)) {
        refreshValue();
      }
    });
  }
  
  /**
   * <p> Seeks backward from the current row and refreshes the value when found. </p>
   * 
   * @throws RequiredFieldException
   * @throws EOFException
   * @throws FileNotFoundException
   * @throws InterruptedIOException
   * @throws UnsupportedEncodingException
   * @throws SocketException 
   */
  public void applyWhenNotMatched() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    ((RecordHandler) owner.get()).executeQuery(() -> {
      boolean return_matched = ObjectUtil.equal(values.getValueByName(fieldName), currentValue);

      if (handler.seekBefore(values, return_matched)) {
        refreshValue();
      }
    });
  }

  /**
   * <p> Moves the cursor to the last row and refreshes the value when the cursor has a row. </p>
   * 
   * @throws RequiredFieldException
   * @throws EOFException
   * @throws FileNotFoundException
   * @throws InterruptedIOException
   * @throws UnsupportedEncodingException
   * @throws SocketException 
   */
  public void applyReset() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    ((RecordHandler) owner.get()).executeQuery(() -> {
      // The mirror of applyChange: the cursor moves to the last row, then next, and the value is
      // refreshed only if next succeeds.
      handler.last();

      if (handler.next()) {
        refreshValue();
      }
    });
  }
  
  /**
   * <p> Action of the first extra listener; does nothing by default. </p>
   * 
   * @throws EOFException
   * @throws FileNotFoundException
   * @throws InterruptedIOException
   * @throws UnsupportedEncodingException
   * @throws SocketException
   * @throws SQLException 
   */
  public void onFirst()  throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {    
  }

  /**
   * <p> Action of the second extra listener; does nothing by default. </p>
   * 
   * @throws EOFException
   * @throws FileNotFoundException
   * @throws InterruptedIOException
   * @throws UnsupportedEncodingException
   * @throws SocketException
   * @throws SQLException 
   */
  public void onSecond() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {    
  }

  /**
   * <p> Action of the third extra listener; does nothing by default. </p>
   */
  public void onThird() {    
  }

  /**
   * <p> Stores the cursor position into the data row and keeps the current field value. </p>
   * 
   * @throws RequiredFieldException
   * @throws EOFException
   * @throws FileNotFoundException
   * @throws InterruptedIOException
   * @throws UnsupportedEncodingException
   * @throws SocketException 
   */
  public void refreshValue()  throws RequiredFieldException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {    
    handler.savePosition(values);
    // Stores the position before capturing the value, which becomes the baseline for the next
    // match check.
    currentValue = values.getValueByName(fieldName);
  }

  /**
   * <p> Reset the highlight mark. <p>
   */
  protected void resetHighlight() {
    if (component instanceof ValidatedTextField) {
      ((ValidatedTextField) component).validate(false);
    }
  }
  
  /**
   * <p> Retrieve the value passed to the query cursor. </p>
   *
   * @return value
   */
  public String getValue() {
    return value;
  }

  /**
   * <p> Set the value passed to the query cursor. </p>
   *
   * @param b value
   */
  public void setValue(String b) {
    value = b;
  }

  /**
   * <p> Retrieve the name of the field associated with this listener. </p>
   *
   * @return the field name
   */
  public String getFieldName() {
    return fieldName;
  }
  
  /**
   * <p> Get the data row.  </p>
   * 
   * @return data row
   */
  public DataRow getValues() {
    return values;
  }
  
  /** 
   * <p> Uses the given row as data row, adding the dependency columns it lacks
   * from the current data row. </p>
   * 
   * @param b other row
   */
  public void mergeValues(DataRow b) {
    DataRow result = b;
    // Each entry may be followed by a space and more text; only the first word is used as the
    // column name.
    StringTokenizer st = new StringTokenizer(dependencies, ",");
    
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      int index = token.indexOf(' ');
      
      if (index > 0) {
        token = token.substring(0, index);
      }
      
      // A column index of 0 means the row lacks that column.
      if (b.columnIndex(token) == 0) {
        // The given row is copied once, on the first missing column, and the copy is never written
        // into b itself. Column indexes run from 1 through columnCount.
        if (result == b) {
          result = new DataRow();
          
          for (int i = 1; i <= b.columnCount(); i++) {
            result.setColumn(b.getColumnName(i), b.getCell(i));
          }
        }
        
        // A missing column takes its cell from the previous data row.
        result.setColumn(token, values.getCellByName(token));
      }
    }
    
    values = result;
  }
  
  /** 
   * <p> Set the hint text. </p>
   * 
   * @param a text
   */
  public void setHint(String a) {
    hint = a;
  }
  
  /** 
   * <p> Set the tooltip text. </p>
   * 
   * @param a tooltip
   */
  public void setTooltip(String a) {
    tooltip = a;
  }
  
  /**
   * <p> Retrieve the tooltip text. </p>
   * 
   * @return text
   */
  public String getTooltip() {
    return tooltip;
  }
  
  /**
   * <p> Set the parameters array. </p>
   * 
   * @param b values
   */
  public void setParameters(ArrayList b) {
    parameters = b;
  }
}
