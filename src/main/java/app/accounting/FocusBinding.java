/*
 * Ties a FieldBinding's listeners to keyboard focus. On focus gain it snapshots the field value,
 * adds the binding's listeners to the FormContext lists and configures the query cursor. On focus
 * loss it removes those listeners and closes the cursor. Cursor calls go through the binding's
 * enter/exit counter so re-entrant calls are skipped, and errors go to the owning RecordHandler.
 */
package app.accounting;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import lib.util.ValueHolder;
import lib.util.XArray;

/**
 * 
 * Attaches the field's action listeners while the field has the focus.
 * 
 */
class FocusBinding implements FocusListener {
  final FieldBinding binding;
    
  FocusBinding(FieldBinding r) {
    binding = r;      
  }

  /**
   * Attaches the field's action listeners and sets up the query cursor.
   * 
   * @param e focus event
   */
  @Override
  public void focusGained(FocusEvent e) {
    // When the top-level window is not visible, nothing is snapshotted, registered or configured.
    if (!SwingStyle.isTopLevelVisible(binding.component)) {
      return;
    }
        
    // This snapshot is what applyWhenMatched and applyWhenNotMatched compare the row's current
    // field value against.
    binding.currentValue = binding.values.getValueByName(binding.fieldName);

    binding.listeners.primary.add(binding.primaryListener);
    binding.listeners.refresh.add(binding.refreshListener);
    binding.listeners.validate.add(binding.validateListener);
    binding.listeners.reset.add(binding.resetListener);
    binding.listeners.extraOne.add(binding.extraListenerOne);

    // The second and third extra lists may be null, so they are checked, while the first is used
    // unconditionally.
    if (binding.listeners.extraTwo != null) {
      binding.listeners.extraTwo.add(binding.extraListenerTwo);
    }

    if (binding.listeners.extraThree != null) {
      binding.listeners.extraThree.add(binding.extraListenerThree);
    }

    if (binding.handler != null) {
      try {
        // enter raises the depth counter and reports true above one, so this returns early, and
        // the finally block still calls exit to rebalance it.
        if (binding.enter()) {
          return;
        }

        binding.handler.setQuery(binding.value, binding.values, binding.position, binding.dependencies, binding.hint, binding.tooltip, collectValues(), null, null);
      }
      catch (AssertionError | Exception w) {
        ((RecordHandler) binding.owner.get()).handleError(w);
      }
      finally {
        binding.exit();
      }
    }
  }

  /**
   * Gives null when no parameters were set, otherwise each holder's current value in list order,
   * read at focus time.
   */
  @SuppressWarnings("unchecked")
  private XArray collectValues() {
    XArray result = null;

    if (binding.parameters != null) {
      result = new XArray(binding.parameters.size());
      for (ValueHolder i : (ArrayList<ValueHolder>) binding.parameters) {
        result.add(i.getObject());
      }
    }

    return result;
  }
  
  /**
   * Detaches the field's action listeners and closes the query cursor.
   * 
   * @param e focus event
   */
  @Override
  public void focusLost(FocusEvent e) {       
    binding.listeners.primary.remove(binding.primaryListener);
    binding.listeners.refresh.remove(binding.refreshListener);
    binding.listeners.validate.remove(binding.validateListener);
    binding.listeners.reset.remove(binding.resetListener);
    binding.listeners.extraOne.remove(binding.extraListenerOne);

    if (binding.listeners.extraTwo != null) {
      binding.listeners.extraTwo.remove(binding.extraListenerTwo);
    }

    if (binding.listeners.extraThree != null) {
      binding.listeners.extraThree.remove(binding.extraListenerThree);
    }

    if (binding.handler != null) {
      try {
        if (binding.enter()) {
          return;
        }
        
        binding.handler.close();
      }
      catch (AssertionError | Exception w) {
        ((RecordHandler) binding.owner.get()).handleError(w);
      }
      finally {
        binding.exit();
      }            
    }
  }    
}
