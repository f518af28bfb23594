package co.uk.zaltaza.core;

import java.util.List;
import java.util.Map;

/**
 * Generates the statements required to delete a generic collection of Rush objects
 */
public interface RushDeleteStatementGenerator {

    /**
     * Generate the statements required to delete a generic collection of Rushes
     *
     * The result should be returned via the callback
     *
     * @param rushes The Rushes
     * @param annotationCache The annotation cache
     * @param callback The callback
     */
    void generateDelete(List<? extends Rush> rushes, Map<Class<? extends Rush>, AnnotationCache> annotationCache, Callback callback);

    /**
     * The callback
     */
    public interface Callback extends RushStatementGeneratorCallback {

        /**
         * Provide a delete statement
         *
         * @param sql The sql
         */
        @Override
        void deleteStatement(String sql);

        /**
         * Remove rush
         *
         * @param rush The rush
         */
        void removeRush(Rush rush);

    }

}
