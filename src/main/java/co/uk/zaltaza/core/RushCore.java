/*
 * Maps Rush objects onto SQLite through one shared instance that initialize sets. Each public call
 * first fetches the class's AnnotationCache, which creates the tables when a class is first seen,
 * and builds SQL from its columns. Every statement passes through runSql or query, which log it
 * and turn failures into logged runtime exceptions. Saving and loading recurse into join fields.
 * Deleting hands the SQL to two statement generators, which report back through callbacks.
 */
package co.uk.zaltaza.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import co.uk.zaltaza.core.implementation.ReflectionJoinStatementGenerator;
import co.uk.zaltaza.core.implementation.ReflectionUtils;
import co.uk.zaltaza.core.implementation.SqlDeleteStatementGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps Rush objects in SQLite: a table a class, made from its fields when the store first meets
 * the class, a column a field, and a join table for each field that holds another stored object.
 * Dates are kept as milliseconds, so they order and compare in time.
 */
public class RushCore {

    /**
     * Each initialize call replaces it, and getInstance returns null until the first call, so
     * initialize must run before any object is saved or searched.
     */
    private static RushCore instance;

    private final SQLiteDatabase database;
    private final Logger logger;
    /**
     * A class in this map already has its tables. The delete generator looks classes up here, so a
     * class must be added before the generator runs.
     */
    private final Map<Class<? extends Rush>, AnnotationCache> annotationCache = new HashMap<>();
    private final RushDeleteStatementGenerator deleteStatementGenerator = new SqlDeleteStatementGenerator();
    private final RushJoinStatementGenerator joinStatementGenerator = new ReflectionJoinStatementGenerator();

    private RushCore(RushInitializeConfig config) {
        database = config.getDatabase();
        logger = config.getLogger();
    }

    public static void initialize(RushInitializeConfig rushInitializeConfig) {
        instance = new RushCore(rushInitializeConfig);
    }

    public static RushCore getInstance() {
        return instance;
    }

    /**
     * Writes the whole object as one row, then rewrites each join field. The parent's join rows
     * are deleted first, so a field set to null leaves no row and a field holds at most one child.
     */
    public void save(Rush rush) {
        AnnotationCache cache = annotationCache(rush.getClass());
        Map<String, Field> columns = cache.getColumns();
        try {
            // The id is set before the values are read, so the new UUID goes into the row and into
            // the join rows below.
            if (rush.getId() == null) {
                columns.get("id").set(rush, UUID.randomUUID().toString());
            }
            List<Object> values = new ArrayList<>();
            StringBuilder marks = new StringBuilder();
            for (Field field : columns.values()) {
                Object value = field.get(rush);
                // A Date is stored as its milliseconds, which matches the INTEGER column and the
                // millisecond arguments that RushSearch compares against.
                values.add(value instanceof Date ? ((Date) value).getTime() : value);
                marks.append(marks.length() == 0 ? "?" : ",?");
            }
            // The id is the primary key, so INSERT OR REPLACE turns a second save of the same
            // object into an update. For SleepTime the statement binds five values: its four
            // fields and the inherited id.
            runSql("INSERT OR REPLACE INTO " + cache.getTableName() + " (" + TextUtils.join(",", columns.keySet()) + ") VALUES (" + marks + ");", values.toArray());
            for (Field field : cache.getJoinFields()) {
                String joinTable = joinTableName(cache, field);
                runSql("DELETE FROM " + joinTable + " WHERE parent=?;", new Object[]{rush.getId()});
                Rush child = (Rush) field.get(rush);
                if (child != null) {
                    // The child is saved first so it has an id before its join row is written;
                    // this recurses through the child's own join fields.
                    child.save();
                    runSql("INSERT INTO " + joinTable + " (parent, child) VALUES (?,?);", new Object[]{rush.getId(), child.getId()});
                }
            }
        } catch (IllegalAccessException e) {
            throw error(e);
        }
    }

    /**
     * The callback collects each removed object's id and its non-null joins. Each DELETE it is
     * handed runs with the ids collected since the previous one. The join rows go last.
     */
    public void delete(Rush rush) {
        final List<RushJoin> joins = new ArrayList<>();
        final List<Object> ids = new ArrayList<>();
        // Makes sure the generators find the class in the cache.
        annotationCache(rush.getClass());
        deleteStatementGenerator.generateDelete(Collections.singletonList(rush), annotationCache, new RushDeleteStatementGenerator.Callback() {
            @Override
            public void removeRush(Rush removed) {
                ids.add(removed.getId());
                joins.addAll(joinsOf(removed));
            }

            @Override
            public void deleteStatement(String sql) {
                // Binds the ids in the order removeRush reported them, one per ?, then clears them
                // so the next class's statement starts empty.
                runSql(sql, ids.toArray());
                ids.clear();
            }
        });
        joinStatementGenerator.deleteJoins(joins, new RushJoinStatementGenerator.Callback() {
            @Override
            public void runSql(String sql) {
                // RushCore.this is needed because this callback's own runSql would otherwise call
                // itself. Join statements get no bound arguments.
                RushCore.this.runSql(sql, new Object[0]);
            }
        }, annotationCache);
    }

    /**
     * @param clauses the WHERE, ORDER BY and LIMIT clauses, with ? for the arguments
     */
    public <T extends Rush> List<T> find(Class<T> clazz, String clauses, List<String> arguments) {
        // Each row becomes a new object from the no-argument constructor. Its columns are copied
        // in by name, and each join field is loaded by a nested find, so a chain of joins loads in
        // one call.
        AnnotationCache cache = annotationCache(clazz);
        List<T> results = new ArrayList<>();
        // The clauses follow the table name with no separator, so they must start with a space;
        // with no clauses the query is SELECT * FROM SleepTime;.
        Cursor cursor = query("SELECT * FROM " + cache.getTableName() + clauses + ";", arguments);
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // setAccessible lets a private constructor be used. A class without a no-argument
            // constructor fails here with a logged IllegalStateException.
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T rush = constructor.newInstance();
                for (Map.Entry<String, Field> column : cache.getColumns().entrySet()) {
                    int index = cursor.getColumnIndex(column.getKey());
                    // A NULL column is skipped, so the field keeps the value its constructor gave
                    // it.
                    if (!cursor.isNull(index)) {
                        column.getValue().set(rush, readColumn(cursor, index, column.getValue().getType()));
                    }
                }
                for (Field field : cache.getJoinFields()) {
                    Cursor join = query("SELECT child FROM " + joinTableName(cache, field) + " WHERE parent=?;", Collections.singletonList(rush.getId()));
                    // Only the first join row is read. With no join row the field keeps its
                    // constructor value; if the child's row is gone, the field becomes null.
                    if (join.moveToFirst()) {
                        List<? extends Rush> children = find(field.getType().asSubclass(Rush.class), " WHERE id=?", Collections.singletonList(join.getString(0)));
                        field.set(rush, children.isEmpty() ? null : children.get(0));
                    }
                    join.close();
                }
                results.add(rush);
            }
        } catch (ReflectiveOperationException e) {
            throw error(e);
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * @param where the WHERE clause, with ? for the arguments
     */
    public long count(Class<? extends Rush> clazz, String where, List<String> arguments) {
        // COUNT(*) returns exactly one row even on an empty table, so moveToFirst needs no check.
        Cursor cursor = query("SELECT COUNT(*) FROM " + annotationCache(clazz).getTableName() + where + ";", arguments);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The cache entry is stored before any SQL runs, so a class whose join field has its own type
     * finds itself here instead of recursing without end. Java monitors are reentrant, so the
     * nested call through joinTableName takes the same lock.
     */
    private synchronized AnnotationCache annotationCache(Class<? extends Rush> clazz) {
        AnnotationCache cache = annotationCache.get(clazz);
        if (cache == null) {
            cache = new AnnotationCache(clazz);
            annotationCache.put(clazz, cache);
            // The id column comes first as the key and the loop skips it. SqlLite types follow
            // columnType, so SleepTime gets an INTEGER date column and a TEXT note column.
            StringBuilder columns = new StringBuilder("id TEXT PRIMARY KEY");
            for (Map.Entry<String, Field> column : cache.getColumns().entrySet()) {
                if (!column.getKey().equals("id")) {
                    columns.append(", ").append(column.getKey()).append(' ').append(columnType(column.getValue().getType()));
                }
            }
            // IF NOT EXISTS leaves a table made on an earlier run unchanged.
            runSql("CREATE TABLE IF NOT EXISTS " + cache.getTableName() + " (" + columns + ");", new Object[0]);
            for (Field field : cache.getJoinFields()) {
                runSql("CREATE TABLE IF NOT EXISTS " + joinTableName(cache, field) + " (parent TEXT, child TEXT);", new Object[0]);
            }
        }
        return cache;
    }

    private String joinTableName(AnnotationCache parent, Field field) {
        // Fetching the child's cache also creates the child's table before its join table is used.
        return ReflectionUtils.joinTableNameForClass(parent.getTableName(), annotationCache(field.getType().asSubclass(Rush.class)).getTableName(), field);
    }

    private List<RushJoin> joinsOf(Rush rush) {
        List<RushJoin> joins = new ArrayList<>();
        try {
            for (Field field : annotationCache(rush.getClass()).getJoinFields()) {
                Rush child = (Rush) field.get(rush);
                if (child != null) {
                    joins.add(new RushJoin(rush.getClass(), rush.getId(), field, child));
                }
            }
        } catch (IllegalAccessException e) {
            throw error(e);
        }
        return joins;
    }

    /**
     * Every type not named here, such as int, long, boolean and Date, gets INTEGER; readColumn
     * decides which field types can be loaded back.
     */
    private static String columnType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }

    private static Object readColumn(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) return cursor.getString(index);
        if (type == Date.class) return new Date(cursor.getLong(index));
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        throw new IllegalArgumentException("The store can't keep a field of " + type);
    }

    private void runSql(String sql, Object[] arguments) {
        // The statement is logged before it runs, so a failing statement appears in the log ahead
        // of its error.
        logger.logSql(sql);
        try {
            database.execSQL(sql, arguments);
        } catch (RuntimeException e) {
            throw error(e);
        }
    }

    private Cursor query(String sql, List<String> arguments) {
        logger.logSql(sql);
        try {
            return database.rawQuery(sql, arguments.toArray(new String[0]));
        } catch (RuntimeException e) {
            throw error(e);
        }
    }

    /**
     * Logs the failure and returns the exception instead of throwing it, so callers write throw
     * error(e) and the compiler sees the branch end. A runtime exception is returned unchanged; a
     * checked one is wrapped in IllegalStateException.
     */
    private RuntimeException error(Exception e) {
        logger.logError(e.toString());
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
    }
}
