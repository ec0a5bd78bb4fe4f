/*
 * Checks the carrier, product and service lists against the catalog data the server returns, and
 * checks the rules by which the screens pick, filter and label their rows. Rows are read by having
 * each list's adapter build every row view and turning it into text. Taps land on those built
 * rows, so no layout pass is needed. Some tests load the catalogs through signInAndLoadCatalogs;
 * others replace the app's product and operator lists directly to reach cases the data does not
 * contain.
 */
package brisabex.darc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;

import brisabex.darc.ws.CarriersSoapClient;
import brisabex.etraders.R;

public class CatalogScreensTest extends AppTestBase {

	/** Each row of a list, made by the list's adapter, as text. */
	private static List<String> rows(ListView list, Function<View, String> text) {
		List<String> out = new ArrayList<>();
		// getView with a null convertView builds a new row each time, so every row is read whether
		// or not the ListView has laid it out.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(text.apply(list.getAdapter().getView(i, null, list)));
		return out;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	/** Carrier rows as "label:logo resource name". */
	private List<String> carrierRows(Activity a) {
		// The logo is named by the resource its drawable was created from, so "Telcel:telcel"
		// means label Telcel and drawable telcel.
		return rows(carrierList(a), row -> text(row, R.id.textView1) + ":" + app.getResources().getResourceEntryName(
				shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId()));
	}

	/** Product rows as "name amount". */
	private static List<String> productRows(ListView list) {
		return rows(list, row -> text(row, R.id.ciaName) + " " + text(row, R.id.amount));
	}

	private static void tap(ListView list, int position) {
		// The click goes to a row built by the adapter, so it reaches only click listeners set on
		// the row view itself.
		list.getAdapter().getView(position, null, list).performClick();
	}

	private static Intent started(Activity a, Class<?> expected) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private CarriersListActivity carriers() {
		return Robolectric.buildActivity(CarriersListActivity.class).setup().get();
	}

	private static ListView carrierList(Activity a) {
		return (ListView) a.findViewById(R.id.carrierlistView);
	}

	private ProductListActivity productList(String operatorId) {
		Intent i = new Intent(app, ProductListActivity.class).putExtra("operator_id", operatorId);
		return Robolectric.buildActivity(ProductListActivity.class, i).setup().get();
	}

	private static List<String> productRows(Activity a) {
		return productRows((ListView) a.findViewById(R.id.productsListView));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Operator operator(int id) {
		Operator o = new Operator();
		o.id = id;
		// Each name is "op" plus the id, so a row's label shows which operator it came from.
		o.name = "op" + id;
		return o;
	}

	private void operators(Integer... ids) {
		List<Operator> list = new ArrayList<>();
		for (int id : ids)
			list.add(operator(id));
		// Replaces the whole operator list, so every screen built afterwards starts from just
		// these ids.
		app.setOperators(list);
	}

	@Test
	public void carrierRowsOpenProductsOrServices() throws Exception {
		signInAndLoadCatalogs("vendedor1", "clave123");
		CarriersListActivity a = carriers();
		ListView list = carrierList(a);
		// The SERVICIOS row comes last, after the operator rows.
		assertEquals(asList("Telcel:telcel", "Movistar:movistar", "AT&T:att_iusa", "Unefon:unefon", "Nextel:nextel",
				"Virgin Mobile:virgin_mobile", "Valor:valor", "SERVICIOS:emerald"), carrierRows(a));

		tap(list, 0);
		Intent products = started(a, ProductListActivity.class);
		assertEquals("1", products.getStringExtra("operator_id"));
		assertEquals(R.drawable.telcel, products.getIntExtra("drawable_id", 0));
		// Position 7, the SERVICIOS row, opens the service list instead of a product list.
		tap(list, 7);
		started(a, SelectServiceActivity.class);
	}

	@Test
	public void productRowOpensTheTopUpForIt() throws Exception {
		signInAndLoadCatalogs("vendedor1", "clave123");
		// Another operator's product of the same name, last in the list, is not the one tapped.
		app.getProducts().add(new Product("Paquete Amigo $100", "MOV100", "100", "", 2, "", 0, 1));
		ProductListActivity a = productList("1");
		// Unticking checkbox_ta hides operator 1's Telcel top-ups, leaving the three Amigo
		// products.
		click(a, R.id.checkbox_ta);
		assertEquals(asList("Amigo Sin Limite 50", "Paquete Amigo 100", "Internet Amigo 200"), productRows(a));

		tap((ListView) a.findViewById(R.id.productsListView), 1);
		// The sku shows that the tapped row's own product became app.product, not the product with
		// the same name added above.
		assertEquals("PA100", app.product.sku);
		DoTransactActivity t = Robolectric.buildActivity(DoTransactActivity.class,
				started(a, DoTransactActivity.class)).setup().get();
		assertEquals("Paquete Amigo $100", ((TextView) t.findViewById(R.id.dt_product)).getText().toString());
	}

	@Test
	public void serviceRowOpensTheTopUpForIt() throws Exception {
		signInAndLoadCatalogs("vendedor1", "clave123");
		SelectServiceActivity a = Robolectric.buildActivity(SelectServiceActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.servicesListView);
		assertEquals(asList("Pago de Luz 0", "Pago de Agua 0"), productRows(list));

		tap(list, 1);
		assertEquals("AGUA", app.product.sku);
		started(a, DoTransactActivity.class);
	}

	@Test
	public void pagerPagesShowTheirPackProducts() throws Exception {
		signInAndLoadCatalogs("vendedor1", "clave123");
		// signInAndLoadCatalogs loads only products and operators, so the pack catalog is fetched
		// into app.carriersPacks here before the pager is built.
		app.carriersPacks = new CarriersSoapClient().getCarriersPacks("vendedor1", "clave123", app.licence);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		OperatorPagerAdapter pager = new OperatorPagerAdapter(host.getSupportFragmentManager(), 5, 920, R.drawable.valor);

		List<List<String>> pages = new ArrayList<>();
		for (int i = 0; i < pager.getCount(); i++) {
			Fragment page = pager.getItem(i);
			// commitNow attaches each page synchronously, so its view exists before getView is
			// read.
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
			pages.add(productRows((ListView) page.getView().findViewById(R.id.productsListView)));
		}
		assertEquals(asList(asList("Valor Movilidad $100 100"), asList("Valor Movilidad Adicional $50 50"),
				asList("Valor Internet Casa $300 300"), asList("Valor Internet Casa Adicional $100 100"),
				asList("Valor Internet Movil $150 150")), pages);
	}

	// ---- the rules the screens rest on ----

	@Test
	public void operator920FiltersByPrefixGroups() throws Exception {
		signInAndLoadCatalogs("vendedor1", "clave123");
		ProductListActivity a = productList("920");
		CheckBox pack2 = (CheckBox) a.findViewById(R.id.checkbox_paquete2);
		assertEquals(View.VISIBLE, pack2.getVisibility());
		assertEquals(asList("Movilidad", "Internet de casa", "Internet movil"),
				asList(((TextView) a.findViewById(R.id.checkbox_paquete)).getText().toString(),
						((TextView) a.findViewById(R.id.checkbox_ta)).getText().toString(), pack2.getText().toString()));
		List<String> all = asList("Valor Movilidad 100", "Valor Movilidad Adicional 50", "Valor Internet Casa 300",
				"Valor Internet Casa Adicional 100", "Valor Internet Movil 150");
		assertEquals(all, productRows(a));

		// Every box starts ticked with all five rows shown, and each click toggles one group.
		// Movilidad off leaves three rows, and Internet movil off then leaves the two Casa rows.
		// Internet de casa off with Internet movil back on leaves only the Movil row.
		click(a, R.id.checkbox_paquete);
		assertEquals(asList("Valor Internet Casa 300", "Valor Internet Casa Adicional 100", "Valor Internet Movil 150"),
				productRows(a));
		click(a, R.id.checkbox_paquete2);
		assertEquals(asList("Valor Internet Casa 300", "Valor Internet Casa Adicional 100"), productRows(a));
		click(a, R.id.checkbox_ta);
		click(a, R.id.checkbox_paquete2);
		assertEquals(asList("Valor Internet Movil 150"), productRows(a));
	}

	@Test
	public void otherOperatorsFilterByServiceType() throws Exception {
		signInAndLoadCatalogs("vendedor1", "clave123");
		ProductListActivity a = productList("1");
		// The third box is shown only for operator 920.
		assertEquals(View.GONE, a.findViewById(R.id.checkbox_paquete2).getVisibility());
		assertEquals(6, productRows(a).size());
		// Unticking checkbox_paquete leaves the three Telcel top-ups, and unticking checkbox_ta as
		// well leaves nothing.
		click(a, R.id.checkbox_paquete);
		assertEquals(asList("Telcel 20", "Telcel 50", "Telcel 100"), productRows(a));
		click(a, R.id.checkbox_ta);
		assertEquals(Collections.emptyList(), productRows(a));

		// Service products (serviceType 2) are never listed here.
		assertEquals(Collections.emptyList(), productRows(productList("100")));
	}

	@Test
	public void logoMaskPicksTheLogosOf4To6() throws Exception {
		// With no products there is no SERVICIOS row, so only operator rows are compared.
		app.setProducts(new ArrayList<>());
		operators(4);
		// The logo depends on which of 4, 5 and 6 are present together: each alone shows
		// att_ius_une_nextel, and each pair splits it, as 4 with 6 gives att_iusa and nextel.
		assertEquals(asList("op4:att_ius_une_nextel"), carrierRows(carriers()));
		operators(5);
		assertEquals(asList("op5:att_ius_une_nextel"), carrierRows(carriers()));
		operators(6);
		assertEquals(asList("op6:att_ius_une_nextel"), carrierRows(carriers()));
		operators(4, 5);
		assertEquals(asList("op4:att_iusa_nextel", "op5:unefon"), carrierRows(carriers()));
		operators(4, 6);
		assertEquals(asList("op4:att_iusa", "op6:nextel"), carrierRows(carriers()));
		operators(5, 6);
		assertEquals(asList("op5:unefon", "op6:att_iusa_nextel"), carrierRows(carriers()));
	}

	@Test
	public void restrictionDropsCarriersAndAServicesOnlyListJumpsToServices() throws Exception {
		// A single product is set so that the list includes the SERVICIOS row.
		app.setProducts(asList(new Product("Luz", "LUZ", "0", "", 100, "", 10, 2)));
		operators(1, 2, 4, 30, 100, 920, 950);
		// Of the seven operators, 100 has no row of its own.
		assertEquals(asList("op1:telcel", "op2:movistar", "op4:att_ius_une_nextel", "op30:virgin_mobile",
				"op920:valor", "op950:dialo", "SERVICIOS:emerald"), carrierRows(carriers()));

		app.restrictedCarriers = true;
		// Under restrictedCarriers only operator 1 keeps its row beside SERVICIOS.
		assertEquals(asList("op1:telcel", "SERVICIOS:emerald"), carrierRows(carriers()));

		// None of these ids is 1, so under the restriction only SERVICIOS would remain; the screen
		// instead starts the service list and finishes itself.
		operators(2, 5, 6, 30, 100, 900);
		CarriersListActivity only = carriers();
		started(only, SelectServiceActivity.class);
		assertTrue(only.isFinishing());

		// A lone carrier row stays when services are not sold.
		operators(1, 100);
		// canSellServices false removes the SERVICIOS row, so the single carrier row stays and
		// nothing is started.
		app.canSellServices = false;
		CarriersListActivity one = carriers();
		assertEquals(asList("op1:telcel"), carrierRows(one));
		assertNull(shadowOf(one).getNextStartedActivity());
		assertFalse(one.isFinishing());
	}
}
