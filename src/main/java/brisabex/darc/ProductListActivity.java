/*
 * Lists the products of one operator and opens DoTransactActivity for the row the user taps.
 * onCreate reads the operator id from the intent, fills the static operator-to-checkbox-group
 * table once, and relabels the checkboxes for that operator. It then builds the list of product
 * descriptions that match the checked boxes and hands it to the adapter. Every checkbox click
 * rebuilds that list. Each row looks up its Product again by description to show price and info,
 * and a tap stores that Product in the shared app object before starting the next screen.
 */
package brisabex.darc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brisabex.etraders.R;

public class ProductListActivity extends Activity {

    ListView productsListView;
    ProductListAdapter adapter;


    ATRecargaApp app;
    int operatorId;

    /**
     * Maps an operator id to its checkbox groups. initOperatorProducts fills it once and every
     * instance shares it. filterProductNames and updateCheckboxes read it without a null check, so
     * it must be filled before they run, as onCreate does.
     */
    static HashMap<Integer, ProductGroupList> operatorProducts;

    /**
     * Ties one checkbox to a label and to the SKU prefixes of the products that checkbox shows.
     */
    public static class ProductGroup
    {
        public String label;
        public int checkboxId;
        public List<String> prefixes;

        /**
         * Returns true on the first prefix the SKU starts with: "VCEL100" matches through "VCEL".
         * An empty prefix list gives false, and prefixes must be set before the call.
         */
        public Boolean startsWithPrefix(String sku)
        {
            for (String prefix : prefixes)
            {
                if (sku.startsWith(prefix))
                    return true;
            }
            return false;
        }
    }

    public static class ProductGroupList extends ArrayList<ProductGroup>
    {
        /**
         * Linear search that returns the first group bound to the checkbox id, or null when none
         * is.
         */
        public ProductGroup findByCheckboxId(int id)
        {
            for (ProductGroup group : this)
            {
                if (group.checkboxId == id)
                    return group;
            }
            return null;
        }

        /**
         * Only the first group with this checkbox id is tested. The result is false when no group
         * uses that id.
         */
        public Boolean matchesPrefix(String sku, int checkboxId)
        {
            for (ProductGroup group : this)
            {
                if (group.checkboxId == checkboxId)
                    return group.startsWithPrefix(sku);
            }
            return false;
        }
    }

    /**
     * Builds the table only while it is null, so later onCreate calls reuse it. Only operator 920
     * gets groups; every other operator falls back to serviceType filtering.
     */
    static void initOperatorProducts()
    {
        if (operatorProducts==null)
        {
            operatorProducts = new HashMap<Integer, ProductGroupList>();
            ProductGroupList list;
            ProductGroup group;

            list = new ProductGroupList();
            // For example, a SKU "VACEL50" belongs to the Movilidad group and shows when
            // checkbox_paquete is checked.
            group = new ProductGroup();group.label="Movilidad";group.checkboxId= R.id.checkbox_paquete;group.prefixes=new ArrayList<String>();group.prefixes.add("VACEL");group.prefixes.add("VCEL");list.add(group);
            group = new ProductGroup();group.label="Internet de casa";group.checkboxId= R.id.checkbox_ta;group.prefixes=new ArrayList<String>();group.prefixes.add("VAINT");group.prefixes.add("VINT");list.add(group);
            group = new ProductGroup();group.label="Internet movil";group.checkboxId= R.id.checkbox_paquete2;group.prefixes=new ArrayList<String>();group.prefixes.add("VIM");list.add(group);
            operatorProducts.put(920,list);
        }
    }


    /**
     * Returns descriptions in the order of the app's product list. When the app or its list is
     * missing, it returns a one-element array holding a message, so the list shows that text as
     * its only row.
     */
    private String[] filterProductNames()
    {
        // Use simple filters to get the products requested
        List<String> filteredList;
        if( app==null || app.getProducts()==null ) {
            String[] rc = new String[1];
            rc[0] = "No se pudo recuperar la lista de productos. La plataforma soporta transact?";
            return rc;
        }
        Boolean PackSelected = false;
        // For operators without groups this box is hidden and unchecked by updateCheckboxes, so it
        // reads false here.
        Boolean Pack2Selected = ((CheckBox)findViewById(R.id.checkbox_paquete2)).isChecked();
        Boolean ATSelected = false;
        if ( ((CheckBox)findViewById(R.id.checkbox_paquete)).isChecked() )
            PackSelected = true;
        if ( ((CheckBox)findViewById(R.id.checkbox_ta)).isChecked() )
            ATSelected = true;
        ProductGroupList opProducts = null;
        // When the operator has no entry, opProducts stays null and the serviceType branch below
        // is used.
        if ( operatorProducts.containsKey(operatorId) )
            opProducts = operatorProducts.get(operatorId);

        List<Product> pp = app.getProducts(); int n = pp.size();
        filteredList = new ArrayList<String>();
        for(int k=0; k<n; k++) {
            Product p = pp.get(k);
            // An operatorId of 0 keeps products of every operator.
            if ( (p.operatorId==operatorId) || (operatorId==0))
            {
                if ( (opProducts!=null))
                {
                    // Each checked box admits products whose SKU starts with one of its group's
                    // prefixes. For operator 920 with only Movilidad checked, "VCEL20" is listed
                    // and "VINT20" is not.
                    if ( PackSelected && opProducts.matchesPrefix(p.sku, R.id.checkbox_paquete))
                        filteredList.add(p.description);
                    if ( ATSelected && opProducts.matchesPrefix(p.sku, R.id.checkbox_ta) )
                        filteredList.add(p.description);
                    // Paquete2
                    if ( Pack2Selected && opProducts.matchesPrefix(p.sku, R.id.checkbox_paquete2))
                        filteredList.add(p.description);
                }
                else
                {
                    // serviceType 0 follows checkbox_ta and 1 follows checkbox_paquete.
                    // Products with any other serviceType are never listed.
                    if ( (p.serviceType==0 && ATSelected) || (p.serviceType==1 && PackSelected)) {
                        filteredList.add(p.description);
                    }
                }
            }
        }

        // Convert list to array
        String results[] = new String[filteredList.size()];
        // The array is already sized to the list, so toArray fills it in place.
        filteredList.toArray(results);
        return results;
    }



    /**
     * When the operator has groups, relabels each checkbox that has a group and shows the third
     * box only if it has one. Otherwise it restores the default labels, then hides and unchecks
     * the third box so filtering ignores it.
     */
    void updateCheckboxes(Integer operatorId)
    {
        if ( operatorProducts.containsKey(operatorId) )
        {
            ProductGroupList groups;
            ProductGroup group;
            groups = operatorProducts.get(operatorId);
            group = groups.findByCheckboxId(R.id.checkbox_paquete);
            if ( group!=null ) ((CheckBox)findViewById(R.id.checkbox_paquete)).setText(group.label);
            group = groups.findByCheckboxId(R.id.checkbox_ta);
            if ( group!=null )((CheckBox)findViewById(R.id.checkbox_ta)).setText(group.label);
            group = groups.findByCheckboxId(R.id.checkbox_paquete2);
            if ( group!=null ) { findViewById(R.id.checkbox_paquete2).setVisibility(CheckBox.VISIBLE);((CheckBox)findViewById(R.id.checkbox_paquete2)).setText(group.label); }
        }
        else
        {
            ((CheckBox)findViewById(R.id.checkbox_paquete)).setText(R.string.ver_paquetes);
            ((CheckBox)findViewById(R.id.checkbox_ta)).setText(R.string.ver_tiempo_aire);
            findViewById(R.id.checkbox_paquete2).setVisibility(CheckBox.GONE);
            ((CheckBox)findViewById(R.id.checkbox_paquete2)).setChecked(false);
        }
    }




    /**
     * Rebuilds the whole list from all three checkbox states, whichever box was clicked. It relies
     * on adapter having been set in onCreate.
     */
    public void onCheckboxClicked(View view)
    {
        String[] productNames = filterProductNames();
        adapter.setProducts(productNames);
        adapter.notifyDataSetChanged();
    }


    /**
     * Adapts an array of product descriptions; price and info for each row come from a Product
     * lookup by that description.
     */
    public class ProductListAdapter extends BaseAdapter
    {
        ProductListActivity activity;
        public String[] products;
        final ProductListActivity getOuterActivity() {
            return ProductListActivity.this;
        }

        public ProductListAdapter (ProductListActivity activity, String[] products, int[] totals) {
            this.activity = activity;
            this.products = products;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Scans from the end, so when two products of the listed operator share a name the last one
         * wins. Returns null when nothing matches.
         */
        private Product findProductByName(String name)
        {
            if ( app==null || app.getProducts()==null ) return null;
            for (int n= app.getProducts().size()-1; n>=0; n--)
            {
                Product p=app.getProducts().get(n);
                if ( p.description.equals(name) && ((p.operatorId==operatorId) || (operatorId==0)) ) return p;
            }
            return null;
        }


        /**
         * Drops words that start with '$' and parse as a number, and keeps other '$' words without
         * the '$'. "Recarga $50 Plan" becomes "Recarga Plan " and "$abc" becomes "abc ", each with
         * a trailing space.
         */
        public String getDisplayName(int i)
        {
            String words[] = products[i].split(" ");
            String tmp = "";
            for (int k=0; k<words.length; k++)
            {
                if (words[k].startsWith("$")) {
                    words[k]=words[k].substring(1);
                    // Amounts prefixed with '$' are left out of the display name
                    try{
                        Double.parseDouble(words[k]);
                    }
                    catch (Exception e)
                    {
                        tmp += words[k] + " ";
                    }
                }
                else
                    tmp += words[k] + " ";
            }
            return tmp;
        }


        public void setProducts(String[] products) {
            this.products = products;
        }


        @Override
        public int getCount() {
            // products is never null here, because filterProductNames always returns an array.
            return products.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        private LayoutInflater inflater=null;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on every call; convertView is not reused.
            View vi = inflater.inflate(R.layout.product_list_item, null);

            // When no Product matches the description, the amount and info fields keep their
            // layout defaults.
            Product p = findProductByName(products[position]);
            ((TextView) vi.findViewById(R.id.ciaName)).setText(getDisplayName(position));
            // The price is cast to int, so a fractional price such as 49.9 would show as "49".
            if ( p!=null ) {
                ((TextView) vi.findViewById(R.id.amount)).setText(""+((int) p.price));
                ((TextView) vi.findViewById(R.id.gralInfo)).setText(p.info );
            }

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Product is looked up again at tap time and passed through the shared app
                    // object, which DoTransactActivity can read once it starts.
                    getOuterActivity().app.product = findProductByName(products[position]);

                    Intent intent = new Intent(activity, DoTransactActivity.class);
                    ProductListActivity.this.startActivity(intent);

                }
            });
            return vi;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_list);
        setTitle("Seleccione producto");


        // Forces the light theme for the whole app.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Must run before updateCheckboxes and filterProductNames, which read the table.
        initOperatorProducts();

        app = ATRecargaApp.getInstance();

        // 0 stays in place when the extra is missing or not a number, because parseInt throws and
        // the exception is caught; 0 then means all operators.
        operatorId=0;
        try {
            operatorId=Integer.parseInt(getIntent().getStringExtra("operator_id"));
        }
        catch (Exception e) {};

        updateCheckboxes(operatorId);

        // Falls back to the emerald drawable when the caller passes no image.
        int drawableId = getIntent().getIntExtra("drawable_id", R.drawable.emerald);
        ((ImageView) findViewById(R.id.imageView1)).setImageResource(drawableId);

        // Any exception while building the list is caught and ignored, which leaves the list
        // without an adapter.
        try {
            productsListView = findViewById(R.id.productsListView);

            String productNames[] = filterProductNames();
            adapter = new ProductListAdapter(this, productNames, null);
            productsListView.setAdapter(adapter);

        } catch (Exception e) {
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recarga, menu);
        return true;
    }




}
