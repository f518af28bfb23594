/*
 * Collects conditions, orders and paging, then renders them into the clauses and arguments that
 * RushCore.find or count appends after the table name. Nothing reaches the database until find or
 * count is called. One search can serve both calls, because find copies the arguments before it
 * adds the paging values.
 */
package co.uk.zaltaza.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds a query over one class's stored objects. Conditions follow each other as written, joined by
 * and(); values are passed as arguments, dates as milliseconds.
 */
public class RushSearch {

    /**
     * Conditions are appended with no separator between them, so and() must come between two of
     * them.
     */
    private final StringBuilder where = new StringBuilder();
    private final List<String> whereArguments = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private Integer limit;
    private Integer offset;

    public RushSearch whereId(String id) {
        return where("id", "=", id);
    }

    /**
     * A strict comparison. A Date column has INTEGER affinity, so SQLite compares the text
     * argument as a number.
     */
    public RushSearch whereAfter(String field, Date date) {
        return where(field, ">", String.valueOf(date.getTime()));
    }

    public RushSearch whereBefore(String field, Date date) {
        return where(field, "<", String.valueOf(date.getTime()));
    }

    public RushSearch and() {
        where.append(" AND ");
        return this;
    }

    public RushSearch orderAsc(String field) {
        orders.add(field + " ASC");
        return this;
    }

    public RushSearch orderDesc(String field) {
        orders.add(field + " DESC");
        return this;
    }

    public RushSearch limit(int limit) {
        this.limit = limit;
        return this;
    }

    public RushSearch offset(int offset) {
        this.offset = offset;
        return this;
    }

    public <T extends Rush> List<T> find(Class<T> clazz) {
        StringBuilder clauses = new StringBuilder(whereClause());
        List<String> arguments = new ArrayList<>(whereArguments);
        if (!orders.isEmpty()) {
            clauses.append(" ORDER BY ").append(TextUtils.join(", ", orders));
        }
        // With only an offset the limit is -1, which SQLite reads as no limit. For example,
        // limit(2).offset(1) adds LIMIT ? OFFSET ? bound to 2 and 1.
        if (limit != null || offset != null) {
            clauses.append(" LIMIT ? OFFSET ?");
            arguments.add(String.valueOf(limit == null ? -1 : limit));
            arguments.add(String.valueOf(offset == null ? 0 : offset));
        }
        return RushCore.getInstance().find(clazz, clauses.toString(), arguments);
    }

    /**
     * Orders and paging have no effect on a count.
     */
    public long count(Class<? extends Rush> clazz) {
        return RushCore.getInstance().count(clazz, whereClause(), whereArguments);
    }

    private RushSearch where(String field, String operator, String value) {
        where.append(field).append(operator).append('?');
        whereArguments.add(value);
        return this;
    }

    /**
     * The leading space lets the clause follow the table name directly; a search with no
     * conditions gives an empty string.
     */
    private String whereClause() {
        return where.length() == 0 ? "" : " WHERE " + where;
    }
}
