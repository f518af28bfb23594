/*
 * Groups the objects by concrete class, keeping the order in which classes first appear, and
 * issues one DELETE per class. Every object of a class is reported through removeRush before that
 * class's statement is handed over, which lets the caller collect the ids to bind.
 */
package co.uk.zaltaza.core.implementation;

import co.uk.zaltaza.core.AnnotationCache;
import co.uk.zaltaza.core.Rush;
import co.uk.zaltaza.core.RushDeleteStatementGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One DELETE a class, with a ? for each removed Rush; the caller binds their ids in the order they
 * were removed.
 */
public class SqlDeleteStatementGenerator implements RushDeleteStatementGenerator {

    @Override
    public void generateDelete(List<? extends Rush> rushes, Map<Class<? extends Rush>, AnnotationCache> annotationCache, Callback callback) {
        Map<Class<? extends Rush>, List<Rush>> byClass = new LinkedHashMap<>();
        for (Rush rush : rushes) {
            if (!byClass.containsKey(rush.getClass())) {
                byClass.put(rush.getClass(), new ArrayList<Rush>());
            }
            byClass.get(rush.getClass()).add(rush);
        }
        for (Map.Entry<Class<? extends Rush>, List<Rush>> entry : byClass.entrySet()) {
            StringBuilder marks = new StringBuilder();
            for (Rush rush : entry.getValue()) {
                callback.removeRush(rush);
                // Given Week w1, SleepTime s and Week w2 in that order, this reports w1 and w2 and
                // hands over DELETE FROM Week WHERE id IN (?,?);, then does the same for s with
                // one ?. An empty list yields no statements.
                marks.append(marks.length() == 0 ? "?" : ",?");
            }
            callback.deleteStatement(String.format("DELETE FROM %s WHERE id IN (%s);", annotationCache.get(entry.getKey()).getTableName(), marks));
        }
    }
}
