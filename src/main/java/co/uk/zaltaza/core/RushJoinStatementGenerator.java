/*
 * RushCore.delete calls deleteJoins once per delete. Each statement passed to the callback runs
 * with no bound arguments, so its values must be written into the SQL.
 */
package co.uk.zaltaza.core;

import java.util.List;
import java.util.Map;

/**
 * Generates the statements that remove the join rows of deleted Rushes
 */
public interface RushJoinStatementGenerator {

    void deleteJoins(List<RushJoin> rushJoins, Callback callback, Map<Class<? extends Rush>, AnnotationCache> annotationCache);

    interface Callback {

        void runSql(String sql);
    }
}
