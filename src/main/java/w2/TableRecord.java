/*
 * Maps one table row to an object by reflection. A subclass passes its own class to the
 * constructor and sets the table name and primary key. Insert then copies every public non-static
 * field into ContentValues, and Read selects the row whose key column equals the key field and
 * copies each matching column back into its field. Both calls open a new Database and close it
 * before returning. Both report any failure only as false, with a debug log entry. SetTableName
 * must be called before either method, and SetPrimaryKey before Read.
 */
package w2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import db.Database;

/**
 * Record base class: a subclass's public instance fields are the columns of one table row.
 * Insert writes them and Read fills them by the primary key, values always as SQL parameters.
 */
public class TableRecord {

    /**
     * getFields on this class returns its public fields, including public fields inherited from
     * superclasses, so those become columns too.
     */
    private final Class<?> recordClass;
    private String tableName;
    private String primaryKey;

    public TableRecord(Class<?> cls) {
        recordClass = cls;
    }

    public void SetTableName(String name) {
        tableName = name;
    }

    public void SetPrimaryKey(String name) {
        primaryKey = name;
    }

    /** Inserts the current field values as a new row. False on any failure. */
    public boolean Insert() {
        try {
            ContentValues values = new ContentValues();
            for (Field f : recordClass.getFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                // putValue picks the column type from the field's runtime value, so a boxed field
                // holding null is written as NULL.
                putValue(values, f.getName(), f.get(this));
            }
            Database db = new Database();
            try {
                // A result of -1 counts as failure and any other result as success; the finally
                // block closes the database on both paths.
                return db.insert(tableName, values) != -1;
            } finally {
                db.close();
            }
        } catch (Exception e) {
            Log.d("w2.TableRecord", "Insert " + e.getMessage());
            return false;
        }
    }

    /** Fills the fields from the row whose primary key equals this object's key field. False when absent or on failure. */
    public boolean Read() {
        try {
            Object key = recordClass.getField(primaryKey).get(this);
            Database db = new Database();
            try {
                // The key goes in as a bound string built with String.valueOf, so a key field
                // holding 7 is sent as "7".
                Cursor cursor = db.query("select * from " + tableName + " where " + primaryKey + " = ?",
                        new String[] { String.valueOf(key) });
                try {
                    // No matching row gives false and leaves every field as it was.
                    if (!cursor.moveToFirst())
                        return false;
                    for (Field f : recordClass.getFields()) {
                        if (Modifier.isStatic(f.getModifiers()))
                            continue;
                        // Fields with no column of the same name keep their values, and columns
                        // with no matching field are ignored.
                        int i = cursor.getColumnIndex(f.getName());
                        if (i >= 0)
                            readValue(cursor, i, f);
                    }
                    return true;
                } finally {
                    cursor.close();
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            Log.d("w2.TableRecord", "Read " + e.getMessage());
            return false;
        }
    }

    /**
     * Float and Double are written as double, and any other Number as long through longValue.
     * Everything else, Boolean included, is written as its toString text.
     */
    private static void putValue(ContentValues values, String name, Object v) {
        if (v == null)
            values.putNull(name);
        else if (v instanceof Double || v instanceof Float)
            values.put(name, ((Number) v).doubleValue());
        else if (v instanceof Number)
            values.put(name, ((Number) v).longValue());
        else
            values.put(name, v.toString());
    }

    private void readValue(Cursor c, int i, Field f) throws IllegalAccessException {
        Class<?> t = f.getType();
        // Only long, int, double, float and String fields are filled; fields of other types, boxed
        // numbers included, keep their current values.
        if (t == long.class)
            f.setLong(this, c.getLong(i));
        else if (t == int.class)
            f.setInt(this, c.getInt(i));
        else if (t == double.class)
            f.setDouble(this, c.getDouble(i));
        else if (t == float.class)
            f.setFloat(this, c.getFloat(i));
        else if (t == String.class)
            f.set(this, c.isNull(i) ? null : c.getString(i));
    }
}
