/*
 * Drives the login screen, opened by its launcher intent, through several flows: a sign-in, a
 * failed sign-in, a saved account chosen from the dropdown, the licence form in the settings menu,
 * the printer choice and password recovery. Each flow types into the screen's views and clicks. It
 * then waits on the main looper for what the server's reply produces: a started activity, a toast,
 * a dialog or a result text. Started intents are consumed as they are read, so each assertion sees
 * only what the flow under test started.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brisabex.etraders.R;
import support.CredentialStore;

public class LoginActivityTest extends AppTestBase {

	/** LoginActivity as the manifest's launcher intent opens it. */
	private LoginActivity launch() {
		// Reading the launch intent from the package manager also checks that the manifest makes
		// LoginActivity the launcher entry.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Waits for the activity the screen starts, and for the catalogs a login loads. */
	private Intent waitForMainScreen(LoginActivity a) throws InterruptedException {
		// peekNextStartedActivity leaves the intent in place while waiting; it is consumed only
		// once the products, operators and packs the login loads have all arrived, so later
		// assertions on app state see them.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null && app.getProducts() != null
				&& app.getOperators() != null && app.carriersPacks != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void logInOpensTheCarrierListAndSavesTheAccount() throws Exception {
		LoginActivity a = launch();
		type(a, R.id.accountACText, "vendedor1");
		type(a, R.id.claveDeAcceso, "clave123");
		((CheckBox) a.findViewById(R.id.guardar_credenciales)).setChecked(true);
		a.findViewById(R.id.loginButton).performClick();

		assertEquals(CarriersListActivity.class.getName(), waitForMainScreen(a).getComponent().getClassName());
		assertEquals("Abarrotes La Esquina", app.clientName);
		assertEquals("1000.00", app.bolsa);
		assertNotNull(app.getSavedAccounts().findByUsername("vendedor1"));
		assertEquals("vendedor1", new CredentialStore(app).loadUsername());
	}

	@Test
	public void wrongPasswordShowsTheRegisterLink() throws Exception {
		LoginActivity a = launch();
		type(a, R.id.accountACText, "vendedor1");
		type(a, R.id.claveDeAcceso, "otra");
		a.findViewById(R.id.loginButton).performClick();

		// A failed login shows the recovery link, so waiting for it gives a single condition that
		// the reply has been handled before the toast is read.
		waitFor(() -> a.findViewById(R.id.link_to_register).getVisibility() == View.VISIBLE);
		assertEquals("Cuenta no válida", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void savedAccountIsOfferedAndLogsIn() throws Exception {
		// What logins with guardar_credenciales checked leave behind.
		// Two accounts saved, vendedor2 last; vendedor1 is then chosen.
		CredentialStore store = new CredentialStore(app);
		for (String[] account : new String[][] {{"vendedor1", "clave123"}, {"vendedor2", "clave456"}}) {
			app.username = account[0];
			app.password = account[1];
			app.saveSettings();
			store.saveUsername(app.username);
			store.savePassword(app.password);
		}
		// With the app's credentials cleared, the login can only take them from the account chosen
		// below.
		app.username = app.password = "";

		LoginActivity a = launch();
		AutoCompleteTextView account = (AutoCompleteTextView) a.findViewById(R.id.accountACText);
		assertEquals("vendedor1", account.getAdapter().getItem(0));
		// Choosing it in the dropdown, as a tap on the popup's row does.
		account.showDropDown();
		// The popup's content view is the list of suggestions, so row 0 is vendedor1.
		ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		// Choosing the account fills in its saved password and logs in without loginButton being
		// pressed.
		assertEquals("clave123", ((EditText) a.findViewById(R.id.claveDeAcceso)).getText().toString());
		assertEquals(CarriersListActivity.class.getName(), waitForMainScreen(a).getComponent().getClassName());
		assertEquals("vendedor1", app.username);
	}

	@Test
	public void bindingTheLicenceIsRefused() throws Exception {
		LoginActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.action_settings);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Children 1, 3 and 5 of the form are the text fields filled here.
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		((EditText) form.getChildAt(1)).setText("admin1");
		((EditText) form.getChildAt(3)).setText("admin123");
		((EditText) form.getChildAt(5)).setText("vendedor1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The refusal shows only as a toast after the server replies, so the wait itself is the
		// assertion and fails by timing out.
		waitFor(() -> "Error: Revise datos de cuenta tipo admin".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void chosenPrinterIsKeptAcrossARestart() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Impresora");
		// The printer menu lists bonded devices, so the one bonded device becomes item 0, shown as
		// its name and address.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		LoginActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.printer_ame);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Impresora\n00:11:22:33:44:55", dialog.getListView().getAdapter().getItem(0).toString());
		shadowOf(dialog).clickOnItem(0);

		assertEquals("00:11:22:33:44:55", app.printerAddress);
		assertNotNull(app.printer);
		// Clearing both fields and calling onCreate again imitates a restart: the address must
		// come back from stored settings and the printer be rebuilt from it.
		app.printerAddress = null;
		app.printer = null;
		app.onCreate();
		assertEquals("00:11:22:33:44:55", app.printerAddress);
		assertNotNull(app.printer);
	}

	@Test
	public void passwordRecoveryShowsTheServiceAnswer() throws Exception {
		LoginActivity a = launch();
		a.findViewById(R.id.link_to_register).performClick();
		PassRecoveryActivity r = Robolectric.buildActivity(PassRecoveryActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		TextView result = (TextView) r.findViewById(R.id.recovery_result);
		type(r, R.id.recovery_username, "vendedor1");

		type(r, R.id.recovery_email, "vendedor1@example.com");
		r.findViewById(R.id.recovery_button).performClick();
		waitFor(() -> result.getText().length() > 0);
		// The answer masks the email: "vendedor1" keeps its first three characters and the other
		// six become '*'.
		assertEquals("Se enviaron a ven******@example.com las instrucciones para restablecer la clave de vendedor1",
				result.getText().toString());

		type(r, R.id.recovery_email, "otro@example.com");
		r.findViewById(R.id.recovery_button).performClick();
		// The wait checks for the "No existe" prefix because the first answer stays on screen
		// until the second replaces it.
		waitFor(() -> result.getText().toString().startsWith("No existe"));
		assertEquals("No existe una cuenta con ese usuario y correo", result.getText().toString());
	}
}
