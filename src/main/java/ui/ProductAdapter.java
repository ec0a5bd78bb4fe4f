/*
 * List adapter over a fixed product list. getView fills one recycled or inflated row with the
 * product's description, whole-number price and info. It also binds a click that selects that
 * product in the app and starts DoTransactActivity.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import brisabex.darc.ATRecargaApp;
import brisabex.darc.DoTransactActivity;
import brisabex.darc.Product;
import brisabex.etraders.R;

/**
 * Product rows (product_list_item: description, price as int, info). Tapping a row stores the
 * product in app.product and opens DoTransactActivity, as ProductListActivity does.
 */
public class ProductAdapter extends BaseAdapter {

    private final List<Product> products;

    public ProductAdapter(List<Product> products) {
        // The list is kept as given and must not be null, since getCount calls size on it.
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        View vi = (convertView != null) ? convertView
                : LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);

        final Product p = products.get(position);
        ((TextView) vi.findViewById(R.id.ciaName)).setText(p.description);
        ((TextView) vi.findViewById(R.id.amount)).setText("" + ((int) p.price));
        ((TextView) vi.findViewById(R.id.gralInfo)).setText(p.info);

        // Re-set on every bind, so a recycled row always opens the product now at its position.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ATRecargaApp.getInstance().product = p;
                context.startActivity(new Intent(context, DoTransactActivity.class));
            }
        });
        return vi;
    }
}
