/*
 * A single SQLite file under the app's database directory. init runs once per process, directly or
 * through the first constructor; it creates the directory and runs every statement of the raw
 * schema. Later instances each open their own read-write connection for execute, query and insert,
 * until close.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import brisabex.darc.ATRecargaApp;
import brisabex.etraders.R;

/**
 * The app's local SQLite database. init creates the file and its tables once; each instance is one
 * open connection that the caller closes.
 */
public class Database {

    private static final String DB_NAME = "atrecarga.db";

    /**
     * Set only after the schema ran without error; shared by all instances.
     */
    private static File dbFile;

    private final SQLiteDatabase db;

    /**
     * Opens or creates the database file and runs the schema in res/raw/notifycation_pays.sql.
     * Statements there are separated by ';'.
     */
    public static synchronized void init(Context context) {
        File file = context.getDatabasePath(DB_NAME);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();

        String schema;
        try {
            schema = readRaw(context, R.raw.notifycation_pays);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the database schema", e);
        }

        SQLiteDatabase sdb = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // Every init reruns all statements, so each must succeed on a database that already
            // has its tables. Blank pieces, such as the text after the last ';', are skipped.
            for (String statement : schema.split(";")) {
                if (statement.trim().length() > 0)
                    sdb.execSQL(statement);
            }
        } finally {
            // The schema connection is closed even when a statement throws; dbFile then stays null
            // and the next constructor tries init again.
            sdb.close();
        }
        dbFile = file;
    }

    private static String readRaw(Context context, int id) throws IOException {
        InputStream in = context.getResources().openRawResource(id);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at end of stream, which ends the loop; chunks of up to 1024 bytes
            // are copied out.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Opens the database that init set up. If init has not run yet in this process, it runs now
     * on the application context.
     */
    public Database() {
        // Relies on ATRecargaApp.onCreate having set its instance.
        if (dbFile == null)
            init(ATRecargaApp.getInstance());
        // Opened without a create flag, so the file must already exist, which init ensures.
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Runs one statement that returns no rows. SQLException reaches the caller. */
    public void execute(String sql) {
        db.execSQL(sql);
    }

    /** Runs a query with its values as parameters. The caller closes the cursor before close(). */
    public Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    /** Inserts one row. Returns the new row id, or -1 on failure. */
    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public void close() {
        db.close();
    }
}
