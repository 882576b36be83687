package app.accounting;

import lib.util.SimpleValueHolder;
import lib.util.ObjectUtil;
import lib.util.ValueHolder;

/** On a change of value, restores the previous value of the linked holder. */
class RollbackField extends SimpleValueHolder {

   ValueHolder original;

   @Override
   public void setObject(Object xvalue) {
      if (!ObjectUtil.equal(xvalue, getObject())) {
         // The old value must be read before super.setValue, because any update from that call
         // would otherwise be lost.
         Object oldValue = original.getObject();
         super.setObject(xvalue);
         original.setValue(oldValue);
      }
   }
}
