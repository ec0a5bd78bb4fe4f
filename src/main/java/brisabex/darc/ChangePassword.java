/*
 * Changes either the login password, sent to a SOAP service, or the local sales code kept in
 * SalesCodeStore. A radio button picks which one, and OnClickRB switches the three input fields
 * between text-password entry and masked number entry. OnClickAceptar validates the fields. It
 * then either handles the sales code at once on the UI thread, or starts a background thread that
 * calls updatePlatform for each ATRecargaApp.Platform. That thread reports back through handler,
 * which onCreate creates: what is 1, arg1 is 0 for success or 1 for failure, and obj holds the new
 * password.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import storage.SalesCodeStore;
import brisabex.etraders.R;

public class ChangePassword extends Activity {
	/**
	 * The worker thread writes this, and the handler reads it to list the platforms that changed
	 * before a failure.
	 */
	public String updatedPlatforms = "";
	/**
	 * Created in onCreate. It must exist before OnClickAceptar starts the worker thread, which
	 * calls obtainMessage on it.
	 */
	public Handler handler ;
    /**
     * Sends the logged-in username, password and licence from ATRecargaApp, plus the new password
     * and email, to SoapService.changePassword. Any exception returns false, so the caller's retry
     * loop treats it like a refused change.
     */
    private boolean updatePlatform(ATRecargaApp.Platform platform, String password, String newPassword, String email) {
    	
    	try
    	{
    		
			SoapService sa = new SoapService();
			
			return sa.changePassword(ATRecargaApp.getInstance().username, 
				                             ATRecargaApp.getInstance().password, 
				                             ATRecargaApp.getInstance().licence, 
				                             newPassword, email);
			
    	}
    	catch(Exception e)
    	{
    		return false;
    	}
	    	
		
		
	}

    /**
     * Works on the UI thread. It checks the entered code against the stored one, and the new code
     * must be at least 4 characters with no space at either end. The confirmation is trimmed
     * before comparing, so "1234" confirmed as " 1234 " passes.
     */
    private void changeSalesCode() 
    {
    	SalesCodeStore sc = ATRecargaApp.getSalesCodeStore();
    	String nip =  ((EditText)findViewById(R.id.nip)).getText().toString();
    	String nipActual = sc.getCode();
    	
    	if(!nip.equals(nipActual))
    	{
        	Toast.makeText(this, "Codigo de venta ingresado es incorrecto", Toast.LENGTH_LONG).show();
        	return;
    	}
    	String nipNuevo1 =  ((EditText)findViewById(R.id.nip_nuevo1)).getText().toString();
    	String nipNuevo2 =  ((EditText)findViewById(R.id.nip_nuevo2)).getText().toString();
    	if(nipNuevo1.length() < 4 || nipNuevo1.startsWith(" ") || nipNuevo1.endsWith(" "))
    	{
    		Toast.makeText(this, "El codigo nuevo debe de al menos 6 caracteres y no debe iniciar o terminar con espacios", Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(!nipNuevo1.equals(nipNuevo2.trim()))
    	{
    		Toast.makeText(this, "La confirmacion del codigo de venta no es igual", Toast.LENGTH_LONG).show();
    		return;
    		
    	}
    	
    	sc.setCode(nipNuevo1);
    	
    	sc.save();
    	
    	// Reloading and reading back below shows whether the saved value actually matches what was
    	// entered.
    	sc.reload();
    	
    	
    	final ChangePassword activity = this;
    	// The stored code is read back to confirm it was persisted
    	if(sc.getCode().equals(nipNuevo1))
    	{
    		new AlertDialog.Builder(this)
	        .setTitle("Codigo de venta")
	        .setMessage("El codigo de venta ha sido actualizado con exito")
	        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// Opens the app's main activity class without finishing this one.
	            	Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);	            		
	            	startActivity(intent);
	            }
	        })
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .show();
    	}
    	else
    	{
        	// On a mismatch the in-memory code goes back to the old value, but nothing is saved
        	// here.
        	sc.setCode(nip);
    		new AlertDialog.Builder(this)
	        .setTitle("Codigo de venta")
	        .setMessage("El Codigo de venta NO fue actualizado")
	        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);	            		
	            	startActivity(intent);
	            }
	        })
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .show();
			
    	}
    }
    
    
	public void OnClickAceptar(View v)
	{

		String password,newPassword1,newPassword2,email;
		
		
		ATRecargaApp app = ATRecargaApp.getInstance();
		try
		{
			// If a view lookup or the cast throws, the exception is swallowed and the
			// login-password path runs.
			if(findViewById(R.id.select_rb).getVisibility() == View.VISIBLE &&  ((RadioButton)findViewById(R.id.rb_niplocal)).isChecked())
			{
				changeSalesCode(); 
				return;
			}
		}
		catch(Exception ex)
		{
			
		}
		
		password =  ((EditText)findViewById(R.id.nip)).getText().toString();
		// The current password must equal the one the app stored at login.
		if(!password.equals(app.password))
		{
			Toast.makeText(this, "Clave actual no es la misma con que se entro", Toast.LENGTH_LONG).show();
			return;
		}
		
		newPassword1 =  ((EditText)findViewById(R.id.nip_nuevo1)).getText().toString();
		newPassword2 =  ((EditText)findViewById(R.id.nip_nuevo2)).getText().toString();
		
		// The same edge rules apply as for the sales code, but with a minimum of 6 characters, and
		// the confirmation is again trimmed.
		if(newPassword1.length() < 6 || newPassword1.startsWith(" ") || newPassword1.endsWith(" "))
		{
			Toast.makeText(this, "La clave nueva debe de al menos 6 caracteres y no debe iniciar o terminar con espacios", Toast.LENGTH_LONG).show();
			return;
		}
		if(!newPassword1.equals(newPassword2.trim()))
		{
			Toast.makeText(this, "La confirmacion de la clave nueva, no es igual", Toast.LENGTH_LONG).show();
			return;
			
		}
		email  = ((EditText)findViewById(R.id.email)).getText().toString();
		
		
		// The button stays hidden and the progress bar shown until the handler reverses both.
		findViewById(R.id.AceptarCambioPassBtn).setVisibility(View.GONE);
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		
		final String currentPassword = password;
		final String email1 = email;
		
		final String newPassword = newPassword1;
		Thread t;
		// Tries each platform in enum order, up to three times each. A platform that fails all
		// three attempts sets arg1 to 1 and skips the rest. Exactly one message is sent after the
		// loop.
		t = new Thread(new Runnable() {
			public void run() {
				
				Message m = handler.obtainMessage();
				m.what = 1;
				m.arg1 = 0;
				m.obj = newPassword;
				updatedPlatforms = "";

				
				for(ATRecargaApp.Platform platform: ATRecargaApp.Platform.values())
				{
					boolean success = false;
					for(int i = 3 ; i > 0 ; i--)
					{
						success = updatePlatform(platform, currentPassword, newPassword, email1);
						if(success)
						{
							ATRecargaApp.getInstance().mustChangePassword = false;
							if(isValidEmail(email1))
								ATRecargaApp.getInstance().maskedEmail = email1.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
							updatedPlatforms += "\n"+platform.toString();
							break;
						}
					}
					if(!success)
					{
						m.arg1 = 1;
						break;
					}
				}
				handler.sendMessage(m);
			}});
		t.start();
	}
 
    /**
     * rb_login makes the fields text-password inputs. Any other id switches them to number input
     * with a password mask.
     */
    public void OnClickRB(View view) {
        
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.rb_login:
            		((TextView)findViewById(R.id.nip)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            		((TextView)findViewById(R.id.nip_nuevo1)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            		((TextView)findViewById(R.id.nip_nuevo2)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
            default:
        		{
            		EditText ed = findViewById(R.id.nip);
            		// The transformation method masks the digits.
            		ed.setInputType(InputType.TYPE_CLASS_NUMBER);
            		ed.setTransformationMethod(PasswordTransformationMethod.getInstance());
            		ed = findViewById(R.id.nip_nuevo1);
            		ed.setInputType(InputType.TYPE_CLASS_NUMBER);
            		ed.setTransformationMethod(PasswordTransformationMethod.getInstance());
            		ed = findViewById(R.id.nip_nuevo2);
            		ed.setInputType(InputType.TYPE_CLASS_NUMBER);
            		ed.setTransformationMethod(PasswordTransformationMethod.getInstance());
        		}
                
        
        }

    }
	/**
	 * Returns false on null. Otherwise the whole text must match Patterns.EMAIL_ADDRESS.
	 */
	public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Forces the AppCompat default night mode off.
        AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO);
        ATRecargaApp app = ATRecargaApp.getInstance();
        
        ((EditText)findViewById(R.id.email)).setHint(app.maskedEmail);
        final ChangePassword activity = this;
        handler = new Handler(new Handler.Callback() { 

            @Override
            public boolean handleMessage(Message msg) {

              // Returns false for other messages so they are passed on.
              if(msg.what != 1) // This is not our message
                  return false;
              try
              {
            	  ATRecargaApp app = ATRecargaApp.getInstance(); 
            	  findViewById(R.id.progressBar1).setVisibility(View.GONE);
            	  findViewById(R.id.AceptarCambioPassBtn).setVisibility(View.VISIBLE);
            	  
            	  // arg1 0 means every platform was updated.
            	  if(msg.arg1 == 0)
            	  {
    	          	// The saved password is the value sent to the service, not the field's text now.
    	          	app.password = (String) msg.obj;
    		    	app.saveSettings();
	            	new AlertDialog.Builder(activity)
	                .setTitle("Clave actualizada")
	                .setMessage("La clave fue actualizada con exito")
	                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);	            		
	                    	startActivity(intent);
	                    }
	                })
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .show();
	            	
            	  }
            	  else
            	  {	 
            		  new AlertDialog.Builder(activity)
        		        .setTitle("Error actualizando clave")
        		        .setMessage("Sin embargo se actualizaron estas plataformas:\n"+updatedPlatforms)
        		        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
        		            public void onClick(DialogInterface dialog, int which) {

        		            }
        		        })
        		        .setIcon(android.R.drawable.ic_dialog_alert)
        		        .show();

          		  	Toast.makeText(activity, "ERROR actualizando clave", Toast.LENGTH_LONG).show();
	            	if(msg.arg1 == 0)
	            	{	
		            	Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);	            		
		            	startActivity(intent);
		            	finish();
	            	}
            	  }
              }
              catch(Exception ex)
              {
            	  
              }
              return false;  }});		
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
