/*
 * Drives the change screen for the signed-in account through its two modes, account password and
 * local sales code, by typing into its fields and pressing Aceptar. The success cases check the
 * confirmation dialog and then that the new value reached each place it is kept: the app object,
 * the saved accounts, the server's balance call and the sales code store. The failure cases feed a
 * table of inputs to one screen in turn. They check that each input gives its own toast and that
 * nothing changes.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import brisabex.darc.ws.transactWs;
import brisabex.etraders.R;
import storage.SalesCodeStore;

public class AccountScreensTest extends AppTestBase {

	/** ChangePassword for the signed-in vendedor1, with the given option chosen. */
	private ChangePassword open(int option) {
		// These are the credentials the server's data accepts, and the current password typed into
		// the form must match app.password.
		app.username = "vendedor1";
		app.password = "clave123";
		ChangePassword a = openFromMainMenu(R.id.action_change_password, ChangePassword.class);
		// The option picks which value the form changes: rb_login for the account password,
		// rb_niplocal for the sales code.
		a.findViewById(option).performClick();
		return a;
	}

	/** Types the current, new and confirmation values and presses Aceptar. */
	private static void submit(ChangePassword a, String current, String new1, String new2) {
		((TextView) a.findViewById(R.id.nip)).setText(current);
		((TextView) a.findViewById(R.id.nip_nuevo1)).setText(new1);
		((TextView) a.findViewById(R.id.nip_nuevo2)).setText(new2);
		a.findViewById(R.id.AceptarCambioPassBtn).performClick();
	}

	private static String dialogMessage() throws InterruptedException {
		// The dialog appears only after the server's reply is handled, so the main looper is idled
		// until it exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void changedPasswordIsTheOneTheServiceTakes() throws Exception {
		ChangePassword a = open(R.id.rb_login);
		submit(a, "clave123", "nueva456", "nueva456");

		assertEquals("La clave fue actualizada con exito", dialogMessage());
		assertEquals("nueva456", app.password);
		assertEquals("nueva456", app.getSavedAccounts().findByUsername("vendedor1").password);
		// The balance call succeeds with the new password and returns null with the old one, which
		// shows the server itself took the change and not only the app's copy.
		assertEquals("1000.00", new transactWs().getBalance("vendedor1", "nueva456"));
		assertNull(new transactWs().getBalance("vendedor1", "clave123"));
	}

	@Test
	public void changedSalesCodePersists() throws Exception {
		ChangePassword a = open(R.id.rb_niplocal);
		// An empty current code is accepted here because the store holds "" before any code is
		// set, as eachSalesCodeCheckShowsItsToast asserts.
		submit(a, "", "4321", "4321");

		assertEquals("El codigo de venta ha sido actualizado con exito", dialogMessage());
		// reload rereads the app-wide store, and a newly built SalesCodeStore reads the same
		// storage, so both show the code was written and not just held in memory.
		ATRecargaApp.getSalesCodeStore().reload();
		assertEquals("4321", ATRecargaApp.getSalesCodeStore().getCode());
		assertEquals("4321", new SalesCodeStore(app).getCode());
	}

	// ---- the checks before any call ----

	@Test
	public void eachPasswordCheckShowsItsToastAndCallsNothing() throws Exception {
		ChangePassword a = open(R.id.rb_login);
		String length = "La clave nueva debe de al menos 6 caracteres y no debe iniciar o terminar con espacios";
		// Each case breaks one rule: a wrong current password, a 5-character new value, a leading
		// space, a trailing space, and a mismatched confirmation. Because the same screen is
		// reused, each row also shows that the earlier rejections left the form usable.
		String[][] cases = {
				{"clave12", "nueva456", "nueva456", "Clave actual no es la misma con que se entro"},
				{"clave123", "corta", "corta", length},
				{"clave123", " nueva456", " nueva456", length},
				{"clave123", "nueva456 ", "nueva456 ", length},
				{"clave123", "nueva456", "nueva457", "La confirmacion de la clave nueva, no es igual"}};
		for (String[] c : cases) {
			submit(a, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, a.findViewById(R.id.AceptarCambioPassBtn).getVisibility());
		}
		// After idling, the absence of a dialog and the unchanged password and balance show that
		// no rejected submit reached the server.
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("clave123", app.password);
		assertEquals("1000.00", new transactWs().getBalance("vendedor1", "clave123"));
	}

	@Test
	public void eachSalesCodeCheckShowsItsToast() throws Exception {
		ChangePassword a = open(R.id.rb_niplocal);
		// "1" differs from the empty stored code, "123" is shorter than 6 characters, and the last
		// row differs only in the confirmation.
		String[][] cases = {
				{"1", "4321", "4321", "Codigo de venta ingresado es incorrecto"},
				{"", "123", "123",
						"El codigo nuevo debe de al menos 6 caracteres y no debe iniciar o terminar con espacios"},
				{"", "4321", "4322", "La confirmacion del codigo de venta no es igual"}};
		for (String[] c : cases) {
			submit(a, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", new SalesCodeStore(app).getCode());
	}
}
