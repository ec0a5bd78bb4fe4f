/*
 * Drives the top-up screen under Robolectric. Each test signs in, loads catalogs, and picks a
 * product by SKU into app.product before the activity is built, so the screen starts on that
 * product. The tests cover a plain phone top-up, the bill form fetched by GetInfo through to the
 * result dialog, printing the receipt to a shadow Bluetooth socket, retrying after a refused
 * GetInfo, the path with no printer, and filling the account from the barcode scanner. Dialogs are
 * found as the latest shown one, so each step must wait for its dialog before reading it.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import brisabex.darc.RecargaClient.FormElement;
import brisabex.darc.ws.transactWs;
import brisabex.etraders.R;
import util.PrinterConnection;

/** The top-up screen, its server form, the receipt and the scanner. */
public class TransactTest extends AppTestBase {

	private DoTransactActivity open(String sku) throws InterruptedException {
		signInAndLoadCatalogs("vendedor1", "clave123");
		// The loop does not stop at the first match, so the last product with that SKU wins. If
		// none matches, app.product keeps its earlier value.
		for (Product p : app.getProducts())
			if (p.sku.equals(sku))
				app.product = p;
		return Robolectric.buildActivity(DoTransactActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Every text shown under v, one per line. */
	private static String texts(View v) {
		// Depth first, in child order. EditTexts and buttons count as TextViews, so an empty field
		// adds a blank line; e.g. "referencia\n\n" is a label followed by its empty field.
		if (v instanceof ViewGroup) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			return sb.toString();
		}
		return v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
	}

	private static AlertDialog dialog() {
		// This may be a DatePickerDialog, since that is an AlertDialog too. It can also be a
		// dialog left over from an earlier step.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog d) {
		// Gives null when no dialog has been shown.
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	private static void positive(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void topUpEndsWithCheckTransactionMessage_badAccountRefusedFirst() throws Exception {
		DoTransactActivity a = open("TEL020");
		type(a, R.id.accountEditText, "55123");
		a.findViewById(R.id.applyButton).performClick();
		// "55123" fails the account check before any confirmation, so no dialog appears at all.
		assertNull(dialog());

		type(a, R.id.accountEditText, "5512345678");
		a.findViewById(R.id.applyButton).performClick();
		AlertDialog confirm = dialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Numero celular: 5512345678"));
		positive(confirm);
		// The server answers this top-up with the no-transaction message and transaction id 0, and
		// the screen shows both in errorMsg.
		waitFor(() -> text(a, R.id.errorMsg).startsWith("No existe transaccion asociada al TRequestID"));
		assertTrue(text(a, R.id.errorMsg).contains("TransactionID:\t\t0"));
	}

	/** The form's field for the element of that name. */
	private static EditText field(ViewGroup form, String name) {
		// Only direct children of the form that are tagged with a FormElement are matched. Returns
		// null when no field has that name.
		for (int i = 0; i < form.getChildCount(); i++)
			if (form.getChildAt(i).getTag() instanceof FormElement
					&& ((FormElement) form.getChildAt(i).getTag()).name.equals(name))
				return (EditText) form.getChildAt(i);
		return null;
	}

	/**
	 * Runs the LUZ form to its result dialog (account, GetInfo, amount and reference, the empty due
	 * date picked from a picker that opens on today, confirm).
	 */
	private DoTransactActivity formTopUp() throws Exception {
		DoTransactActivity a = open("LUZ");
		// The amount field stays hidden until the form comes back from GetInfo.
		assertEquals(View.GONE, a.findViewById(R.id.montoEditText).getVisibility());
		type(a, R.id.accountEditText, "123456789012");
		a.findViewById(R.id.applyButton).performClick();
		ViewGroup form = a.findViewById(R.id.form);
		waitFor(() -> form.getChildCount() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.montoEditText).getVisibility());
		// COSTO_TRANSACCION is a label with its value 10, then the referencia and vencimiento
		// labels, each with an empty field.
		assertEquals("COSTO_TRANSACCION\n10\nreferencia\n\nvencimiento\n\n", texts(form));
		type(a, R.id.montoEditText, "150");
		field(form, "referencia").setText("REF123");
		// The due-date field is empty, so its picker opens on today's date.
		field(form, "vencimiento").performClick();
		DatePickerDialog picker = (DatePickerDialog) dialog();
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
		assertEquals(today.get(Calendar.YEAR), picker.getDatePicker().getYear());
		positive(picker);
		// The field shows the picked date as dd/MM/yyyy.
		String picked = new SimpleDateFormat("dd/MM/yyyy").format(today.getTime());
		waitFor(() -> field(form, "vencimiento").getText().toString().equals(picked));

		a.findViewById(R.id.applyButton).performClick();
		assertEquals("Confirmar Transaccion", title(dialog()));
		// Total = amount 150.0 + COSTO_TRANSACCION 10 = $160.0.
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("123456789012\nMonto\n150.0\nComision\n10\nTotal a pagar\n$160.0"));
		positive(dialog());
		waitFor(() -> "Transaccion Finalizada".equals(title(dialog())));
		return a;
	}

	@Test
	public void formTopUpShowsResultAndChargesBalance() throws Exception {
		formTopUp();
		String shown = texts(dialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("ID Transaccion\n100001\nRESULTADO\nEXITO\nMENSAJE\nTransaccion exitosa\nFOLIO AUTORIZACION\n012648\n"));
		// Only the 150 amount is taken from the 1000.00 the server starts with, giving 850.00, not
		// the 160 total.
		assertEquals("850.00", new transactWs().getBalance("vendedor1", "clave123"));
	}

	@Test
	public void printWritesReceiptToPrinterSocket() throws Exception {
		String address = "00:11:22:33:44:55";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The device must be bonded so the printer connection to that address can be opened.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(address)));
		app.printerAddress = address;
		app.printer = new PrinterConnection(address);
		app.clientName = "Abarrotes La Esquina";
		BluetoothSocket socket = adapter.getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The drain thread copies every byte the socket receives into printed, under a lock,
		// because waitFor reads the buffer from the test thread. read() blocks until data arrives;
		// -1 or any exception ends the thread.
		Thread drain = new Thread(() -> {
			try {
				for (int b; (b = sink.read()) >= 0; )
					synchronized (printed) {
						printed.write(b);
					}
			} catch (Exception end) {
			}
		});
		// As a daemon, the thread never keeps the JVM alive if the sink stays open.
		drain.setDaemon(true);
		drain.start();

		formTopUp();
		// Accepting the result dialog starts the print.
		positive(dialog());
		waitFor(() -> {
			synchronized (printed) {
				// The test treats "Gracias" as the end of the receipt.
				return printed.toString().contains("Gracias");
			}
		});
		drain.interrupt();
		String receipt = printed.toString("UTF-8");
		// Receipt lines end in CRLF. The fee prints as $10.00 here, but as 10 on the form.
		for (String s : new String[] {"Abarrotes La Esquina\r\n", "Luz\r\nNumero de servicio\r\n123456789012\r\n",
				"Monto\r\n150.0\r\n", "Autorizacion\r\n012648\r\nCajero\r\nvendedor1\r\n", "\r\n100001\r\n",
				"Producto\r\nPago de Luz\r\n", "Comision\r\n$10.00\r\n", "referencia\r\nREF123\r\n"})
			assertTrue(receipt, receipt.contains(s));
		assertEquals(PrinterConnection.State.connected, app.printer.getState());
	}

	@Test
	public void formRefusedByGetInfoIsAskedForAgain() throws Exception {
		DoTransactActivity a = open("LUZ");
		type(a, R.id.accountEditText, "123456789012");
		// A wrong password makes GetInfo refuse the form.
		app.password = "otra";
		TextView apply = a.findViewById(R.id.applyButton);
		apply.performClick();
		// The apply button's label returns to its first text, which shows the screen is ready to
		// ask for the form again.
		waitFor(() -> apply.getText().toString().equals("Aplicar Transacci\u00f3n"));
		app.password = "clave123";
		apply.performClick();
		ViewGroup form = a.findViewById(R.id.form);
		waitFor(() -> form.getChildCount() > 0);
	}

	@Test
	public void printWithoutPrinterSaysSoAndReturnsToMain() throws Exception {
		assertNull(app.printer);
		DoTransactActivity a = formTopUp();
		// With no printer set, accepting the result dialog opens the main activity instead of
		// printing.
		positive(dialog());
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(app.mainActivityClass.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scanResultFillsAccount() throws Exception {
		DoTransactActivity a = open("TEL050");
		// The permission is granted before the click, so the scanner intent starts instead of a
		// permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		View scan = null;
		ViewGroup root = (ViewGroup) a.findViewById(R.id.accountEditText).getParent();
		// The scan button is found by its text among the account field's siblings. If it is
		// missing, scan stays null and the click below throws.
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof TextView && ((TextView) root.getChildAt(i)).getText().toString()
					.equals(a.getString(R.string.leer_codigo_barras)))
				scan = root.getChildAt(i);
		scan.performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		// The result is matched by request code 3000, and the scanned text comes back in the
		// SCAN_RESULT extra.
		assertEquals(3000, started.requestCode);
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5512345678"));
		assertEquals("5512345678", text(a, R.id.accountEditText));
	}
}
