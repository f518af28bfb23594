/*
 * Turns each join record into a DELETE on its join table and passes each statement to the
 * callback's runSql in list order. The table name is built from the parent and child classes'
 * cached table names plus the join field.
 */
package co.uk.zaltaza.core.implementation;

import co.uk.zaltaza.core.AnnotationCache;
import co.uk.zaltaza.core.Rush;
import co.uk.zaltaza.core.RushJoin;
import co.uk.zaltaza.core.RushJoinStatementGenerator;

import java.util.List;
import java.util.Map;

public class ReflectionJoinStatementGenerator implements RushJoinStatementGenerator {

    @Override
    public void deleteJoins(List<RushJoin> rushJoins, Callback callback,  Map<Class<? extends Rush>, AnnotationCache> annotationCache) {
        for(RushJoin join : rushJoins){

            // Both the parent class and the child's runtime class need an entry in the annotation
            // cache for these lookups.
            String tableName = ReflectionUtils.joinTableNameForClass(annotationCache.get(join.getParent()).getTableName(), annotationCache.get(join.getChild().getClass()).getTableName(), join.getField());

            String sql = String.format("DELETE FROM %s WHERE parent='%s' AND child='%s';", tableName, join.getParentId(), join.getChild().getId());

            callback.runSql(sql);

        }


    }
}
