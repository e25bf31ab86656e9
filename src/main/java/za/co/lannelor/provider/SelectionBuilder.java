package za.co.lannelor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a table expression and a WHERE clause, each condition ANDed in brackets, with their bind
 * arguments. Arguments given with the table are bound before those of the WHERE clause, since the
 * table comes first in the statement.
 */
public class SelectionBuilder {
    private String table;
    private final List<String> tableArgs = new ArrayList<>();
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table, String... tableArgs) {
        this.table = table;
        // Each call replaces the table arguments, while where() adds to the WHERE arguments.
        this.tableArgs.clear();
        if (tableArgs != null) this.tableArgs.addAll(Arrays.asList(tableArgs));
        return this;
    }

    /**
     * Adds a condition; a null or empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The brackets keep an OR inside one condition: "a=? OR b=?" then "c=?" gives "(a=? OR
        // b=?) AND (c=?)".
        this.selection.append("(").append(selection).append(")");
        // Arguments are kept in call order and must match the "?" marks in that order.
        if (selectionArgs != null) this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        return this;
    }

    private String[] getArgs(boolean withTableArgs) {
        List<String> args = new ArrayList<>();
        if (withTableArgs) args.addAll(tableArgs);
        args.addAll(selectionArgs);
        return args.toArray(new String[0]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit) {
        // Table arguments come first because the table precedes the WHERE clause in the statement;
        // with no where() call every row matches.
        return db.query(table, columns, selection.toString(), getArgs(true), groupBy, having, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        // Only WHERE arguments are bound; with no where() call every row is updated.
        return db.update(table, values, selection.toString(), getArgs(false));
    }

    public int delete(SQLiteDatabase db) {
        // With no where() call every row is deleted.
        return db.delete(table, selection.toString(), getArgs(false));
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + table + ", selection=" + selection + ", args="
                + Arrays.toString(getArgs(true)) + "]";
    }
}
