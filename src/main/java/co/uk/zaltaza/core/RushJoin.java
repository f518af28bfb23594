/*
 * RushCore.joinsOf builds one of these for each non-null join field of an object being deleted,
 * then hands the list to the join generator. The child is held as the object itself, not as its
 * id.
 */
package co.uk.zaltaza.core;

import java.lang.reflect.Field;

/**
 * One stored object held in a field of another: a row of the field's join table.
 */
public class RushJoin {

    private final Class<? extends Rush> parent;
    private final String parentId;
    private final Field field;
    private final Rush child;

    public RushJoin(Class<? extends Rush> parent, String parentId, Field field, Rush child) {
        this.parent = parent;
        this.parentId = parentId;
        this.field = field;
        this.child = child;
    }

    public Class<? extends Rush> getParent() {
        return parent;
    }

    public String getParentId() {
        return parentId;
    }

    public Field getField() {
        return field;
    }

    public Rush getChild() {
        return child;
    }
}
