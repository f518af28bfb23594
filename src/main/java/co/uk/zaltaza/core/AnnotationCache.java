/*
 * Reads a class's instance fields once by reflection and sorts them into plain columns and join
 * fields, whose declared type is a Rush. RushCore keeps one per class, makes its tables from it,
 * and reads and writes objects through the same Field handles.
 */
package co.uk.zaltaza.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store knows of a class: its table, its columns (fields by name, the id among them) and
 * its join fields, which hold other stored objects.
 */
public class AnnotationCache {

    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private final List<Field> joinFields = new ArrayList<>();

    public AnnotationCache(Class<?> clazz) {
        tableName = clazz.getSimpleName();
        // Walks up to, but not into, Object, so the id that RushObject declares becomes a column
        // too; a base field named like a subclass field replaces it in the map but keeps the
        // subclass's position.
        for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // Lets the store read and write private fields such as the id.
                field.setAccessible(true);
                if (Rush.class.isAssignableFrom(field.getType())) {
                    joinFields.add(field);
                } else {
                    columns.put(field.getName(), field);
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Field> getColumns() {
        return columns;
    }

    public List<Field> getJoinFields() {
        return joinFields;
    }
}
