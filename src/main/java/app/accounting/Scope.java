/*
 * Maps names to slot numbers for nested scopes, with one constants table shared by every scope
 * built from the same root. Each scope has two links. lookupSlot searches this scope and its outer
 * chain. findSlot and resolveSlot fall back to the parent when that search fails. A name bound to
 * a slot anywhere along these chains hides a constant with the same name.
 */
package app.accounting;

import java.util.HashMap;
import java.util.Map;

class Scope
{

    private final Map constants;
    private final Map slots = new HashMap();
    private final Scope parent;
    private final Scope outer;

    protected Scope()
    {
        constants = new HashMap();
        parent = null;
        outer = null;
    }

    protected Scope(final Scope parent, final Scope outer)
    {
        // The parent's map is shared, not copied, so a constant defined from any scope is visible
        // to all of them.
        constants = parent.constants;
        this.parent = parent;
        this.outer = outer;
    }

    protected Scope getOuter()
    {
        return outer;
    }

    protected void defineConstant(final String name, final Object value)
    {
        if(constants.containsKey(name))
            throw new RuntimeException("Constant already exists: " + name);

        constants.put(name, value);
    }

    protected boolean isConstant(final String name)
    {
        // Returns true only when no slot with that name exists along the outer or parent chains.
        return constants.containsKey(name) && findSlot(name) == null;
    }

    private Integer findSlot(final String name)
    {
        final Integer slot = lookupSlot(name);
        return slot != null ? slot : (parent != null ? parent.findSlot(name) : null);
    }

    protected Object getConstant(final String name)
    {
        assert constants.containsKey(name);
        return constants.get(name);
    }

    private Integer lookupSlot(final String name)
    {
        final Integer slot = (Integer) slots.get(name);
        return slot != null ? slot : (outer != null ? outer.lookupSlot(name) : null);
    }

    protected int resolveSlot(final Token token)
    {
        Integer slot = lookupSlot(token.text);

        //if not found in outer scopes, maybe it's in the enclosing scope or any up
        if(slot == null && parent != null)
            slot = parent.resolveSlot(token);

        if(slot == null)
        {
            final String position = token.describePosition();
            // A failed lookup reports whether the name is a constant, so the two errors get
            // distinct messages.
            if(constants.containsKey(token.text))
                throw new RuntimeException("Variable is constant" + position);

            throw new RuntimeException("Undefined" + position);
        }
        return slot;
    }

    protected void declareSlot(final Token token, final Integer slot)
    {
        // Only the root scope rejects a name already used by a constant; nested scopes may reuse
        // it.
        if(parent == null && constants.containsKey(token.text))
            throw new RuntimeException("Constant already exists" + token.describePosition());

        // Duplicates are checked along the outer chain only, so a name bound only in a parent
        // scope can be declared again here.
        if(lookupSlot(token.text) != null)
            throw new RuntimeException("Variable already exists" + token.describePosition());

        slots.put(token.text, slot);
    }
}
