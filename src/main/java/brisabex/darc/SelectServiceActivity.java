/*
 * Screen listing only the products that count as services, taken from those loaded into the app.
 * It uses ProductAdapter, so a tap selects the product and opens the transaction screen.
 */
package brisabex.darc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

import brisabex.etraders.R;
import ui.ProductAdapter;

/**
 * Lists the service products, by the rule CarriersListActivity uses for its services row.
 * Tapping one stores it in app.product and opens DoTransactActivity.
 */
public class SelectServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);
        setTitle("Seleccione servicio");

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        ListView listView = findViewById(R.id.servicesListView);
        listView.setAdapter(new ProductAdapter(serviceProducts()));
    }

    /** serviceType not 0 or 1, operatorId 8..899 but not 30 (as hasServicios in CarriersListActivity). */
    private List<Product> serviceProducts() {
        List<Product> result = new ArrayList<Product>();
        List<Product> products = ATRecargaApp.getInstance().getProducts();
        // Products are null until loaded; the list is then simply empty.
        if (products == null)
            return result;
        for (Product p : products) {
            if (p.serviceType == 0 || p.serviceType == 1)
                continue;
            // Bounds example: operatorId 7 and 900 are dropped, 8 and 899 are kept, and 30 is
            // always dropped.
            if (p.operatorId <= 7 || p.operatorId >= 900 || p.operatorId == 30)
                continue;
            result.add(p);
        }
        return result;
    }
}
