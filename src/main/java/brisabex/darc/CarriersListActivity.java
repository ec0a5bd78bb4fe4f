/*
 * Builds the list of carriers the user can pick and sends a tap on a row to the next screen.
 * onCreate calls addCarrierIfValid once per known operator id, filling two parallel lists with an
 * icon and an operator. It may then add a null entry that stands for the services row.
 * CarriersAdapter reads both lists by position to draw each row. A click starts
 * ProductListActivity for an operator, or SelectServiceActivity for the null row. When the
 * services row is the only entry, the screen goes straight to SelectServiceActivity.
 */
package brisabex.darc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brisabex.etraders.R;

public class CarriersListActivity extends Activity {
	Context context;
	ListView listView;
	/**
	 * Adds the drawable and the operator together, so the two lists stay index-aligned. Nothing is
	 * added when Operator.findById returns null. With restrictedCarriers set, only id 1 and ids 7..899
	 * other than 30 pass, so 2..6, 30 and every id from 900 up are dropped.
	 */
	private void addCarrierIfValid(int id, int drawable, List<Integer> drawableIds, List<Operator> carriers)
	{
		ATRecargaApp app = ATRecargaApp.getInstance();
		if(app.restrictedCarriers)
		{
			if((id == 1) || ((id > 6) && (id != 30) && (id <= 899)))
			{/*carrier allowed*/}
			else
			{
				/*carrier not allowed*/
				return;
			}
		}
		Operator o = Operator.findById(id);
		if(o != null)
		{
			drawableIds.add(drawable);
			carriers.add(o);
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carriers_list);
        context = this;
        listView = findViewById(R.id.carrierlistView);
        ATRecargaApp app = ATRecargaApp.getInstance();
        // Becomes true only for a product whose serviceType is neither 0 nor 1 and whose
        // operatorId is 8..899 but not 30. For example, serviceType 2 with operatorId 30 is
        // skipped, while serviceType 2 with operatorId 8 sets the flag and stops the loop.
        boolean hasServicios = false;
        // Any exception from getProducts or the loop is swallowed. Because the flag is set just
        // before the break, an exception always leaves it false, so the services row is not
        // offered.
        try
        {
	        for (Product p : app.getProducts()) 
	        { 
	        	if(p.serviceType == 0 || p.serviceType == 1)
	        		continue;
	        	if(p.operatorId <= 7 || p.operatorId >= 900 || p.operatorId == 30)
	        		continue;
	        	hasServicios = true;
	        	break;
	        }
        }
        catch(Exception ex)
        {

        }
        // Entry i of drawableIds is the icon for entry i of carriers. The order of the calls below
        // is the order of the rows on screen.
        List<Integer> drawableIds = new ArrayList<Integer>();
        List<Operator> carriers = new ArrayList<Operator>();

        addCarrierIfValid(1, R.drawable.telcel, drawableIds, carriers);
        addCarrierIfValid(2, R.drawable.movistar, drawableIds, carriers);
        Operator a = Operator.findById(4);
        Operator u = Operator.findById(5);
        Operator i = Operator.findById(6);
        // Bit 4 marks operator 4, bit 2 marks operator 5 and bit 1 marks operator 6. For example,
        // operators 4 and 6 present and 5 absent give 4+1 = 5.
        int mask = 0;
        if(a != null)
        {
        	mask+=4;
        }	
        if(u != null)
        {
        	mask+=2;
        }
        if(i != null)
        {
        	mask+=1;
        }
        
        // When fewer of the three operators exist, the switch gives a remaining one a combined
        // icon. Mask 5 adds ids 4 and 6, each with its own icon, while mask 4 adds only id 4 with
        // a combined icon. Mask 0 matches no case, so none of them is added.
        switch(mask)
        {
	        case 2: 
	        	
	        	addCarrierIfValid(5, R.drawable.att_ius_une_nextel, drawableIds, carriers);
	        	break;
	        case 4:
	        	addCarrierIfValid(4, R.drawable.att_ius_une_nextel, drawableIds, carriers);
	        	break;
	        case 6: 
	        	addCarrierIfValid(4, R.drawable.att_iusa_nextel, drawableIds, carriers);
	        	addCarrierIfValid(5, R.drawable.unefon, drawableIds, carriers);
	        	break;
	        case 7:
	        	addCarrierIfValid(4, R.drawable.att_iusa, drawableIds, carriers);
	        	addCarrierIfValid(5, R.drawable.unefon, drawableIds, carriers);
	        	addCarrierIfValid(6, R.drawable.nextel, drawableIds, carriers);
	        	break;
	        case 5:
	        	addCarrierIfValid(4, R.drawable.att_iusa, drawableIds, carriers);
	        	addCarrierIfValid(6, R.drawable.nextel, drawableIds, carriers);
	        	break;
	        case 3:
	        	addCarrierIfValid(5, R.drawable.unefon, drawableIds, carriers);
	        	addCarrierIfValid(6, R.drawable.att_iusa_nextel, drawableIds, carriers);
	        	break;
	        case 1: 
	        	addCarrierIfValid(6, R.drawable.att_ius_une_nextel, drawableIds, carriers);
	        	break;
        }
        // Ids that Operator.findById does not know are skipped. With restrictedCarriers set, all
        // of these ids are rejected, because they are 30 or at least 900.
        addCarrierIfValid(30, R.drawable.virgin_mobile, drawableIds, carriers);
        addCarrierIfValid(900, R.drawable.cierto, drawableIds, carriers);
        addCarrierIfValid(901, R.drawable.tuenti, drawableIds, carriers);
        addCarrierIfValid(902, R.drawable.maztiempo, drawableIds, carriers);
        addCarrierIfValid(903, R.drawable.alo, drawableIds, carriers);
        addCarrierIfValid(904, R.drawable.weex, drawableIds, carriers);
        addCarrierIfValid(905, R.drawable.simpati, drawableIds, carriers);
        addCarrierIfValid(906, R.drawable.buenocell, drawableIds, carriers);
        addCarrierIfValid(908, R.drawable.claro, drawableIds, carriers);
        addCarrierIfValid(909, R.drawable.tigo, drawableIds, carriers);
        addCarrierIfValid(910, R.drawable.etb, drawableIds, carriers);
        addCarrierIfValid(911, R.drawable.avantel, drawableIds, carriers);
        addCarrierIfValid(912, R.drawable.directv, drawableIds, carriers);
        addCarrierIfValid(913, R.drawable.uffmovil, drawableIds, carriers);
        addCarrierIfValid(914, R.drawable.cmasmovil, drawableIds, carriers);
        addCarrierIfValid(915, R.drawable.flash, drawableIds, carriers);
        addCarrierIfValid(917, R.drawable.emsivoz, drawableIds, carriers);
        addCarrierIfValid(918, R.drawable.masgol, drawableIds, carriers);
        addCarrierIfValid(919, R.drawable.netwey_pc, drawableIds, carriers);
        addCarrierIfValid(920, R.drawable.valor, drawableIds, carriers);
        addCarrierIfValid(921, R.drawable.wimo, drawableIds, carriers);
        addCarrierIfValid(922, R.drawable.oui, drawableIds, carriers);
        addCarrierIfValid(923, R.drawable.oxio, drawableIds, carriers);
        addCarrierIfValid(924, R.drawable.orange_my_mobile, drawableIds, carriers);

        addCarrierIfValid(925, R.drawable.bait, drawableIds, carriers);
        addCarrierIfValid(926, R.drawable.pillofon, drawableIds, carriers);
        addCarrierIfValid(927, R.drawable.mimovil, drawableIds, carriers);
        addCarrierIfValid(928, R.drawable.turbored, drawableIds, carriers);

        addCarrierIfValid(929, R.drawable.satelco, drawableIds, carriers);
        addCarrierIfValid(930, R.drawable.space, drawableIds, carriers);
        addCarrierIfValid(931, R.drawable.diri, drawableIds, carriers);

        addCarrierIfValid(933, R.drawable.diveracy, drawableIds, carriers);
        addCarrierIfValid(934, R.drawable.telmovil, drawableIds, carriers);
        addCarrierIfValid(935, R.drawable.freedompop, drawableIds, carriers);
        addCarrierIfValid(936, R.drawable.gugacom, drawableIds, carriers);

        addCarrierIfValid(937, R.drawable.compart_fon, drawableIds, carriers);
        addCarrierIfValid(938, R.drawable.sorianamovil, drawableIds, carriers);
        addCarrierIfValid(939, R.drawable.hai, drawableIds, carriers);
        addCarrierIfValid(940, R.drawable.jrmovil, drawableIds, carriers);
        addCarrierIfValid(941, R.drawable.newww, drawableIds, carriers);

        addCarrierIfValid(942, R.drawable.fte, drawableIds, carriers);
        addCarrierIfValid(943, R.drawable.altan, drawableIds, carriers);
        addCarrierIfValid(944, R.drawable.bigcel, drawableIds, carriers);
        addCarrierIfValid(945, R.drawable.maya_movil, drawableIds, carriers);
        addCarrierIfValid(946, R.drawable.mobig, drawableIds, carriers);
        addCarrierIfValid(947, R.drawable.tricomx, drawableIds, carriers);
        addCarrierIfValid(948, R.drawable.rincel, drawableIds, carriers);
        addCarrierIfValid(949, R.drawable.abib, drawableIds, carriers);
        addCarrierIfValid(950, R.drawable.dialo, drawableIds, carriers);


        // The services row needs both a qualifying product and the app's canSellServices flag. It
        // goes last and is marked by a null operator.
        if(hasServicios && app.canSellServices)
        {
        	drawableIds.add(R.drawable.emerald);
        	carriers.add(null);
        }	
        listView.setAdapter(new CarriersAdapter(this, carriers, drawableIds));
        // Jumps straight to service selection and closes this list when the services row is the
        // only row.
        if(carriers.size() == 1)
        {
        	if(carriers.get(0) == null)
        	{
            	Intent intent = new Intent(context, SelectServiceActivity.class);
            	startActivity(intent);
                finish();	        		
        	}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.carriers_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the three known items starts its activity and consumes the event. Any other item
        // goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePassword.class));
            return true;
        } else if (itemId == R.id.action_qry_notificaciones_pago) {
            startActivity(new Intent(this, QryNotificacionesPagoActivity.class));
            return true;
        } else if (itemId == R.id.action_pruebas) {
            startActivity(new Intent(this, PruebasActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Holds the lists passed in from onCreate, not copies of them. It serves rows by position, so
     * both lists must have the same length.
     */
    public class CarriersAdapter extends BaseAdapter
    { 
    	Context context;
    	List<Operator> carriers;
    	List<Integer> drawableIds;
    	private LayoutInflater inflater = null;
    		 
    	public CarriersAdapter(CarriersListActivity ca, List<Operator> carriers, List<Integer> drawableIds){
    		this.carriers = carriers;
    		this.context = ca;
    		this.drawableIds = drawableIds;
            inflater = (LayoutInflater) ca.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    	}
    		 
    	@Override
    	public int getCount()
    	{
    		// The count comes from drawableIds. getItem then indexes carriers at the same
    		// positions, so a shorter carriers list would throw IndexOutOfBoundsException.
    		return drawableIds.size();
    	}
    	   	
    	@Override
    	public Object getItem(int position)
    	{
    		return carriers.get(position);
    	}
    		 
    	@Override
    	public long getItemId(int position)
    	{
    		// The row id is just its position.
    		return position;
    	}
    		 
    	public class ViewHolder
    	{
    		TextView label;
    		ImageView icon;
    	};

		@Override 
    	public View getView(final int position, final View convertView, ViewGroup parent)
    	{
    		// Inflates a fresh row on every call. The holder is filled but not kept with the row.
    		// convertView is used only to pick the context for the click's Intent.
    		ViewHolder holder;
    		final Operator operator = (Operator) this.getItem(position);
    		// A null operator is the services row, so it gets the fixed label SERVICIOS.
    		String op = operator == null ? "SERVICIOS":operator.name;
    		holder=new ViewHolder(); 
    	    final View row = inflater.inflate(R.layout.carrier_list_item, null); 		
    		holder.label=row.findViewById(R.id.textView1);
    		holder.icon=row.findViewById(R.id.imageView1);


        	holder.label.setText(op);
        	
    		holder.icon.setImageResource(this.drawableIds.get(position));
    		
    		row.setOnClickListener(new View.OnClickListener() {
    			@Override 
    			public void onClick(View v)
    			{
    				
                	Intent intent = null;
                	// Id 0 stands for the services row. Any other id opens ProductListActivity with
                	// the id as a string extra, plus the row's drawable.
                	int id = operator != null ?operator.id:0;
                    // Uses convertView when the list passed one in, otherwise the clicked view.
                    // Only its context is used, to build the Intent.
                    View view = (convertView==null)?v:convertView;
                	if(id == 0)
                	{
    	            	intent = new Intent(view.getContext(), SelectServiceActivity.class);

    				}
    	        	else
    	        	{
        	            intent= new Intent(view.getContext() , ProductListActivity.class);
        	            // The operator id is passed as a String, while the drawable id stays an
        	            // int extra.
        	            intent.putExtra("operator_id", Integer.toString(id) );
        	            intent.putExtra("drawable_id", drawableIds.get(position) );
    	        	}
    				startActivity(intent);
    				
    			}
    		});
    		
    		return row;
    		

    	}
    }
}
