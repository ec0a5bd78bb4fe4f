/*
 * Saves and reads back the username and password as separate entries of the "credentials"
 * preferences file.
 */
package support;

import android.content.Context;
import android.content.SharedPreferences;

/** The last signed-in username and password, kept in the app's private preferences. */
public class CredentialStore {

    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public void saveUsername(String username) {
        // Each save is its own apply(), written asynchronously.
        prefs.edit().putString("username", username).apply();
    }

    public void savePassword(String password) {
        prefs.edit().putString("password", password).apply();
    }

    public String loadUsername() {
        // Empty string when nothing was saved.
        return prefs.getString("username", "");
    }

    public String loadPassword() {
        return prefs.getString("password", "");
    }
}
