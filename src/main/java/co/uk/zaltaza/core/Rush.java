/*
 * RushCore keys rows and join rows by the id, and fills it with a random UUID when it is still
 * null on save.
 */
package co.uk.zaltaza.core;

/**
 * An object kept in the store. Its id is given on the first save.
 */
public interface Rush {

    String getId();

    void save();

    void delete();
}
