/*
 * RushCore calls logSql with each statement before it runs and logError with the text of each
 * failure.
 */
package co.uk.zaltaza.core;

/**
 * Receives the SQL the store runs and the errors it meets.
 */
public interface Logger {

    void logSql(String sql);

    void logError(String error);
}
