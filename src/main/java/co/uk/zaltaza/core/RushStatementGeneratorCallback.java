/*
 * Declares a callback that receives one generated DELETE statement as SQL text.
 */
package co.uk.zaltaza.core;

public interface RushStatementGeneratorCallback {

    /**
     * Provide a delete statement
     *
     * @param sql The sql
     */
    void deleteStatement(String sql);
}
