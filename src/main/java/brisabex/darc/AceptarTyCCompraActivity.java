/*
 * Screen that loads one payment notification from the local table by the id passed in the intent
 * and shows its fields as text. The accept button sends an acknowledgement for that id in the
 * background, using the session's username, password and licence. The service's message, or an
 * error text, is shown both in a text view and as a toast.
 */
package brisabex.darc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

import brisabex.darc.modelo.NotifycationPays;
import brisabex.etraders.R;

/**
 * Shows the payment notification of the int extra "pnid" (from the local NotifycationPays table)
 * and, when the user accepts, acknowledges it through SoapService.ackNotification.
 */
public class AceptarTyCCompraActivity extends Activity {

    int pnid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aceptar_tyc_compra);
        setTitle("Aceptar notificación de pago");

        // Applies to the whole app, not only this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // 0 when the extra is missing; that id then reaches both the lookup and, on accept, the
        // service.
        pnid = getIntent().getIntExtra("pnid", 0);

        NotifycationPays r = new NotifycationPays();
        r.id = pnid;
        String info;
        if (r.Read()) {
            // Locale.US keeps the decimal point whatever the device language, e.g. an amount of
            // 150.5 shows as 150.50.
            info = "Fecha de depósito: " + r.fechaDeposito
                    + "\nBanco: " + r.Banco
                    + "\nMonto: " + String.format(Locale.US, "%.2f", r.Monto)
                    + "\nReferencia: " + r.Referencia
                    + "\nEstado: " + r.estado
                    + "\nInformación: " + r.Informacion;
        } else {
            info = "No se encontró la notificación " + pnid;
        }
        ((TextView) findViewById(R.id.notification_info)).setText(info);
    }

    public void OnClickAceptarNotificacion(View view) {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Disables the button until onPostExecute, so a second tap cannot start a parallel
                // request.
                showProgress(true);
            }

            @Override
            protected String doInBackground(Object... params) {
                try {
                    ATRecargaApp app = ATRecargaApp.getInstance();
                    SoapService.AckResult res = new SoapService().ackNotification(app.username, app.password, app.licence, pnid);
                    if (res == null || res.message == null)
                        return "Sin respuesta del servicio";
                    return res.message;
                } catch (Exception e) {
                    // Errors become the text to show, so onPostExecute always receives a string;
                    // an exception without a message shows its toString instead.
                    return (e.getMessage() == null) ? e.toString() : e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                showProgress(false);
                ((TextView) findViewById(R.id.ack_result)).setText(msg);
                Toast.makeText(AceptarTyCCompraActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progressBar1).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.accept_button).setEnabled(!show);
    }
}
