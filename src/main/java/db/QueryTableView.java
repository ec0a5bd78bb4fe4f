/*
 * Table widget for ad-hoc SQL. showQuery opens a Database, turns the cursor's column names into a
 * bold header row and each record into a clickable row of text, then closes the cursor and the
 * database. Rows are rebuilt from scratch on each call.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Shows the result of a query as a table: a header row of the column names (the query's aliases)
 * and one row per record. Scrolls both ways. Layout: this ScrollView holds a HorizontalScrollView
 * holding the TableLayout; its first row is the header.
 */
public class QueryTableView extends ScrollView {

    private final TableLayout table;

    public QueryTableView(Context context) {
        super(context);
        table = new TableLayout(context);
        HorizontalScrollView hscroll = new HorizontalScrollView(context);
        hscroll.addView(table);
        addView(hscroll);
    }

    /**
     * Runs sql on the app's database and replaces the shown rows with its result. A tap on a
     * record row hands its values (null as "") to listener.
     */
    public void showQuery(String sql, final RowSelectedListener listener) {
        // Old rows go first, so if the query throws the table stays empty; the exception still
        // reaches the caller after both finally blocks close what was opened.
        table.removeAllViews();

        Database db = new Database();
        try {
            Cursor cursor = db.query(sql, null);
            try {
                String[] names = cursor.getColumnNames();
                TableRow header = newRow(names);
                // Only the header's text views are made bold; record rows keep the default face.
                for (int i = 0; i < header.getChildCount(); i++)
                    ((TextView) header.getChildAt(i)).setTypeface(Typeface.DEFAULT_BOLD);
                table.addView(header);

                while (cursor.moveToNext()) {
                    // A fresh array per record, so each row's listener hands over that row's own
                    // values.
                    final String[] values = new String[names.length];
                    for (int i = 0; i < names.length; i++) {
                        String v = cursor.getString(i);
                        values[i] = (v == null) ? "" : v;
                    }
                    TableRow row = newRow(values);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a null listener, taps do nothing.
                            if (listener != null)
                                listener.onRowSelected(values);
                        }
                    });
                    table.addView(row);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    private TableRow newRow(String[] cells) {
        TableRow row = new TableRow(getContext());
        for (String cell : cells) {
            TextView tv = new TextView(getContext());
            tv.setText(cell);
            // Padding is in pixels, 8 on each side.
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);
        }
        return row;
    }
}
