/*
 * Keeps the sales code in memory; it is loaded from its own preferences file when constructed and
 * written back only on save.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The local sales code (NIP), held in memory and persisted in its own preferences file. */
public class SalesCodeStore {

    private final SharedPreferences prefs;
    private String code;

    public SalesCodeStore(Context context) {
        prefs = context.getSharedPreferences("sales_code", Context.MODE_PRIVATE);
        reload();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** Writes the current code to disk before returning. */
    public void save() {
        prefs.edit().putString("code", code).commit();
    }

    public void reload() {
        // Discards unsaved setCode changes; gives an empty string when nothing was saved.
        code = prefs.getString("code", "");
    }
}
