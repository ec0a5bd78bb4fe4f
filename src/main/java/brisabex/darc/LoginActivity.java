/*
 * Drives the login screen: it collects an account and password, authenticates them in the
 * background against every configured platform, and then opens the main activity. LoginTask runs
 * on its own thread and reports back through the handler built in onCreate with message code 1 for
 * success or 0 for failure. BindLicenceTask reports the admin bind request with code 2. Account
 * data lives in the shared ATRecargaApp singleton, which the UI fills in before a login and
 * authenticate fills in after it. CredentialStore keeps the last account so it can be offered
 * again.
 */
package brisabex.darc;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import support.CredentialStore;
import support.PrinterDialog;
import support.PrinterItem;
import util.HttpClientFactory;
import util.PrinterConnection;
import util.XmlUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.http.client.ClientProtocolException;
import brisabex.darc.ws.CarriersSoapClient;
import brisabex.etraders.R;

/**
 * The login field shown to the user is the accountACText dropdown, because onCreate hides
 * accountEditText. OnClickLogin reads whichever of the two is visible.
 */
public class LoginActivity extends AppCompatActivity {
   
	/*
	 * Handler handles results from threads
	 * after completing login task.
	 */
	Handler handler = null;

	/**
	 * Created lazily by saveCredentials, and replaced each time an account is loaded or picked
	 * from the dropdown.
	 */
	CredentialStore credentialStore;
	
	/*
	 * Save credentials on disk to enable automatic
	 * login on next application startup
	 */
	private void saveCredentials() {
		
		// The app settings are saved before the account, so a saved account always goes with the
		// latest saved settings.
		ATRecargaApp app = ATRecargaApp.getInstance();

		app.saveSettings();
		
		if (credentialStore == null)
			credentialStore = new CredentialStore(this);
		credentialStore.saveUsername(app.username);
		credentialStore.savePassword(app.password);
	}
	
	/*
	 * Hide progress bar while waiting for login
	 */
	private void hideProgress() {
		
		this.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
	}
		
	/**
	 * Fills the dropdown with the usernames of the accounts the app has saved. Picking one stores
	 * it as the current account and logs in with it immediately.
	 */
	private void setupAccountDropdown() {
		
		final ATRecargaApp app = ATRecargaApp.getInstance();
		List<String> dropdownData = new ArrayList<String>();
        for (CredentialList.Credentials cd : app.getSavedAccounts().items) {
        	dropdownData.add(cd.username);
        }        
        AutoCompleteTextView textView = this
                .findViewById(R.id.accountACText);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, dropdownData);
        // With a threshold of 1, suggestions appear after the first typed character.
        textView.setThreshold(1);
        textView.setAdapter(adapter);
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				 Object item = parent.getAdapter().getItem(position);
		         // The list shows only usernames, so the full credentials are found again by the
		         // selected text.
		         final CredentialList.Credentials cd = app.getSavedAccounts().findByUsername(item.toString());
		         if (cd != null) {
		        	 app.username = cd.username;
		        	 app.password = cd.password;
		        	 ((EditText) findViewById(R.id.accountEditText)).setText(cd.username);
		        	 ((EditText) findViewById(R.id.claveDeAcceso)).setText(cd.password);
		        	 // The chosen account becomes the stored one, so the login uses its password.
		        	 credentialStore = new CredentialStore(LoginActivity.this);
		        	 credentialStore.saveUsername(cd.username);
		        	 credentialStore.savePassword(cd.password);
		        	 // This reads back the pair just saved and, since neither part is empty, calls
		        	 // OnClickLogin straight away.
		        	 loadStoredCredentials();
		         }				
			}
           
        });
        // A tap shows the whole saved list without any typing, which the threshold alone would not
        // do.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.showDropDown();
            }
        });
	}
	/*
	 * Load stored credentials if they exist and log in with them
	 */
	private void loadStoredCredentials() {
		
		ATRecargaApp app = ATRecargaApp.getInstance();
		// Copies the stored account into the app singleton whether or not it is complete. Any
		// values typed earlier are replaced.
		credentialStore = new CredentialStore(this);
		app.username = credentialStore.loadUsername();
		app.password = credentialStore.loadPassword();
		
		// A login starts only if both the username and the password are non-empty. Otherwise the
		// form is left untouched.
		if (app.username.length() > 0 && 
			app.password.length() > 0) {
			
			//show the account
			final EditText accountEdit = findViewById(R.id.accountEditText);
			final EditText claveDeAccesoEdit = findViewById(R.id.claveDeAcceso);
			accountEdit.setText(app.username);
			claveDeAccesoEdit.setText(app.password);
			
			//login
			this.OnClickLogin(findViewById(R.id.loginButton));
		}
	}
	
	/*
	 * Show dialog to bind app to user account using admin user credentials
	 */
	private void showAdminBindDialog() {

		/*
		 * Create view dynamically with:
		 * - admin account + password
		 * - client user account to bind
		 */	
		
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // The dialog's form is built in code as one vertical column of a label and a field for
        // each value.
        final LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams alertLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(alertLayoutParam);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(2, 2, 2, 2);
        
        TextView tv = new TextView(this);
        tv.setText("Cuenta de usuario tipo admin");
        final EditText accountEdit = new EditText(this);
        accountEdit.setTextSize(20);
        
        accountEdit.setHint("cuenta admin");        
        TextView tv1 = new TextView(this);
        tv1.setText("Clave de acceso de admin");
        final EditText claveDeAccesoEdit = new EditText(this);
        claveDeAccesoEdit.setTextSize(20);
        // The password class needs the text class flag as well, so the characters are masked while
        // typing.
        claveDeAccesoEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        claveDeAccesoEdit.setHint("password de cuenta admin");
        
        TextView tv2 = new TextView(this);
        tv2.setText("Usuario a controlar");        
        final EditText userEdit = new EditText(this);
        userEdit.setTextSize(20);
        userEdit.setHint("cuenta de usuario");
        
        layout.addView(tv);
        layout.addView(accountEdit);
        layout.addView(tv1);
        layout.addView(claveDeAccesoEdit);
        layout.addView(tv2);
        layout.addView(userEdit);

        alert.setView(layout);
        
		alert.setTitle("Asociar cell a cuenta usuario");		
		alert.setMessage("Ingrese datos")
			.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
				// The three field values are passed in order as admin, admin password and user.
				// BindLicenceTask reads its parameters by that position.
				showProgress(); //show progress bar
				BindLicenceTask blt = new BindLicenceTask(); //start background task
				blt.execute(accountEdit.getText().toString(), 
					  claveDeAccesoEdit.getText().toString(), 
					  userEdit.getText().toString());
			}
		}).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int whichButton) {
			  }
		});
		alert.setIcon(android.R.drawable.ic_dialog_alert).show();  
	}

	/*
	 * Show progress bar while waiting for login
	 */
	private void showProgress() {		
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		findViewById(R.id.loginButton).setVisibility(View.GONE);
	}

	/*
	 * Called after user press login button.
	 * Login task is started asynchronously.
	 */
	public void OnClickLogin(View v) {
		
		final EditText accountEdit = findViewById(R.id.accountEditText);
		final EditText claveDeAccesoEdit = findViewById(R.id.claveDeAcceso);
		// The hidden accountEditText stands for dropdown mode: the username then comes from
		// accountACText.
		if (accountEdit.getVisibility() == View.GONE)
			((ATRecargaApp) this.getApplication()).username = ((AutoCompleteTextView) findViewById(R.id.accountACText)).getText().toString();
		else 
			((ATRecargaApp) this.getApplication()).username = accountEdit.getText().toString();
		((ATRecargaApp) this.getApplication()).password = claveDeAccesoEdit.getText().toString();

		// Hides the login button while the request is running, so it cannot be pressed again until
		// hideProgress brings it back.
		showProgress();
		
		//Hide keyboard
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(claveDeAccesoEdit.getWindowToken(), 0);

		try {
		// Start lengthy operation in a background thread
			Thread thread = new Thread(new LoginTask(LoginActivity.this));
		    thread.start();
		}
		catch (Exception ex) {
			
		}
	}
	
	public void OnClick_recuperarContraseña(View v) {
		
		Intent notifyIntent = new Intent(LoginActivity.this, PassRecoveryActivity.class);	
		startActivity(notifyIntent);
	}
	
	public void showError(String msg) {

		hideProgress();
		    	
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();		
	}
	
	/**
	 * Loads the catalogs and starts the carrier fetch before the main activity opens. The activity
	 * class to open is taken from the app singleton.
	 */
	public void onLoginSuccess() {
		
		//Hide progress
		hideProgress();
		
		//load catalogs
		Product.loadProducts();
		Operator.loadOperators();
		
		//load carrier catalog
		CarriersSoapClient.fetchCarriersAsync();
		
		ATRecargaApp app = ATRecargaApp.getInstance();
    	
    	//start main activity
    	Intent notifyIntent = new Intent(LoginActivity.this, app.mainActivityClass);	
		startActivity(notifyIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

	    // Force day theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		
		// Started with EXIT set to true, the activity finishes at once and builds no layout or
		// handler.
		if (this.getIntent().getBooleanExtra("EXIT", false)) {
		    finish();
		    return;
		}
        
		setContentView(R.layout.login);
		setTitle(R.string.app_name);
			
		// Create handler
		handler = new Handler(Looper.myLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				
				// Message codes: 1 means login succeeded, 0 means it failed and obj holds the
				// LoginTask, and 2 means a bind result whose obj is the text to show.
				if (msg.what == 1) {
					
			    	onLoginSuccess();
			    	
			    	// The account is saved only after a success and only if the box is checked, so
			    	// a failed login never replaces the stored account.
			    	if (((CheckBox) findViewById(R.id.guardar_credenciales)).isChecked())
			    		saveCredentials();

				} else if (msg.what == 0) {
					
					// errorMessage holds whatever the last failed step set, either a fixed text or
					// an exception message.
					LoginTask task = (LoginTask)msg.obj;
					showError(task.errorMessage);
					
					findViewById(R.id.link_to_register).setVisibility(View.VISIBLE);

				} else if (msg.what == 2) {
					
					hideProgress();

					Toast toast = Toast.makeText(LoginActivity.this, (String)msg.obj, Toast.LENGTH_LONG);
					toast.show();

				}
			}
		};
		
		//hide plain account field, the dropdown is used instead
		findViewById(R.id.accountEditText).setVisibility(View.GONE);
		
		//entities dropdown
		setupAccountDropdown();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    int itemId = item.getItemId();
	    if (itemId == R.id.action_settings) {
		    	showAdminBindDialog();
		        return true;	    
	    } else if (itemId == R.id.printer_ame) {
		        /*
		         * Show dialog listing paired devices to choose printer.
		         */
		    		try {	    
			            PrinterDialog printerDialog;
			            // Lists only devices already paired with the phone; no discovery is run.
			            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			            ArrayList<PrinterItem> list = new ArrayList<PrinterItem>();
		    	
				        // Each entry gets its position in the paired set as its index, so for
				        // three devices the indexes are 0, 1 and 2.
				        int i = 0;
				        for (BluetoothDevice bt : pairedDevices) {
				            list.add(new PrinterItem(R.drawable.arrow, i, bt.getName(), bt.getAddress()));
				            i++;
				        }
				        
				        // With nothing paired, a single instruction entry is shown at index 0
				        // instead of an empty list.
				        if (list.size()==0)
				        	list.add(new PrinterItem(R.drawable.arrow, 0, "Activar bluetooth y sincronizar impresora", "Cierre este menu. Active bluetooth y sincronice impresora, luego intente nuevamente seleccionar"));
	
				        printerDialog = new PrinterDialog(new PrinterDialog.PrinterSelectListener() {
				            @Override
				            public void onPrinterSelected(PrinterItem printer, PrinterDialog dialog) {
				            	
				            	try {
					            	/*
					            	 * Instance connection to printer. 
					            	 */
				            		ATRecargaApp.getInstance().printerAddress = printer.address;
				            		// A new connection is made for the chosen address and kept
				            		// with it in the singleton; saveSettings then saves the
				            		// choice.
				            		ATRecargaApp.getInstance().printer = new PrinterConnection(ATRecargaApp.getInstance().printerAddress);
				            		ATRecargaApp.getInstance().saveSettings();
				            	} catch(Exception ex) {
				            		
				            	}
				                // Runs even when connecting throws, so the dialog always closes
				                // after a choice.
				                dialog.dismiss();
				            }
				        });
				        // Shows the address chosen before; it stays null until one has been
				        // chosen.
				        printerDialog.title = "Seleccione impresora. Actual: " + ATRecargaApp.getInstance().printerAddress;
				        printerDialog.setItems(list, this);
				        printerDialog.show(getFragmentManager(), "dialog");  		
			    		
		    		} catch (Exception ex) {}
		        return true;
	    } else {
		        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Performs login in background
	 * 
	 */
	class LoginTask implements Runnable {
			
		/**
		 * Read by the main thread once message code 0 arrives; an empty value means no step
		 * reported an error.
		 */
		public String errorMessage = "";
		
	    /**
	     * Reset to true at the start of run and cleared at the first platform that fails; it picks
	     * the message code.
	     */
	    private boolean success = false;
		
		private LoginActivity activity;
		
		public LoginTask(LoginActivity act) {
			
			this.activity = act;
		}
		
		/*
		 * Authenticates to config platform or default platform (licencing)
		 */
		private boolean authenticate(ATRecargaApp.Platform platform) {
			
			// Every field this method sets lands in the shared singleton. With several platforms,
			// later ones overwrite what earlier ones set.
			try {
				// Get app global context
				final ATRecargaApp app = ATRecargaApp.getInstance();
				
				// Get request url
				String url = ATRecargaApp.getInstance().getUrl(platform);
					
				// Http client to send login request to server
				HttpClient httpClient = HttpClientFactory.create();
				
				// Create http request object
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("SOAPAction", "http://soap-service.example/GetDataSet");
				
				/*
				 * Create soap request xml with:
				 * - user credentials from application context
				 * - licence id from application global context.
				 * - user table (fa_users) 
				 * - local primary key is filter by user account name (not int id) 
				 */
				final String r;
				// The filter value is "fa_users|" followed by the escaped username, so the account
				// alice gives fa_users|alice. Each credential is XML-escaped before it is joined
				// into the body.
				AbstractHttpEntity e = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							  "<soap:Envelope " +
							  "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
							  "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
							  "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							  "<soap:Body>" +
							  "<GetDataSet xmlns=\"http://soap-service.example/\">" +
								    "<request>" + 
								    "<username>" + XmlUtils.escape(app.username) + "</username>" +
								    "<password>" + XmlUtils.escape(app.password) + "</password>" +
								    "<licence>" + XmlUtils.escape(app.licence) + "</licence>" +
								    "<sql_sentence>" + "fa_users|" + XmlUtils.escape(app.username) + "</sql_sentence>" +
								    "<srcTable>" + "any" + "</srcTable>" +					    
								    "</request>" +
								    "</GetDataSet>" +
								    "</soap:Body>" +
								    "</soap:Envelope>", StandardCharsets.UTF_8);
	
				e.setContentType("text/xml");
				httpPost.setEntity(e);
				
				//Send request and read response stream as string
				r = EntityUtils.toString(httpClient.execute(httpPost).getEntity());

		        // The response is accepted only if it literally contains a usertype element equal
		        // to 8 or 1. Any other value, or different spacing, gives "Cuenta no válida".
		        if (r.contains("<usertype>8</usertype>") ||
		            r.contains("<usertype>1</usertype>"))
		        {}
		        else {
		        	errorMessage = "Cuenta no válida";
		        	return false;
		        }
		        	
		        //extract entity foreign key
				app.entityId = Integer.parseInt(XmlUtils.getTagValue(r, "fk_entities"));
				
				//user table id must be numeric
				Integer.parseInt(XmlUtils.getTagValue(r, "id"));
				
				//extract user parent id
				app.parentId = Integer.parseInt(XmlUtils.getTagValue(r, "parentid"));
				
				//extract client account name
				app.clientName = XmlUtils.getTagValue(r, "cliente");
				
				//cansellservices
				String cansellservices = XmlUtils.getTagValue(r, "cansellservices");				
				// A missing or empty value grants selling; otherwise only "1" does, so "0" or "2"
				// gives false.
				if (cansellservices==null || cansellservices.length()==0)
					app.canSellServices = true;
				else
					app.canSellServices = cansellservices.equals("1");
				
				//changepsw
				String changepsw = XmlUtils.getTagValue(r, "changepsw");	
				// A missing or empty value leaves the earlier setting in place; "0" gives false
				// and any other value, such as "1", gives true.
				if (changepsw!=null && changepsw.length() > 0)
					app.mustChangePassword = !changepsw.equals("0");
				
				//this user email
				app.email = XmlUtils.getTagValue(r, "email");							
				
				try {
					// Errors from afterLogin do not fail the login; it runs again after each
					// platform that succeeds.
					ATRecargaApp.afterLogin();
				} catch (Exception ex) {}
				
			} catch (ClientProtocolException ex) {
				
				errorMessage = "ClientProtocolException:"+ex.getMessage();
				
				return false;
			}
			catch (IOException ex) {
				
				errorMessage = "IOException:"+ex.getMessage();
				
				return false;
			}
			
			return true;
		}

		@Override
		public void run() {
		
			try
		    {
			    //Authentication
				success = true;
				// Each platform in Platform.values() order must pass. The first one that fails
				// stops the loop, and later platforms are not tried.
				for (ATRecargaApp.Platform p : ATRecargaApp.Platform.values()) {
					if (!authenticate(p)) {
						success = false;
						break;
					} 
				}
		    }
		    catch (Exception e)
		    {
		    	// This also catches parse errors from authenticate, such as a missing or
		    	// non-numeric fk_entities, and the exception's message becomes the error text.
		    	success = false;
		    	// Catching *all* exceptions is rather hacky but will serve
		    	// our purpose
		    	errorMessage = e.getMessage();
		    }
		    // Post a message to main thread's message queue
		    // This code will be executed by the main thread
		    activity.handler.obtainMessage(success ? 1 : 0, this).sendToTarget();    
		}
	}

	/**
	 * Sends the admin account, its password, the user to bind and this app's licence to the
	 * default platform only. The result is reported with message code 2 and a text for the toast.
	 */
	class BindLicenceTask extends AsyncTask {
	
		@Override
		protected Object doInBackground(Object[] params) {
			
			try {
				//Params
				final String admin = (String) params[0];
				final String adminPsw = (String) params[1];
				final String usuario = (String) params[2];
				
				// Get app global context
				ATRecargaApp.getInstance();
				
				// Get request url
				String url = ATRecargaApp.getInstance().getUrl(ATRecargaApp.Platform.default_platform);
					
				// Http client to send request to server
				HttpClient httpClient = HttpClientFactory.create();
				
				// Create http request object
				HttpEntityEnclosingRequestBase httpPost = new HttpPost(url);
				
				// Create soap request xml
				final String r;
				// Unlike the login request, this one uses the SOAP 1.2 envelope namespace.
				AbstractHttpEntity e = new StringEntity("<?xml version='1.0' encoding='utf-8'?>" +
			     "<soap12:Envelope " +
			     "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
			     "xmlns:xsd='http://www.w3.org/2001/XMLSchema' " +
			     "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
			     "<soap12:Body>" +
			     "<BindLicenceToUser xmlns='http://soap-service.example/'>" +
			     "<admin>"+ XmlUtils.escape(admin) +"</admin>" +
			     "<adminPsw>"+ XmlUtils.escape(adminPsw) +"</adminPsw>" +
			     "<usuario>"+ XmlUtils.escape(usuario) +"</usuario>" +
			     "<licence>"+ XmlUtils.escape(ATRecargaApp.getInstance().licence) +"</licence>" +
			     "</BindLicenceToUser>" +
			     "</soap12:Body>" +
			     "</soap12:Envelope>", StandardCharsets.UTF_8);

				e.setContentType("text/xml");
				httpPost.setEntity(e);
				
				//Send request and read response stream as string
				r = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
				
				// obtainMessage takes the Message from the handler, so sendToTarget delivers it to
				// the main thread's handleMessage.
				Message m = handler.obtainMessage();
	    		m.what = 2;
	    		// Only the exact text "true" in BindLicenceTask's result element counts as
	    		// success; anything else shows the admin error text.
	    		if(XmlUtils.getTagValue(r, "BindLicenceToUserResult").equals("true")) 	    		
	    			m.obj = "Se asocio este dispositivo a cuenta de usario "+usuario;
	    		else
	    			m.obj = "Error: Revise datos de cuenta tipo admin";
	    		m.sendToTarget();
	    		
			}
			catch (Exception ex) {
			
			}	
			return null;
		}
	}
}
