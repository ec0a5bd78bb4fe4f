/*
 * Gives each screen test a fresh server and the app wired to it. It also provides helpers for
 * waiting on results handled through the main looper, reaching a screen through the main menu, and
 * loading the catalogs a login would load. Subclasses share the app instance held here across all
 * their steps.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SoapServicesStandIn;

/**
 * Starts the services stand-in on a free port for each test and points the app's URL setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected SoapServicesStandIn server;
	protected ATRecargaApp app;

	@Before
	public void startServer() throws Exception {
		// Port 0 is passed for a free port, so the URL written below must be read back from the
		// server rather than built here.
		server = SoapServicesStandIn.start(0, Paths.get("stubs/services/data.json"));
		app = ATRecargaApp.getInstance();
		// commit writes the preference synchronously, so the setting is in place before the test
		// opens any screen.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("url_default_platform", server.url()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, failing after 20 seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked after each idle, so one that already holds returns without
		// sleeping; otherwise it is checked every 50 ms until 20 s have passed.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs the messages posted to the main looper so far, such as reply callbacks,
			// which the test thread must run itself.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Opens the main screen, taps the item of its options menu and builds the screen that the item starts.
	 * The main screen does not call super.onCreateOptionsMenu, so Robolectric records no options menu:
	 * the screen inflates its menu into one made here, and the item is dispatched as the window does.
	 */
	protected <T extends Activity> T openFromMainMenu(int itemId, Class<T> screen) {
		Activity main = Robolectric.buildActivity(app.mainActivityClass.asSubclass(Activity.class)).setup().get();
		Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId)));
		// getNextStartedActivity consumes the recorded intent, so a later call in the test sees
		// only activities started after this one.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Signs in as a user of the data file and loads the catalogs as a login does. */
	protected void signInAndLoadCatalogs(String username, String password) throws InterruptedException {
		app.username = username;
		app.password = password;
		Product.loadProducts();
		Operator.loadOperators();
		// The operator list must be non-empty as well as set, while the product list need only be
		// set.
		waitFor(() -> app.getProducts() != null && app.getOperators() != null && !app.getOperators().isEmpty());
	}
}
