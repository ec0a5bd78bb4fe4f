/*
 * Callback that QueryTableView uses to pass a tapped record row's text values.
 */
package db;

/**
 * Called by QueryTableView when a record row is tapped. row holds the record's values as text,
 * in the query's column order; SQL NULL arrives as "".
 */
public interface RowSelectedListener {
    void onRowSelected(String[] row);
}
