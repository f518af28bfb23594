/*
 * Names a join table as the parent table, the field name and the child table joined by
 * underscores, for example Week_best_SleepTime.
 */
package co.uk.zaltaza.core.implementation;

import java.lang.reflect.Field;

public class ReflectionUtils {

    /**
     * The table that joins the parent's field to the child objects it holds.
     */
    public static String joinTableNameForClass(String parentTable, String childTable, Field field) {
        return parentTable + "_" + field.getName() + "_" + childTable;
    }
}
