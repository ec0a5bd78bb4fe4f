/*
 * Fragment page that shows one operator's logo and the product list for one pack. The operator,
 * pack position and logo come from its arguments. The products are those loaded into the app for
 * that operator whose sku starts with any sku listed for that pack in app.carriersPacks. They are
 * shown through ProductAdapter, so a tap opens the transaction screen.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import brisabex.darc.ATRecargaApp;
import brisabex.darc.Product;
import brisabex.darc.ws.CarriersSoapClient;
import brisabex.etraders.R;

/**
 * One page of OperatorPagerAdapter: the operator's logo and its products in pack number
 * `position` of app.carriersPacks (arguments position, operatorId, drawableId).
 */
public class OperatorFragment extends Fragment {

    /**
     * Sets no arguments; the caller adds them, otherwise all three read as 0.
     */
    public static OperatorFragment newInstance() {
        return new OperatorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operator, container, false);

        Bundle args = getArguments();
        int position = (args != null) ? args.getInt("position") : 0;
        int operatorId = (args != null) ? args.getInt("operatorId") : 0;
        int drawableId = (args != null) ? args.getInt("drawableId") : 0;

        // 0 means no logo, and the image view is left as inflated.
        if (drawableId != 0)
            ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(drawableId);

        ListView listView = view.findViewById(R.id.productsListView);
        listView.setAdapter(new ProductAdapter(packProducts(operatorId, position)));
        return view;
    }

    /** The operator's products whose sku starts with one of the pack's skus; empty when the pack is unknown. */
    private static List<Product> packProducts(int operatorId, int position) {
        List<Product> result = new ArrayList<Product>();
        ATRecargaApp app = ATRecargaApp.getInstance();
        List<String> skus = packSkus(app.carriersPacks, operatorId, position);
        if (skus == null || app.getProducts() == null)
            return result;

        for (Product p : app.getProducts()) {
            if (p.operatorId != operatorId || p.sku == null)
                continue;
            for (String sku : skus) {
                // Prefix match, e.g. pack sku "AB" takes products "AB10" and "AB20"; the break
                // keeps a product from being added twice when several pack skus match.
                if (sku != null && p.sku.startsWith(sku)) {
                    result.add(p);
                    break;
                }
            }
        }
        return result;
    }

    private static List<String> packSkus(CarriersSoapClient.CarriersPacksResult packs, int operatorId, int position) {
        if (packs == null || packs.carriersPacks == null)
            return null;
        // Only the first entry with this operator's cid decides. A missing or out-of-range pack
        // gives null, which packProducts turns into an empty list.
        for (CarriersSoapClient.CarrierEntry entry : packs.carriersPacks) {
            if (entry == null || entry.cid != operatorId)
                continue;
            if (entry.packs == null || position < 0 || position >= entry.packs.size()
                    || entry.packs.get(position) == null)
                return null;
            return entry.packs.get(position).skus;
        }
        return null;
    }
}
