/*
 * Collects an account number and amount for the selected product, confirms them with the user,
 * runs the sale against a SOAP service, then shows the outcome and can print a receipt. On the
 * plain path, OnClickAplicar starts TransactionTask on a worker thread. That task gets a
 * TRequestID, submits the sale, polls CheckTransaction and reports each step through handler
 * messages that carry the task itself. For operators whose amount is "-1", TransactionForm takes
 * over the apply button, fetches a server-defined form through RecargaClient.getInfo, renders it
 * into the form container, and runs the request, polling and printing in AsyncTasks. Both paths
 * read app.product and bankConfig, which onCreate sets up, and handler must exist before any task
 * reports back.
 */
package brisabex.darc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import brisabex.darc.RecargaClient.ElementType;
import brisabex.darc.RecargaClient.FormAddons;
import brisabex.darc.RecargaClient.FormElement;
import brisabex.darc.RecargaClient.FormOption;
import brisabex.darc.RecargaClient.InputType;
import brisabex.darc.RecargaClient.PrintItem;
import brisabex.darc.RecargaClient.TransactionResponse;
import brisabex.etraders.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import util.BarcodeScanner;
import util.HttpClientFactory;
import util.PrinterConnection;
import util.RegexFilter;

public class DoTransactActivity extends Activity {

    /**
     * Application object cast in onCreate; it supplies the product, credentials, client name and
     * printer that both transaction paths read.
     */
    private ATRecargaApp app;

    /**
     * Created in onCreate and left null if its constructor throws; OnClick_readBarCode wraps the
     * scan call in a catch, so a null scanner only means nothing happens on tap.
     */
    BarcodeScanner scanner;

    /**
     * Server-driven form. It stays null unless the product's operator has amount "-1", or a
     * TransactionTask finishes with result code 0 or 1 while a printer is configured. While it is
     * non-null, any edit of the account field resets it.
     */
    private TransactionForm formView;

    /**
     * Hidden in onCreate; the TransactionDone handler clears the same view by id when a
     * transaction ends.
     */
    private EditText passwordField;

    /**
     * Label the apply button shows when it is ready for a plain transaction.
     * OnClickCatalogoProductos compares against this exact text, so the catalog cannot open while
     * TransactionForm has the button labelled GetInfo.
     */
    private String applyLabel = "Aplicar Transacci\u00f3n";

    /**
     * Operator looked up once in onCreate from app.product.operatorId. Its accountRegex validates
     * both account fields, and its accountName labels the fields, the confirmation text and the
     * printed receipt.
     */
    private Operator bankConfig;
    
    /**
     * Main-thread handler built by createHandler. Worker code posts MessageType ordinals here so
     * that every view update happens on the UI thread.
     */
    private Handler handler;

    /**
     * Writes status text into the errorMsg view. Any exception, such as a missing view, is
     * swallowed, so a status update never interrupts the caller.
     */
    private void showError(String error) {
        try {
            ((TextView) findViewById(R.id.errorMsg)).setText(error);
        } catch (Exception e) {
        }
    }

    /**
     * Swaps the progress bar and the apply button so only one is visible. Passing true hides the
     * button, which keeps the user from submitting a second time while a request runs.
     */
    private void setLoading(Boolean loading) {
        try {
            if (loading) {
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                findViewById(R.id.applyButton).setVisibility(View.GONE);
            } else {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.applyButton).setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when the caller may go ahead at once and false after starting a request, so the
     * caller must act again once the user grants it. Below API 23, permissions are granted at
     * install time, hence the early true. When the system asks for a rationale, a dialog shows msg
     * first, and only its Allow button triggers the request; Deny just closes the dialog.
     */
    private boolean requestPermissionIfNeeded(final String permission, String msg, final int code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        int perm = checkSelfPermission(permission);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permission)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(msg);
                alertBuilder.setTitle("Permiso requerido");
                alertBuilder.setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(new String[] {
                                permission
                            }, code);
                    }
                });
                alertBuilder.setNegativeButton("Denegar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertBuilder.show();
            } else {
                // No rationale is needed, so the system prompt is shown directly; its answer
                // arrives asynchronously and code identifies it.
                requestPermissions(new String[] {
                    permission
                }, code);
            }
            // The request is still pending at this point, so false tells the caller not to use the
            // permission yet.
            return false;
        }

        return true;
    }

    /**
     * Entry point of the plain path. It validates the account and amount, hides the keyboard, then
     * shows a confirmation dialog whose positive button starts TransactionTask on a new thread. On
     * failed validation it returns without contacting the server.
     */
    public void OnClickAplicar(View view) {
        EditText accountText = findViewById(R.id.accountEditText);
        final EditText accountText2 = findViewById(R.id.account2EditText);
        EditText montoText = findViewById(R.id.montoEditText);
        try {
            // Forzamos que el valor de la cuenta esté bien
            accountText.setTextColor(0xffdbb6b6);
            // Trimming in place means both the regex check below and the worker thread, which
            // rereads this field, see the trimmed account.
            accountText.setText(accountText.getText().toString().trim());
            String accountNumber = accountText.getText().toString();
            // && binds tighter than ||. The check rejects when the account is null or does not
            // fully match accountRegex, or when the product has no fixed price and the typed
            // amount is zero or negative. An empty or non-numeric amount makes parseFloat throw,
            // and the catch below turns that into a silent return.
            if (accountNumber == null || !accountNumber.matches(bankConfig.accountRegex)
                    || (app.product.price == 0)
                    && (Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString()) <= 0)) {
                Button button = findViewById(R.id.applyButton);
                if (button.getText().equals("")) {
                    button.setText(applyLabel);
                    showError("");
                    startActivity(new Intent(this, ATRecargaApp.getInstance().mainActivityClass));
                }
                return;
            }
        } catch (Exception ex) {
            return;
        }
        // Reached only after validation passes; black marks the account as accepted.
        accountText.setTextColor(Color.BLACK);
        ATRecargaApp app = ATRecargaApp.getInstance();

        // Ocultar teclado
        InputMethodManager inputMethodManager = (InputMethodManager) DoTransactActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Both account fields are handled because either may hold focus when the button is
        // pressed.
        inputMethodManager.hideSoftInputFromWindow(accountText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(accountText2.getWindowToken(), 0);

        // Only the positive button does any work; any other button falls through the switch and
        // the dialog simply closes. Loading is set before the thread starts, so the apply button
        // is already gone when the worker begins. If starting fails, the three inputs are cleared.
        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            // Realizar Transaccion
                            showError("Realizando solicitud...");
                            setLoading(true);
                            (new Thread(new TransactionTask(DoTransactActivity.this))).start();
                        } catch (Exception ex) {
                            accountText.setText("");
                            accountText2.setText("");
                            montoText.setText("");
                        }
                        break;
                }
            }
        };

        // Confirmation text lists the product, the account and the amount to be charged.
        String message = "Producto:" + this.app.product.description;
        message += "\n\r" + bankConfig.accountName + ": " + accountText.getText();
        // A fixed product price wins; otherwise the typed amount, already checked positive above,
        // is used. For example, price 0 with a typed 50 gives 50.0.
        float amount = app.product.price > 0 ? app.product.price
                : Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString());
        message += "\n\rMonto: " + amount;
        // Commission and total appear only for operators whose amount is not "-1" and products
        // with a positive cost. With amount 50.0 and cost 5.0, the lines read 5.0 and 55.0.
        if ((!Operator.findById(this.app.product.operatorId).amount.equals("-1")) && (app.product.cost > 0)) {
            message += "\n\rComision (sugerida): " + app.product.cost;
            message += "\n\rTotal a pagar: " + (app.product.cost + amount);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmar").setMessage(message)
                .setPositiveButton("", btnListener)
                .setNegativeButton("Cerrar", btnListener)
                .show();
    }

    /**
     * Opens the product catalog only while the apply button shows applyLabel, so it is blocked
     * during the form's GetInfo stage.
     */
    public void OnClickCatalogoProductos(View view) {
        Button button = findViewById(R.id.applyButton);
        if (button.getText().equals(applyLabel))
            startActivity(new Intent(this, ProductListActivity.class));
    }

    /**
     * Checks camera permission first. When a request has to be made, no scan starts and the user
     * must tap again after granting it. Any scan failure, including a null scanner, is swallowed.
     */
    public void OnClick_readBarCode(View view) {
        if (requestPermissionIfNeeded(Manifest.permission.CAMERA, "Necesario para crear base de datos local", 1)) {
            try {
                scanner.startScan(view, 3000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Request code 3000 matches the number passed to startScan. On RESULT_OK it copies the
     * SCAN_RESULT extra into the account field and, if visible, into the confirmation field; a
     * canceled result leaves both untouched. Request code 1 only shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                Toast.makeText(this, "Pass", Toast.LENGTH_LONG).show();
                break;
            }
            case 3000: {
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    EditText accountEditText = findViewById(R.id.accountEditText);
                    accountEditText.setText(contents);
                    if (findViewById(R.id.account2EditText).getVisibility() == View.VISIBLE) {
                        accountEditText = findViewById(R.id.account2EditText);
                        accountEditText.setText(contents);
                    }
                }
                break;
            }
        }
    }

    /**
     * Worker for the plain path. Its public fields also serve as the payload: every handler
     * message carries the task as obj, and the handler reads message, resultCode and the response
     * fields when it processes the message, not when it was sent.
     */
    static class TransactionTask implements Runnable {

        private DoTransactActivity activity;

        /**
         * Holds the activity so that run can read its input fields and post to its handler.
         */
        public TransactionTask(DoTransactActivity activity_) {
            activity = activity_;
            if (ATRecargaApp.getInstance().printer == null)
                skipPrint = true;
        }

        /**
         * Field initializers run before the constructor body, so this false is assigned first and
         * the constructor may then overwrite it with true when no printer is configured. When it
         * is true, a successful result opens no result dialog.
         */
        public Boolean skipPrint = false;

        public long transactionId = 0;
        /**
         * Stays -1 until a response's rcode is parsed. The handler opens a result only for 0 or 1,
         * so a failure before any parse just resets the screen.
         */
        public int resultCode = -1;
        public String rcodeDescription = "";

        public String account = "";
        public String authorization = "";

        /**
         * Namespace used for every request and as the prefix of every SOAP action.
         */
        private static String namespace = "http://tempuri.org/";
        /**
         * Static and shared by all tasks. Each phase sets it just before building its request,
         * because endpointUrl reads it to form the SOAP action.
         */
        private static String soapMethod = "";

        /**
         * SOAP action is the namespace followed by the current soapMethod; during the first phase
         * it ends in GetTRequestID.
         */
        private static String endpointUrl() {
            return namespace
                    + soapMethod;
        }

        public String requestId = "";
        public String message = "";

        /**
         * Message kinds sent as ordinal in Message.what and decoded by values()[what], so the enum
         * order is the contract between the workers and the handler. Message updates the status
         * text, ErrorMessage also shows a toast, TransactionDone finalises the screen, and
         * ImpresionTerminada returns to the main activity.
         */
        public enum MessageType {
            Message,
            ErrorMessage,
            TransactionDone,
            ImpresionTerminada
        }

        /**
         * Three phases on the worker thread: get a TRequestID, submit the sale, then poll for its
         * outcome. Each phase reports through activity.handler, and the only views it touches are
         * reads of the account and amount fields.
         */
        @Override
        public void run() {
            final EditText accountText = activity.findViewById(R.id.accountEditText);
            ATRecargaApp app = (ATRecargaApp) activity.getApplication();

            // The same endpoint URL serves all three phases.
            final String url = app.getUrl(ATRecargaApp.Platform.default_platform);

            // Obtener TRequestID
            message = "Solicitando TRequestId";
            activity.handler.obtainMessage(TransactionTask.MessageType.Message.ordinal(), this).sendToTarget();
            requestId = "";
            // Any failure in this block leaves requestId empty, and the check right after ends the
            // task.
            try {
                SoapObject request;
                SoapSerializationEnvelope envelope;
                HttpTransportSE transport;
                HttpClientFactory.configure();

                soapMethod = "GetTRequestID";
                request = new SoapObject(namespace, soapMethod);
                request.addProperty("username", app.username);
                request.addProperty("password", app.password);
                request.addProperty("licence", app.licence);

                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // Short 5 second timeout, since this only fetches an id.
                transport = new HttpTransportSE(url, 5000);
                transport.call(endpointUrl(), envelope);

                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                requestId = response.toString();
            } catch (Exception ex) {
            }

            // Without a request id there is nothing to submit or poll, so the task ends here.
            // resultCode is still -1, so the handler only resets the screen.
            if (requestId.length() == 0) {
                message = "Transaccion No Realizada. No se pudo obtener TRequestID. Account : " + accountText.getText().toString();
                activity.handler.obtainMessage(TransactionTask.MessageType.TransactionDone.ordinal(), this).sendToTarget();
                return;
            }

            message = "Realizando la transaccion. Cuenta " + accountText.getText().toString();
            activity.handler.obtainMessage(TransactionTask.MessageType.Message.ordinal(), this).sendToTarget();
            float amount = 0;
            SoapObject result = null;
            // Submits the sale. Any exception, including an unparsable amount, is reported as
            // ErrorMessage but does not end the task: result stays null, and polling below still
            // queries CheckTransaction with the same requestId.
            try {
                // Same rule as the confirmation dialog: a fixed price wins over the typed amount.
                amount = app.product.price > 0 ? app.product.price
                        : Float.parseFloat(((EditText) activity.findViewById(R.id.montoEditText)).getText().toString());

                SoapObject request;
                SoapSerializationEnvelope envelope;
                HttpTransportSE transport;
                HttpClientFactory.configure();

                soapMethod = "";
                request = new SoapObject(namespace, soapMethod);

                request.addProperty("TRequestID", requestId);
                request.addProperty("username", app.username);
                request.addProperty("", app.product.sku);
                request.addProperty("op_account", accountText.getText().toString());
                // The cast truncates the fraction, so an amount of 12.75 is sent as 12.
                request.addProperty("monto", (int) amount);

                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // Longer 20 second timeout for the submit itself.
                transport = new HttpTransportSE(url, 20000);
                transport.call(endpointUrl(), envelope);

                // The first property of the response body holds the transaction fields read in the
                // loop below.
                result = ((SoapObject) ((SoapObject) envelope.bodyIn).getProperty(0));
            } catch (Exception ex) {
                message = ex.getMessage();
                activity.handler.obtainMessage(TransactionTask.MessageType.ErrorMessage.ordinal(), this).sendToTarget();
            }

            message = "Consultando resultado de la transaccion";
            activity.handler.obtainMessage(TransactionTask.MessageType.Message.ordinal(), this).sendToTarget();

            // The first pass examines the submit response; later passes examine the
            // CheckTransaction response fetched at the end of the previous pass. Up to 60 passes
            // with a 2 second pause each means at least two minutes, plus call time, before the
            // task gives up.
            int i = 0;
            do {
                try {
                    if (result != null) {
                        // A missing or non-numeric property throws into the catch below, which
                        // reports an in-process error and lets the loop continue.
                        transactionId = Long.parseLong(result.getProperty("transaction_id").toString());
                        rcodeDescription = result.getProperty("rcode_description").toString();
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        rcodeDescription = rcodeDescription.replaceAll("", "");
                        account = result.getProperty("op_account").toString();
                        authorization = result.getProperty("op_authorization").toString();
                        // rcode is parsed last, so resultCode changes only when every other field
                        // was read successfully.
                        resultCode = Integer.parseInt(result.getProperty("rcode").toString());

                        // rcode 2 means keep polling. Any other code ends the task with a
                        // TransactionDone that carries all the parsed fields.
                        if (resultCode != 2) {
                            // ksoap2 renders an empty element as anyType{}, so such values are
                            // blanked before they reach the message and the result dialog.
                            if (authorization.equalsIgnoreCase("anyType{}"))
                                authorization = "";
                            if (account.equalsIgnoreCase("anyType{}"))
                                account = "";
                            message = rcodeDescription
                                    + "\nAutorizacion:\t\t" + authorization
                                    + "" + resultCode
                                    + "\nTransactionID:\t\t" + transactionId
                                    + "" + account
                                    + "" + amount;
                            activity.handler.obtainMessage(TransactionTask.MessageType.TransactionDone.ordinal(), this).sendToTarget();
                            return;
                        }
                        // Still in process: the status text shows the code and the loop goes on to
                        // the next check.
                        message = "Transaccion EN PROCESO: [" + resultCode + "].";
                        activity.handler.obtainMessage(TransactionTask.MessageType.Message.ordinal(), this).sendToTarget();

                    }
                } catch (Exception ex) {
                    message = "Transaccion EN PROCESO: [" + ex.getMessage() + "].";
                    activity.handler.obtainMessage(TransactionTask.MessageType.ErrorMessage.ordinal(), this).sendToTarget();
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }

                // result is nulled first, so a failed call leaves nothing stale; the next pass
                // then only sleeps and checks again.
                try {
                    SoapObject request;
                    SoapSerializationEnvelope envelope;
                    HttpTransportSE transport;
                    result = null;
                    soapMethod = "CheckTransaction";
                    request = new SoapObject(namespace, soapMethod);
                    request.addProperty("TRequestID", requestId);
                    request.addProperty("username", app.username);

                    envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    // 10 second timeout per status check.
                    transport = new HttpTransportSE(url, 10000);
                    transport.call(endpointUrl(), envelope);

                    result = ((SoapObject) ((SoapObject) envelope.bodyIn).getProperty(0));
                } catch (Exception ex) {
                    message = ex.getMessage();
                    activity.handler.obtainMessage(TransactionTask.MessageType.ErrorMessage.ordinal(), this).sendToTarget();
                }
                i++;
            } while (i < 60);
            // All 60 passes have run. resultCode keeps its last parsed value, so if the last reply
            // was 2 the handler opens no result.
            message = "No se pudo comprobar el resultado de la transaccion " + requestId;
            activity.handler.obtainMessage(TransactionTask.MessageType.TransactionDone.ordinal(), this).sendToTarget();
        }
    }
    
    /**
     * Binds the handler to the calling thread's looper. onCreate calls this, so the handler runs
     * on the main thread and may update views. It must exist before TransactionTask or
     * printReceipt post to it, since both dereference handler.
     */
    public void createHandler() {
        handler = new Handler(Looper.myLooper()) {
            public void handleMessage(Message msg) {
                // msg.what must be a MessageType ordinal; any other value makes this lookup throw.
                TransactionTask.MessageType msgType = TransactionTask.MessageType.values()[msg.what];
                TransactionTask tt = null;
                // ImpresionTerminada is sent with a null obj, and its case is the only one that
                // does not read tt.
                if (msg.obj != null)
                    tt = (TransactionTask) msg.obj;
                switch (msgType) {
                    case Message:
                        showError(tt.message);
                        break;
                    case ErrorMessage:
                        showError(tt.message);
                        Toast toast = Toast.makeText(getApplicationContext(), tt.message, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    // Shows the final message and clears the inputs. Each clear has its own try,
                    // so one missing view does not skip the others.
                    case TransactionDone:
                        showError(tt.message);
                        try {
                            ((EditText) findViewById(R.id.accountEditText)).setText("");
                        } catch (Exception e) {}
                        try {
                            ((EditText) findViewById(R.id.account2EditText)).setText("");
                        } catch (Exception e) {}
                        try {
                            ((EditText) findViewById(R.id.passwordEditText)).setText("");
                        } catch (Exception e) {}
                        ((Button) findViewById(R.id.applyButton)).setText("");

                        // Brings back the apply button that setLoading(true) hid when the
                        // transaction started.
                        setLoading(false);

                        // Only result codes 0 or 1 with a printer configured open the result
                        // dialog, from which a receipt can be printed. formView is created lazily
                        // here, which also hands the apply button to the form.
                        if ((tt.resultCode == 0) || (tt.resultCode == 1)) {
                            if (!tt.skipPrint) {
                                if (formView == null)
                                    formView = new TransactionForm(R.id.form);

                                TransactionResponse result = new TransactionResponse();
                                result.opAccount = tt.account;
                                result.authorization = tt.authorization;
                                // No print items are passed on this path, so the receipt gets only
                                // the fixed lines.
                                result.printItems = null;
                                result.resultCode = TransactionResponse.ResultCode.fromCode(tt.resultCode);
                                result.description = tt.rcodeDescription;
                                result.transactionId = tt.transactionId;
                                formView.showResult(result);
                            }
                        }
                        break;
                    case ImpresionTerminada:
                        Intent intent = new Intent(DoTransactActivity.this, ATRecargaApp.getInstance().mainActivityClass);
                        startActivity(intent);
                        break;
                }
            }
        };
    }

    /**
     * Expects app.product to be set before launch, because bankConfig, the hints, the amount field
     * and the form choice are all derived from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_transact);

        setTitle(R.string.title_activity_do_transact);

        // setDefaultNightMode is a process-wide static setting, so this forces light mode beyond
        // this screen as well.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        app = (ATRecargaApp) getApplication();
        try {
            scanner = new BarcodeScanner(this);
        } catch (Exception e) {
        }

        // Every later regex check and label reads this single lookup.
        bankConfig = Operator.findById(app.product.operatorId);

        final EditText accountText = findViewById(R.id.accountEditText);
        accountText.setHint(bankConfig.accountName);

        final EditText accountText2 = findViewById(R.id.account2EditText);
        accountText2.setHint("confirmar " + bankConfig.accountName);

        EditText montoEditText = findViewById(R.id.montoEditText);
        // The amount field is shown only for products without a fixed price (price 0), matching
        // the amount rule in OnClickAplicar and the worker.
        if (app.product.price == 0)
            montoEditText.setVisibility(View.VISIBLE);
        else
            montoEditText.setVisibility(View.GONE);

        TextView tv = findViewById(R.id.dt_product);
        tv.setText(app.product.description);
        ((Button) findViewById(R.id.applyButton)).setText(applyLabel);

        // One filter array is built from accountRegex and shared by both account fields, so both
        // apply the same rule to every edit.
        InputFilter filters[] = new InputFilter[] {
                new RegexFilter(bankConfig.accountRegex)
        };
        accountText.setFilters(filters);
        accountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Red while the text does not fully match the regex. Any account edit also
                // discards a loaded form via reset, so GetInfo must run again for the new account.
                accountText.setTextColor(editable.toString().matches(bankConfig.accountRegex) ? Color.BLACK : Color.RED);
                if (formView != null)
                    formView.reset();
            }
        });
        accountText2.setFilters(filters);
        accountText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The confirmation field only changes colour; editing it leaves the form alone.
                accountText2.setTextColor(editable.toString().matches(bankConfig.accountRegex) ? Color.BLACK : Color.RED);
            }
        });
        // Hidden at start; onActivityResult and the TransactionDone handler still check or clear
        // it by id.
        accountText2.setVisibility(View.GONE);
        passwordField = findViewById(R.id.passwordEditText);
        passwordField.setVisibility(View.GONE);

        // Crear el formulario dinamico
        if (Operator.findById(app.product.operatorId).amount.equals("-1"))
            formView = new TransactionForm(R.id.form);

        // Created last so the handler exists before any button can start a task.
        createHandler();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.do_transact, menu);
        return true;
    }

    /**
     * Server-driven path. It takes over the apply button: each click either runs a GetInfo round
     * trip that returns FormAddons and renders them into container, or, once the loaded data has
     * no submit element, shows the confirmation and runs the sale. formData is the single source
     * of truth: views are rebuilt from it, and readFieldValues copies edits back into its elements
     * before each request.
     */
    class TransactionForm implements View.OnClickListener {
        LinearLayout container;

        Button submitButton;

        FormAddons formData = null;

        /**
         * setOnClickListener replaces whatever listener the apply button had, so from now on its
         * clicks go to onClick below. reset then leaves it labelled GetInfo.
         */
        public TransactionForm(int containerId) {
            container = findViewById(containerId);
            submitButton = findViewById(R.id.applyButton);
            submitButton.setOnClickListener(this);
            reset();
        }

        /**
         * Returns to the first stage: empty container, no data, amount hidden and the button
         * labelled GetInfo.
         */
        public void reset() {
            clearFields();
            formData = null;
            setAmountVisible(false);
            submitButton.setText("GetInfo");
            submitButton.setVisibility(View.VISIBLE);
        }

        /**
         * First click: formData is null, so loadForm runs. After a response containing a submit
         * element, loadForm runs again with the filled values. After a response with no submit
         * element, showConfirmDialog runs.
         */
        @Override
        public void onClick(View view) {

            if (formData == null || formData.elements == null || findSubmitField() != null)
                loadForm();
            else
                showConfirmDialog();
        }

        /**
         * GetInfo round trip: the current field values and account are sent, and the returned
         * FormAddons replaces formData before the views are rebuilt.
         */
        private void loadForm() {
            final ATRecargaApp app = DoTransactActivity.this.app;
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setProgressVisible(true);
                    // The update is queued and delivered on the main thread after onPreExecute
                    // returns, so the dialog created just above already exists.
                    publishProgress("Espere un momento", 50);
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    // Runs on the background thread and copies the current field values into
                    // formData before they are serialized into addonsXml.
                    readFieldValues();
                    FormAddons result;
                    String opAccount = ((EditText) findViewById(R.id.accountEditText)).getText().toString();
                    RecargaClient client = new RecargaClient();

                    String addonsXml = client.toFormXml(formData);
                    try {
                        // Any exception yields null, which onPostExecute stores like a real
                        // result.
                        result = client.getInfo(app.username, app.password, app.licence, app.product.sku, opAccount, addonsXml);
                    } catch (Exception e) {
                        return null;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // formData is replaced even with null on failure; renderForm then shows no
                    // fields, and the next click loads again.
                    formData = (FormAddons) o;
                    super.onPostExecute(o);
                    setProgressVisible(false);
                    renderForm();
                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                    super.onProgressUpdate(values);
                    String message = (String) values[0];
                    int percent = (Integer) values[1];
                    // Clamp so that a caller passing more than 100 still shows a full bar.
                    percent = percent > 100 ? 100 : percent;
                    setProgressMessage(message);
                    progressDialog.setProgress(percent);
                }
            };

            task.execute();
        }

        /**
         * Rebuilds all views from formData, and the apply button gets its label back.
         */
        private void renderForm() {
            clearFields();
            FormElement submit = findSubmitField();
            submitButton.setText(applyLabel);
            submitButton.setVisibility(View.VISIBLE);
            if (formData != null && formData.elements != null) {
                for (FormElement element : formData.elements)
                    if (element.name.equals("amount")) {
                        if (Float.parseFloat(element.value) == 0) {
                            ((EditText) findViewById(R.id.montoEditText)).setText("");
                            findViewById(R.id.montoEditText).setEnabled(true);
                        } else {
                            ((EditText) findViewById(R.id.montoEditText)).setText(element.value);
                            findViewById(R.id.montoEditText).setEnabled(false);
                        }
                        setAmountVisible(true);
                    }
                    else if (element != submit) {
                        // Elements whose names start with _ModId are built but hidden, so their
                        // values still go back to the server.
                        View v = createFieldView(element, element.name.startsWith("_ModId"));
                        if (v != null)
                            v.setTag(element);
                    }

                // The submit element gets its own button at the end of the container in place of
                // the apply button. Its click goes to onClick, which sees a submit field and loads
                // again.
                if (submit != null) {
                    View v = createFieldView(submit, false);
                    v.setTag(submit);
                    submitButton.setVisibility(View.GONE);
                    v.setOnClickListener(this);
                }
            }
        }

        /**
         * Returns the first input element of type submit; its presence means the server expects
         * another GetInfo round.
         */
        private FormElement findSubmitField() {
            if (formData != null && formData.elements != null)
                for (FormElement element : formData.elements)
                    if (element.type == ElementType.input && element.input != null && element.input.iType == InputType.submit)
                        return element;
            return null;
        }

        /**
         * Exact, case-sensitive match on element.name; the first match wins.
         */
        private FormElement findFieldByLabel(String label) {
            if (formData != null && formData.elements != null)
                for (FormElement element : formData.elements)
                    if (element.name.equals(label))
                        return element;
            return null;
        }

        /**
         * Builds a label and a widget for element, adds both to container (the submit element gets
         * no label), and returns the widget, or null for element types handled by neither branch.
         * hidden hides the label and the widget.
         */
        private View createFieldView(FormElement element, Boolean hidden) {
            View v = null;
            View lbl = new TextView(DoTransactActivity.this);
            ((TextView) lbl).setText(element.name);
            if (hidden)
                lbl.setVisibility(View.GONE);

            if (element.type == ElementType.input) {
                switch (element.input.iType) {
                    case submit:
                        v = new Button(DoTransactActivity.this);
                        ((Button) v).setText(element.name);
                        break;
                    case password:
                        v = new EditText(DoTransactActivity.this);
                        ((EditText) v).setText(element.value);
                        v.setEnabled(!element.readonly);
                        ((EditText) v).setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                    case numero:
                    case dinero:
                        v = new EditText(DoTransactActivity.this);
                        ((EditText) v).setText(element.value);
                        v.setEnabled(!element.readonly);
                        ((EditText) v).setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                        break;
                    case fecha: {
                        final EditText dateField = new EditText(DoTransactActivity.this);
                        v = dateField;
                        dateField.setText(element.value);
                        dateField.setEnabled(!element.readonly);
                        dateField.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Reads the field as dd/MM/yyyy: part 0 is the day, part 1 the
                                // month and part 2 the year.
                                final String[] dt = dateField.getText().toString().split("/");

                                // An empty or malformed date opens the picker on today
                                final Calendar c = Calendar.getInstance();
                                try {
                                    // Calendar months start at zero, so a month part of 3 becomes
                                    // index 2. Too few parts or non-numeric text throws, and the
                                    // calendar stays at today.
                                    c.set(Integer.parseInt(dt[2]), Integer.parseInt(dt[1]) - 1, Integer.parseInt(dt[0]));
                                } catch (Exception ex) {
                                }
                                DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        c.set(Calendar.YEAR, year);
                                        c.set(Calendar.MONTH, monthOfYear);
                                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        // Written back in the same format the parser above reads,
                                        // so reopening the picker starts on the chosen date.
                                        String myFormat = "dd/MM/yyyy";
                                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                                        dateField.setText(sdf.format(c.getTime()));
                                    }
                                };
                                DatePickerDialog p = new DatePickerDialog(DoTransactActivity.this, d, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                                p.show();
                            }
                        });
                        break;
                    }
                    default: {
                        v = new EditText(DoTransactActivity.this);
                        ((EditText) v).setText(element.value);
                        v.setEnabled(!element.readonly);
                        ((EditText) v).setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                        break;
                    }
                }
            } else if (element.type == ElementType.select) {
                v = new Spinner(DoTransactActivity.this);
                List<String> items = new ArrayList<String>();
                for (FormOption option : element.select.options) {
                    items.add(option.text);
                }
                String[] itemArray = new String[items.size()];
                items.toArray(itemArray);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(DoTransactActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, itemArray);
                ((Spinner) v).setAdapter(adapter);

            }

            if (v != null) {
                // The submit button is added without a label.
                if (element != findSubmitField())
                    container.addView(lbl);
                container.addView(v);
            }
            if (hidden)
                v.setVisibility(View.GONE);
            return v;
        }

        /**
         * Scans only the direct children of container and compares tags by identity. Untagged
         * labels never match, and a null element returns null.
         */
        private View findFieldView(FormElement element) {
            View v = null;
            if (element == null)
                return v;
            for (int i = 0; i < container.getChildCount(); i++) {
                v = container.getChildAt(i);
                if (v.getTag() == element)
                    return v;
            }
            return null;
        }

        /**
         * Removes every child, always taking index 0 until the container is empty.
         */
        private void clearFields() {
            while (container.getChildCount() > 0) {
                View v = container.getChildAt(0);
                container.removeView(v);
            }
        }

        /**
         * Copies widget values into formData. Input widgets are read as EditText, with submit
         * buttons skipped. Select values map the chosen text back to the option value, and when
         * two options share a text the first one wins.
         */
        private void readFieldValues() {
            if (formData != null && formData.elements != null)
                for (FormElement element : formData.elements) {
                    View v = findFieldView(element);

                    if (v == null)
                        continue;

                    if (element.type == ElementType.input) {
                        if (element.input.iType == InputType.submit)
                            continue;
                        element.value = ((EditText) v).getText().toString();

                    } else {
                        String value = ((Spinner) v).getSelectedItem().toString();
                        for (FormOption opt : element.select.options)
                            if (opt.text.equals(value)) {
                                element.value = opt.value;
                                break;
                            }
                    }
                }

            // The amount comes from the shared amount field as a float string, so "100" becomes
            // "100.0"; an empty or invalid entry becomes "0".
            FormElement field = findFieldByLabel("amount");
            if (field != null)
                try {
                    field.value = "" + Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString());
                } catch (Exception ex) {
                    field.value = "0";
                }
        }

        private void setAmountVisible(Boolean visible) {
            findViewById(R.id.montoEditText).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * One dialog serves whichever task is running. setProgressVisible(true) creates it and
         * false dismisses and nulls it, so the progress updates in between rely on it being set.
         */
        private ProgressDialog progressDialog;

        /**
         * Each true call builds a new determinate dialog that cannot be cancelled, with a range of
         * 0 to 100.
         */
        private void setProgressVisible(Boolean visible) {
            if (visible) {
                progressDialog = new ProgressDialog(DoTransactActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("Procesando...");
                progressDialog.setMessage("");
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);

                progressDialog.show();
            } else {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        private void setProgressMessage(String message) {
            progressDialog.setMessage(message);
        }

        /**
         * Reads the values, then empties the container, so the fields are gone while the dialog is
         * up and Cancel leaves them gone; formData is kept, so the next click shows this dialog
         * again. Requires formData to contain amount and COSTO_TRANSACCION elements, because
         * findFieldByLabel returns null otherwise.
         */
        private void showConfirmDialog() {

            // The account is captured before clearFields, and the Aceptar callback uses this copy.
            final String accountNumber = ((EditText) findViewById(R.id.accountEditText)).getText().toString();
            readFieldValues();
            clearFields();

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(DoTransactActivity.this);
            builder.setTitle("Confirmar Transaccion");
            ScrollView sv = new ScrollView(DoTransactActivity.this);
            LinearLayout subCont = new LinearLayout(DoTransactActivity.this);
            subCont.setOrientation(LinearLayout.VERTICAL);
            subCont.setPadding(10, 0, 0, 0);
            TextView lbl;
            EditText et;

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("Producto");
            et = new EditText(DoTransactActivity.this);
            et.setText(app.product.description);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("Informacion");
            et = new EditText(DoTransactActivity.this);
            et.setText(app.product.info);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText(bankConfig.accountName);
            et = new EditText(DoTransactActivity.this);
            et.setText(accountNumber);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            // Mostrar Monto
            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("Monto");
            et = new EditText(DoTransactActivity.this);
            et.setText(findFieldByLabel("amount").value);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("Comision");
            et = new EditText(DoTransactActivity.this);
            et.setText(findFieldByLabel("COSTO_TRANSACCION").value);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);
            // The total adds the two string values, for example amount "100.0" and cost "10" give
            // 110.0, which is shown as "$110.0".
            float total = Float.parseFloat(findFieldByLabel("amount").value) + Float.parseFloat(findFieldByLabel("COSTO_TRANSACCION").value);
            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("Total a pagar");
            et = new EditText(DoTransactActivity.this);
            et.setText("$" + total);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            sv.addView(subCont);
            builder.setView(sv);

            // Aceptar passes the captured account and the current formData to startTransaction;
            // Cancel does nothing beyond closing.
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startTransaction(accountNumber, formData);
                }
            })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
        }

        /**
         * The amount is parsed on the main thread from the amount element and passed with the
         * account and addons as task params.
         */
        private void startTransaction(String account, final FormAddons formData) {
            final float amount = Float.parseFloat(findFieldByLabel("amount").value);
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setProgressVisible(true);
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    final String accountNumber = (String) params[0];
                    // The param is a boxed Float, and this cast unboxes it.
                    float amount = (float) params[1];
                    final FormAddons addons = (FormAddons) params[2];

                    publishProgress("Iniciando", 0);
                    final TransactionResponse result = new TransactionResponse();
                    result.opAccount = accountNumber;
                    result.resultCode = TransactionResponse.ResultCode.EN_PROCESO;
                    publishProgress("Obteniendo TRequestID", 5);
                    //======================================================================================
                    // Solicitar ID de transaccion

                    String trequestId = null;

                    RecargaClient client = new RecargaClient();
                    // 10 second timeout for the request id.
                    client.timeoutMillis = 10000;
                    try
                    {
                        trequestId = client.getTRequestId(app.username, app.password, app.licence);
                    } catch (Exception ex) {
                        // Without a TRequestID the task returns FRACASO right away, and
                        // onPostExecute shows it.
                        result.resultCode = TransactionResponse.ResultCode.FRACASO;
                        result.description = "Error obteniendo TRequestID";
                        return result;
                    }

                    //======================================================================================
                    // Realizar la transaccion
                    publishProgress("Realizando Transaccion", 10);

                    TransactionResponse txResult = null;
                    client.timeoutMillis = 15000;

                    // A failed submit leaves txResult null, which the polling loop below treats
                    // like an in-process result.
                    try {
                        // For service type 0 or 1 on operator 1 or 3, moduleId on the shared
                        // FormAddons object is zeroed and null addons are sent. Every other
                        // product sends the addons as built from the form.
                        if (((app.product.serviceType == 0) || (app.product.serviceType == 1))
                                && ((app.product.operatorId == 1) || (app.product.operatorId == 3))
                                && (addons != null)) {
                            addons.moduleId = 0;
                            txResult = client.doTransaction(trequestId, app.username, app.product.sku, accountNumber, amount, null);
                        } else
                            txResult = client.doTransaction(trequestId, app.username, app.product.sku, accountNumber, amount, addons);
                    } catch (Exception ex) {
                    }

					/* ********************************************************************************************
					 * Checar deposito
					 *********************************************************************************************/
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, 5);

                    // Esperar resultado maximo 1:30 minutos
                    long ticks = Calendar.getInstance().getTimeInMillis() + (1000 * 30 * 3);
                    // Progress starts at 15 and grows by 2 per publish, so 4 per pass: 15 and 17,
                    // then 19 and 21. Values above 100 are clamped when shown.
                    int ip = 15;
                    client.timeoutMillis = 20000;
                    // mientras no tenga respuesta o la respuesta sea EN_PROCESO
                    while ((txResult == null) || (txResult.resultCode == TransactionResponse.ResultCode.EN_PROCESO)) {
                        publishProgress("Espere...", ip);
                        ip += 2;

                        try {
                            Thread.sleep(2500);
                        } catch (Exception ex) {
                        }

                        publishProgress("Checando resultado...", ip);
                        ip += 2;

                        try {
                            txResult = client.checkTransaction(trequestId, app.username);
                            // Any status other than EN_PROCESO ends the task at once.
                            if (txResult.resultCode != TransactionResponse.ResultCode.EN_PROCESO)
                                return txResult;
                        } catch (Exception ex) {
                            txResult = null;
                        }
                        // The deadline is checked after each status call, so a slow 20 second call
                        // may run past 90 seconds before null is returned.
                        if (ticks < Calendar.getInstance().getTimeInMillis())
                            return null;
                        try {
                            Thread.sleep(2500);
                        } catch (Exception ex) {
                        }
                    }

                    return txResult;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    setProgressVisible(false);

                    // null means the deadline passed; it is shown as PENDIENTE with a timeout
                    // description, since the sale may still complete.
                    TransactionResponse txResult = (TransactionResponse) o;
                    if (txResult == null) {
                        txResult = new TransactionResponse();

                        txResult.resultCode = TransactionResponse.ResultCode.PENDIENTE;
                        txResult.description = "TIMEOUT EN LA OPERACION";
                    }

                    showResult(txResult);
                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                    super.onProgressUpdate(values);

                    String message = (String) values[0];
                    int percent = (Integer) values[1];
                    setProgressMessage(message);
                    percent = percent > 100 ? 100 : percent;
                    progressDialog.setProgress(percent);
                }
            };

            task.execute(account, amount, formData);
        }

        /**
         * Shows the transaction id, the result code via the enum's toString, the description and
         * the authorization. The positive button prints; the negative button returns to the main
         * activity.
         */
        private void showResult(final TransactionResponse result) {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(DoTransactActivity.this);
            builder.setTitle("Transaccion Finalizada");
            ScrollView sv = new ScrollView(DoTransactActivity.this);
            LinearLayout subCont = new LinearLayout(DoTransactActivity.this);
            subCont.setOrientation(LinearLayout.VERTICAL);
            subCont.setPadding(10, 0, 0, 0);
            TextView lbl;
            EditText et;

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("ID Transaccion");
            et = new EditText(DoTransactActivity.this);
            et.setText("" + result.transactionId);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("RESULTADO");
            et = new EditText(DoTransactActivity.this);
            et.setText("" + result.resultCode);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("MENSAJE");
            et = new EditText(DoTransactActivity.this);
            et.setText(result.description);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            lbl = new TextView(DoTransactActivity.this);
            lbl.setText("FOLIO AUTORIZACION");
            et = new EditText(DoTransactActivity.this);
            et.setText(result.authorization);
            et.setEnabled(false);
            subCont.addView(lbl);
            subCont.addView(et);

            sv.addView(subCont);
            builder.setView(sv);
            builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    printReceipt(result);
                }
            })
                    .setNegativeButton("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent = new Intent(DoTransactActivity.this, ATRecargaApp.getInstance().mainActivityClass);
                            startActivity(intent);


                        }
                    })
                    .show();
        }

        /**
         * Prints on a background thread. It always ends by posting ImpresionTerminada, which
         * returns to the main activity whether or not printing worked.
         */
        private void printReceipt(final TransactionResponse result) {
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setProgressVisible(true);
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    final TransactionResponse result = (TransactionResponse) params[0];

                    float amount;

                    //======================================================================================
                    // #Imprimir Recibo

                    publishProgress("Conectando con impresora", 0);

                    // If no printer is configured this call throws, and the catch absorbs it; the
                    // null checks below then take the not-connected branch.
                    try {
                        // Conectamos con el agente
                        ATRecargaApp.getInstance().printer.connect();

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                        }
                    } catch (Exception ex) {
                    }

                    // Waits up to 30 more seconds, checking the state once a second and reporting
                    // 1 to 30 percent.
                    if (ATRecargaApp.getInstance().printer != null && !(ATRecargaApp.getInstance().printer.getState() == PrinterConnection.State.connected))
                        for (int i = 1; i <= 30; i++) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }
                            if (ATRecargaApp.getInstance().printer.getState() == PrinterConnection.State.connected)
                                break;

                            publishProgress("Conectando con impresora", i);
                        }

                    if (ATRecargaApp.getInstance().printer != null && ATRecargaApp.getInstance().printer.getState() == PrinterConnection.State.connected) {

                        // Fixed price, or else the typed amount; an unparsable amount leaves 0.
                        amount = app.product.price > 0 ? app.product.price : 0;
                        if (amount == 0) {
                            try {
                                amount = Float.parseFloat(((EditText) findViewById(R.id.montoEditText)).getText().toString());
                            } catch (Exception ex) {
                            }
                        }

                        publishProgress("imprimiendo...", 70);

                        try {
                            PrinterConnection connection = ATRecargaApp.getInstance().printer;
                            byte[] formatNormal = {};
                            byte[] formatNormalWhiteBack = {};
                            byte[] formatLargeBold = {};
                            byte[] formatLargeWhiteBackBold = {};
                            byte[] formatSmall = {};

                            // The receipt is written as pairs of a label line and a value line,
                            // with the byte arrays sent as is before the text that follows.
                            connection.writeText("\r\n");
                            connection.writeBytes(formatNormal);
                            connection.writeBytes(formatLargeWhiteBackBold);
                            connection.writeText(app.clientName + "\r\n");
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("Operador" + "\r\n");

                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatLargeWhiteBackBold);
                            connection.writeText(bankConfig.name + "\r\n");
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText(bankConfig.accountName + "\r\n");

                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatLargeWhiteBackBold);
                            connection.writeText(result.opAccount + "\r\n");
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("Monto" + "\r\n");

                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("" + amount + "\r\n");
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("Resultado" + "\r\n");

                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("" + result.description + "\r\n");
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("Autorizacion" + "\r\n");

                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatLargeWhiteBackBold);
                            connection.writeText("" + result.authorization + "\r\n");
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("Cajero" + "\r\n");

                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatLargeWhiteBackBold);
                            connection.writeText(ATRecargaApp.getInstance().username + "\r\n");
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("Fecha y Hora" + "\r\n");

                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText((new Date().toString()) + "\r\n");
                            connection.writeBytes(formatLargeWhiteBackBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText(result.transactionId + "\r\n");

                            // Print items, when present, are appended; each label and data line is
                            // written only if it is non-empty.
                            List<PrintItem> printItems = result.printItems;
                            if (printItems != null)
                                for (PrintItem item : printItems) {
                                    if (item.label != null && item.label.length() > 0) {
                                        connection.writeBytes(formatLargeBold);
                                        connection.writeBytes(formatSmall);
                                        connection.writeText(item.label + "\r\n");
                                    }
                                    if (item.data != null && item.data.length() > 0) {
                                        connection.writeBytes(formatLargeBold);
                                        connection.writeBytes(formatSmall);
                                        connection.writeText(item.data + "\r\n");
                                    }
                                }

                            connection.writeBytes(formatNormalWhiteBack);
                            connection.writeBytes(new byte[] {});
                            connection.writeBytes(new byte[] {});
                            // Prints the last six digits of the transaction id, for example
                            // 123456789 prints 456789.
                            connection.writeText("" + (result.transactionId % 1000000));
                            connection.writeBytes(new byte[] {});
                            connection.writeBytes(formatLargeBold);
                            connection.writeBytes(formatSmall);
                            connection.writeText("Gracias" + "\r\n");
                            connection.writeText("\r\n\n");

                            publishProgress("Impresi\u00f3n finalizada", 100);
                        } catch (Exception ex) {
                            // The error stays on screen for 10 seconds before the task ends;
                            // onPostExecute still posts ImpresionTerminada.
                            publishProgress("Error imprimiendo", 100);
                            try {
                                Thread.sleep(10000);
                            } catch (Exception e) {
                            }
                            return null;
                        }
                        try {
                            // A short pause after writing before the dialog closes.
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    } else {
                        // The message stays visible for 10 seconds before navigation.
                        publishProgress("No se pudo conectar con impresora", 100);
                        try {
                            Thread.sleep(10000);
                        } catch (Exception ex) {
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    setProgressVisible(false);
                    
                    // Sent with a null obj; the handler's ImpresionTerminada case opens the main
                    // activity.
                    handler.obtainMessage(TransactionTask.MessageType.ImpresionTerminada.ordinal(), null).sendToTarget();

                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                    super.onProgressUpdate(values);

                    String message = (String) values[0];
                    int percent = (Integer) values[1];
                    setProgressMessage(message);
                    percent = percent > 100 ? 100 : percent;
                    progressDialog.setProgress(percent);
                }
            };

            task.execute(result);
        }
    }

}
