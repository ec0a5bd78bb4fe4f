/*
 * Screen where the user enters a username and e-mail. The button sends both to the reset-password
 * service on a background task and shows the service's answer, or the error text, in a view and a
 * toast.
 */
package brisabex.darc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import brisabex.etraders.R;

/**
 * Asks the service to reset the password of a user by username and e-mail, and shows its answer.
 */
public class PassRecoveryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_recovery);
        setTitle("Recuperar contraseña");

        // Forces the light theme app-wide.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void OnClickRecuperar(View view) {
        // Read and trimmed on the UI thread before the task starts, and final so the background
        // code can use them.
        final String username = ((EditText) findViewById(R.id.recovery_username)).getText().toString().trim();
        final String email = ((EditText) findViewById(R.id.recovery_email)).getText().toString().trim();

        new AsyncTask<Object, Object, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Keeps the button disabled while the request runs.
                showProgress(true);
            }

            @Override
            protected String doInBackground(Object... params) {
                try {
                    String answer = new SoapService().resetPassword(username, email);
                    // A null answer and any exception are both turned into a message, so the user
                    // always sees a result.
                    return (answer == null) ? "Sin respuesta del servicio" : answer;
                } catch (Exception e) {
                    return (e.getMessage() == null) ? e.toString() : e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                showProgress(false);
                ((TextView) findViewById(R.id.recovery_result)).setText(msg);
                Toast.makeText(PassRecoveryActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progressBar1).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.recovery_button).setEnabled(!show);
    }
}
