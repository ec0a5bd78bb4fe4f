/*
 * Test screen with two tabs, a badge of 10 on the first tab, a ten-row sample adapter, and a
 * button that fetches the account balance on a background thread and logs the returned XML.
 */
package brisabex.darc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import brisabex.darc.ws.transactWs;
import brisabex.etraders.R;

public class PruebasActivity extends Activity {

    /**
     * Log tag for the balance result.
     */
    private String TAG="exampleco pruebas";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pruebas);

		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        TabLayout tabLayout = findViewById(R.id.PackId);
        tabLayout.addTab(tabLayout.newTab().setText("Tab 1"));
        tabLayout.addTab(tabLayout.newTab().setText("Tab 2"));

        TabLayout.Tab view = tabLayout.getTabAt(0);
        try{
            // Any exception from creating the badge is caught and ignored, so the screen still
            // loads.
            view.getOrCreateBadge().setNumber(10);
		}
		catch(Exception e)
		{
			
		}

        ListView listView= new ListView(this);
        listView.setAdapter (new TestListAdapter());

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
		
	} 



    /**
     * Sample adapter with a fixed ten rows, whose item text and row texts are built from the
     * position.
     */
    class TestListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return 10;
        }

        @Override
        public Object getItem(int position) {
            return "position"+position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A new view is inflated only when none is recycled; the texts are set on either.
            if ( convertView==null)
            {
                vi = getLayoutInflater().inflate(R.layout.product_list_item, parent, false);
            }
            ((TextView) vi.findViewById(R.id.ciaName)).setText("Product "+position);
            ((TextView) vi.findViewById(R.id.amount)).setText("Monto $"+position);
            ((TextView) vi.findViewById(R.id.gralInfo)).setText("Desc "+position);
            return vi;
        }

    }





	/**
	 * The balance call runs on its own thread because Android rejects network access on the main
	 * thread. The result is only logged and never shown in the UI.
	 */
	public void OnClickBtnAceptar (View view) {
        Thread transactionThread = new Thread( new Runnable() {
            @Override
            public void run() {
                String xmlResult = null;
                transactWs ws = new transactWs();
                try {
                    // Credentials come from the shared app singleton.
                    xmlResult = ws.getBalance(ATRecargaApp.getInstance().username, ATRecargaApp.getInstance().password);
                } catch (IOException e) {
                    e.printStackTrace();
                    xmlResult = null;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // String.valueOf logs "null" when the call failed or threw.
                Log.d(TAG,String.valueOf(xmlResult));
            }
        } );
        transactionThread.start();


	}
	

}
