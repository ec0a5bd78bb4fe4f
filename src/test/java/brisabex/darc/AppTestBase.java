package brisabex.darc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
		server = SoapServicesStandIn.start(0, Paths.get("stubs/services/data.json"));
		app = ATRecargaApp.getInstance();
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("url_default_platform", server.url()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, failing after 20 seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Signs in as a user of the data file and loads the catalogs as a login does. */
	protected void signInAndLoadCatalogs(String username, String password) throws InterruptedException {
		app.username = username;
		app.password = password;
		Product.loadProducts();
		Operator.loadOperators();
		waitFor(() -> app.getProducts() != null && app.getOperators() != null && !app.getOperators().isEmpty());
	}
}
