/*
 * The program's start, not a test: starts the SOAP services stand-in (SoapServicesStandIn, which
 * replaces the app's services that can't be had here), points the app's URL setting at it, opens
 * the manifest's launcher activity under Robolectric, logs in with the data file's first user and
 * prints the rows of the carrier list.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisabex.darc.ATRecargaApp;
import brisabex.darc.CarriersListActivity;
import brisabex.darc.LoginActivity;
import brisabex.etraders.R;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Path dataFile = Paths.get("stubs/services/data.json");
		SoapServicesStandIn server = SoapServicesStandIn.start(0, dataFile);
		try {
			Application context = RuntimeEnvironment.getApplication();
			context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
					.putString("url_default_platform", server.url()).commit();

			JsonObject user = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject();

			// The launcher activity, as the manifest declares it.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launch == null)
				launch = new Intent(context, LoginActivity.class);
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
			((TextView) login.findViewById(R.id.accountACText)).setText(user.get("username").getAsString());
			((TextView) login.findViewById(R.id.claveDeAcceso)).setText(user.get("password").getAsString());
			login.findViewById(R.id.loginButton).performClick();

			// Login and the catalogs run on background threads; their results reach the main looper.
			Intent next = null;
			ATRecargaApp app = ATRecargaApp.getInstance();
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (next == null)
					next = shadowOf(login).getNextStartedActivity();
				if (next != null && app.getOperators() != null && app.getProducts() != null && !app.getProducts().isEmpty())
					break;
				Thread.sleep(100);
			}
			Assert.assertNotNull("login did not open the main screen", next);
			Assert.assertEquals(CarriersListActivity.class.getName(), next.getComponent().getClassName());

			CarriersListActivity carriers = Robolectric.buildActivity(CarriersListActivity.class, next).setup().get();
			ListView list = (ListView) carriers.findViewById(R.id.carrierlistView);
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				System.out.println(((TextView) row.findViewById(R.id.textView1)).getText());
			}
		} finally {
			server.stop();
		}
	}
}
