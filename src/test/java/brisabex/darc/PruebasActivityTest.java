/*
 * Signs in, opens the test screen from the main menu, and checks its two tabs and the first tab's
 * badge of 10. It then presses the last view on the screen and waits for the balance to be logged.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import brisabex.etraders.R;

public class PruebasActivityTest extends AppTestBase {

	@Test
	public void buildsTwoTabsAndLogsTheBalance() throws Exception {
		app.username = "vendedor1";
		app.password = "clave123";
		PruebasActivity a = openFromMainMenu(R.id.action_pruebas, PruebasActivity.class);
		TabLayout tabs = (TabLayout) a.findViewById(R.id.PackId);
		assertEquals(2, tabs.getTabCount());
		assertEquals(10, tabs.getTabAt(0).getBadge().getNumber());

		ViewGroup screen = (ViewGroup) tabs.getParent();
		// The last child of the tabs' parent is pressed; the test relies on it being the control
		// that asks for the balance.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		waitFor(() -> !ShadowLog.getLogsForTag("exampleco pruebas").isEmpty());
		assertEquals("1000.00", ShadowLog.getLogsForTag("exampleco pruebas").get(0).msg);
	}
}
