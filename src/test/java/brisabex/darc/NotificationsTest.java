/*
 * Checks the payment notification query screen reached from the main menu: its date range and the
 * table it fills from the server's reply. It also checks what a tapped row does depending on its
 * state, the storage permission request, and accepting a notification on the screen a row opens.
 * The table is read from the view tree with the header row first, and rows are tapped by the text
 * of their first cell, so tests follow notifications by ID rather than by position. After an
 * acceptance the same query is run again to see the change the server recorded.
 */
package brisabex.darc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import brisabex.etraders.R;

public class NotificationsTest extends AppTestBase {

	/**
	 * Milliseconds per day, used to turn the picker's minimum date into whole days.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private QryNotificacionesPagoActivity open() {
		app.username = "vendedor1";
		app.password = "clave123";
		// Storage is granted here, while deniedStorageIsNotAskedAgainWithoutRationale opens the
		// screen without it to see the request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return openFromMainMenu(R.id.action_qry_notificaciones_pago, QryNotificacionesPagoActivity.class);
	}

	private static String daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		// Same dd/MM/yyyy form the date fields show; daysAgo(0) is today.
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}

	/** Presses the query button and waits for it to come back. */
	private static void query(QryNotificacionesPagoActivity a) throws InterruptedException {
		View button = a.findViewById(R.id.consulta_transacciones);
		button.performClick();
		// The condition is checked only after the main looper is idled, so a reply that has
		// arrived has been handled by the time it passes.
		waitFor(() -> button.getVisibility() == View.VISIBLE);
	}

	/** QueryTableView: HorizontalScrollView > TableLayout. */
	private static TableLayout tableLayout(QryNotificacionesPagoActivity a) {
		return (TableLayout) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.selectoption_id)).getChildAt(0)).getChildAt(0);
	}

	/** The table's rows (header first), each as its trimmed cell texts. */
	private static List<List<String>> table(QryNotificacionesPagoActivity a) {
		TableLayout table = tableLayout(a);
		List<List<String>> rows = new ArrayList<>();
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			List<String> cells = new ArrayList<>();
			for (int c = 0; c < row.getChildCount(); c++)
				cells.add(((TextView) row.getChildAt(c)).getText().toString().trim());
			rows.add(cells);
		}
		return rows;
	}

	private static void tapRow(QryNotificacionesPagoActivity a, String id) {
		List<List<String>> rows = table(a);
		// Starts at 1 to skip the header, and clicks every row whose first cell matches.
		for (int r = 1; r < rows.size(); r++)
			if (rows.get(r).get(0).equals(id))
				tableLayout(a).getChildAt(r).performClick();
	}

	private static List<String> column(List<List<String>> rows, int c) {
		List<String> out = new ArrayList<>();
		for (List<String> row : rows.subList(1, rows.size()))
			out.add(row.get(c));
		return out;
	}

	@Test
	public void queryShowsTheRangeAndAnAuthorizedRowExplainsItself() throws Exception {
		QryNotificacionesPagoActivity a = open();
		assertEquals(daysAgo(0), ((TextView) a.findViewById(R.id.f1ET)).getText().toString());
		assertEquals(daysAgo(0), ((TextView) a.findViewById(R.id.f2ET)).getText().toString());
		TextView from = (TextView) a.findViewById(R.id.f1ET);
		// A start date that is not a date gives an empty table, without even a header row.
		from.setText("hoy");
		query(a);
		assertEquals(0, tableLayout(a).getChildCount());

		from.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The picker's lower bound lies about three months back; the 85 to 93 day range allows for
		// months of different lengths.
		long minDays = (System.currentTimeMillis() - picker.getDatePicker().getMinDate()) / DAY;
		assertTrue(minDays + " days", minDays >= 85 && minDays <= 93);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -5);
		// The date five days back is chosen, and confirming must write it into the field in the
		// same form daysAgo builds.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> from.getText().toString().equals(daysAgo(5)));
		query(a);

		List<List<String>> rows = table(a);
		assertEquals(asList("ID", "FechaDeposito", "Banco", "Monto", "Referencia", "Estado", "Informacion", "Aceptar"),
				rows.get(0));
		assertEquals(asList("501", "502", "503"), column(rows, 0));
		// The Aceptar column is "1" for rows that can still be accepted and empty for 502, which
		// the dialog reports as already authorized.
		assertEquals(asList("1", "", "1"), column(rows, 7));

		tapRow(a, "502");
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Esta transacción ya ha sido autorizada y procesada previamente",
				shadowOf(info).getMessage().toString());
	}

	@Test
	public void deniedStorageIsNotAskedAgainWithoutRationale() {
		// Opened without storage granted, so the screen asks for it on start.
		QryNotificacionesPagoActivity a = openFromMainMenu(R.id.action_qry_notificaciones_pago, QryNotificacionesPagoActivity.class);
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// After a denial with no rationale, the last request is still the same object, so the
		// screen did not ask again.
		assertSame(asked, shadowOf(a).getLastRequestedPermission());
	}

	@Test
	public void acceptedNotificationIsNoLongerToBeAccepted() throws Exception {
		QryNotificacionesPagoActivity a = open();
		query(a);
		tapRow(a, "501");
		Intent accept = shadowOf(a).getNextStartedActivity();
		assertEquals(AceptarTyCCompraActivity.class.getName(), accept.getComponent().getClassName());
		// pnid carries the tapped row's numeric ID.
		assertEquals(501, accept.getIntExtra("pnid", 0));

		AceptarTyCCompraActivity t = Robolectric.buildActivity(AceptarTyCCompraActivity.class, accept).setup().get();
		assertTrue(((TextView) t.findViewById(R.id.notification_info)).getText().toString().contains("REF0501"));
		TextView result = (TextView) t.findViewById(R.id.ack_result);
		t.findViewById(R.id.accept_button).performClick();
		waitFor(() -> result.getText().length() > 0);
		assertEquals("Notificacion 501 aceptada", result.getText().toString());

		query(a);
		List<List<String>> rows = table(a);
		// After the acceptance, 503 is no longer listed and both remaining rows are AUTORIZADA,
		// with nothing left to accept.
		assertEquals(asList("501", "502"), column(rows, 0));
		assertEquals(asList("AUTORIZADA", "AUTORIZADA"), column(rows, 5));
		assertEquals(asList("", ""), column(rows, 7));
	}
}
