/*
 * Gives Rush an id and passes save and delete to the shared RushCore instance. RushCore.save sets
 * the private id through the field named id.
 */
package co.uk.zaltaza.core;

/**
 * Base class of the stored entries. The store needs a constructor without arguments to load them.
 */
public abstract class RushObject implements Rush {

    private String id;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void save() {
        RushCore.getInstance().save(this);
    }

    @Override
    public void delete() {
        RushCore.getInstance().delete(this);
    }
}
