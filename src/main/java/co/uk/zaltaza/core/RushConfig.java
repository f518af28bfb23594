package co.uk.zaltaza.core;

/**
 * The store's options.
 */
public interface RushConfig {

    /**
     * @return the name of the database file
     */
    String dbName();

    /**
     * @return true when the SQL the store runs is to be logged
     */
    boolean log();
}
