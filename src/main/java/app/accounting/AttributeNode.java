/*
 * Compiles member access: at run time it reads a public field by reflection, or an array's length,
 * and caches the class and field between runs.
 */
package app.accounting;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

// Lookup array.length or class.attribute

class AttributeNode extends DeferredNode {
    private Class type;
    private Field field;
    final ExpressionContext owner;

    AttributeNode(ExpressionContext owner , Token name) {
        super(owner.interpreter , name, name.text, true);
        this.owner = owner;
    }

    @Override
    protected String describe() {
        return "attr  ";
    }

    // cache class and attribute
    @Override
    protected Node evaluate() {
        Expression lhs = (Expression)owner.interpreter.valueStack.pop();
        push(() -> {
            try {
                Object o = lhs.run();
                Class type = owner.classOf(o);
                // The field is looked up again only when the target's class differs from the last
                // class seen.
                if (this.type != type) resolveField(type);
                return field == null ? (Object)Array.getLength(o) : field.get(o);
            } catch (Exception | AssertionError e) {
                throw wrapError(e);
            }
        });
        return next;
    }

    private void resolveField(Class type) throws NoSuchFieldException {
        this.type = type;
        field = null;
        // A null field stands for array length; any other name, including length on a non-array,
        // needs a public field.
        if (!type.isArray() || !"length".equals(value))
            field = type.getField((String)value);
    }
}
