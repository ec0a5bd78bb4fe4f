/*
 * Lets the user pick a date range, downloads the payment notifications for it, replaces the local
 * NotifycationPays table with them and shows that table. Write permission gates the flow: storage
 * is initialized when the permission is already granted or when the grant arrives, and the query
 * returns early until then. A background task does the download and the database writes between
 * showing and hiding a progress bar. Tapping a row opens AceptarTyCCompraActivity when the record
 * has toack text, and otherwise shows a dialog with its status.
 */
package brisabex.darc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import db.Database;
import db.QueryTableView;
import db.RowSelectedListener;
import brisabex.darc.modelo.NotifycationPays;
import brisabex.etraders.R;
import pickers.DatePickerFragment;

public class QryNotificacionesPagoActivity extends Activity {

    /**
     * Added to the layout in onCreate and filled by showQuery once a download succeeds.
     */
    QueryTableView selectorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qry_notificaciones_pago);

		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        /* Add selectorView */
        RelativeLayout gv = findViewById(R.id.gview);
        selectorView = new QueryTableView(this);
        selectorView.setId(R.id.selectoption_id);
        gv.addView(selectorView);


        // Storage is initialized now only if the permission is already held; otherwise
        // onRequestPermissionsResult does it after the grant.
        if(checkWritePermission())
        {
            ATRecargaApp.getInstance().initStorage();
        }


		findViewById(R.id.f1ET).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker((TextView) v, "Fecha inicio");
			}
		});
		findViewById(R.id.f2ET).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker((TextView)v,"Fecha final");
			}
		});

		// Set default focused date
		setDefaultDates();
	}

	/**
	 * Puts today's date into both fields in dd/MM/yyyy, the same pattern the query parses later.
	 */
	private void setDefaultDates(){
		Date d= new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String dateStr = sdf.format(d);
		((EditText)findViewById(R.id.f1ET)).setText(dateStr);
		((EditText)findViewById(R.id.f2ET)).setText(dateStr);
	}

    /**
     * Returns true only below API 23 or when the permission is granted. Otherwise it starts a
     * request, with a rationale snackbar when Android asks for one, and returns false so the
     * caller must try again later.
     */
    private boolean checkWritePermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                return true;

            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                Snackbar
                        .make(findViewById(R.id.consulta_transacciones), R.string.permission_access2sdcard, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @TargetApi(23)
                            @Override
                            public void onClick(View v) {
                                // Request the permission
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1 /*MY_PERMISSIONS_REQUEST_WRITE_SD*/);
                            }
                        })
                        .show();

            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionResult().
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1 /*MY_PERMISSIONS_REQUEST_WRITE_SD*/);
            }

            return false;
        }
    }


	/**
	 * The picker writes the chosen date into textView; window serves as the fragment tag.
	 */
	private void showDatePicker (final TextView textView, String window) {
        FragmentManager fm = getFragmentManager();
        DatePickerFragment newFragment = new DatePickerFragment();

        newFragment.setTargetView(textView);

		// Setup range
		Calendar c0 = Calendar.getInstance();
		// The allowed range runs from three months ago up to now. In May (MONTH 4) the start
		// becomes February. In January (MONTH 0) the value -3 is rolled by the lenient Calendar
		// into October of the previous year.
		int month=c0.get(Calendar.MONTH);
		c0.set(Calendar.MONTH, month-3);
		Calendar c1 = Calendar.getInstance();
		newFragment.setDateRange(c0, c1);

        newFragment.show(fm, window);

	}

	/**
	 * Returns without querying while the permission is missing; the request it started lets the
	 * user retry.
	 */
	public void OnClick_ConsultaTransacciones (View view) {
        if(!checkWritePermission())
            return;
		new AsyncTask<Object,Object,Object>() {
			@Override
			protected Object doInBackground(Object[] params) {
				Object res = null;
				try {
					// Text that does not match dd/MM/yyyy throws ParseException, which is caught
					// below and leaves res null, so the table is not redrawn.
					String ft=((TextView)findViewById(R.id.f1ET)).getText().toString();
					Date f1 = new SimpleDateFormat("dd/MM/yyyy").parse(ft);
					String ft2=((TextView)findViewById(R.id.f2ET)).getText().toString();
					Date f2 = new SimpleDateFormat("dd/MM/yyyy").parse(ft2);

                    SoapService ws = new SoapService();
                    SoapService.NotificationsResult qryres = ws.getNotifications(f1, f2);

					// A null result or a null list aborts the import through the catch below.
					if (qryres==null)
						throw new Exception("the call to ws.GetNotificationPays returns res==null");
					if (qryres.notifications==null)
						throw new Exception("the call to ws.GetNotificationPays returns res.tabla==null rc:"+ qryres.code +" res.msg:"+ qryres.message );

					// Old rows are deleted before the insert, so the table holds only the latest
					// query. Failures of the delete or of VACUUM are only logged and the import
					// goes on.
					Database db = new Database();
					try {
						// Delete all records in this table
						db.execute("delete from NotifycationPays");
					} catch (Exception ex2) {
						Log.d("exampleco.QryNotificaciones", "Exception execSQL " + ex2.getMessage());
					}
                    try {
                        // Reclaim the space freed by the deleted records
                        db.execute("VACUUM;");
                    } catch (Exception ex2) {
                        Log.d("exampleco.QryNotificaciones", "Exception execSQL " + ex2.getMessage());
                    }
					db.close();

					// One record object is reused for every item; each Insert writes its current
					// fields. A failed insert is logged and the loop continues.
					NotifycationPays notific = new NotifycationPays();
                    for (SoapService.NotificationItem notification : qryres.notifications){
                        notific.Banco              = notification.bank;
                        notific.estado             = notification.status;
                        notific.fechaDeposito      = notification.depositDate;
                        notific.fechaNotificacion  = notification.notificationDate;
                        notific.id                 = notification.id;
                        notific.Informacion        = notification.info;
                        notific.Monto              = notification.amount;
                        notific.Referencia         = notification.reference;
                        notific.toack              = notification.ack;

						Log.d("exampleco.QryNotificaciones", "Intentando agregar registro");
						if (!notific.Insert())
							Log.d("exampleco.QryNotificaciones", "Error agregando registro en NotifycationPays");
					}
					// res is non-null only when the whole import reached this point.
					res = qryres;
				} catch (Exception e) {
                    Log.d("exampleco.QryNotificaciones", "Exception " + e.getMessage());
				}
				return res;
			}

			@Override
			protected void onPostExecute(Object res) {
				super.onPostExecute(res);
				// The table is redrawn only on success, while the progress bar is hidden either
				// way.
				if (res!=null) 
				{
					selectorView.showQuery("select "+
										"id '   ID   ', "+
										"fechaDeposito ' FechaDeposito ',  "+
										"Banco '        Banco        ', "+
										"Monto '  Monto  ', "+
										"Referencia '          Referencia          ', "+
										"estado '          Estado          ', "+
										"Informacion '                Informacion                ', "+
										"toack '  Aceptar '"+
									" from NotifycationPays",

						new RowSelectedListener() {
							@Override
							public void onRowSelected(String[] row) {
								// The id is the first selected column, so row[0] holds it.
								String id = row[0];

								NotifycationPays r = new NotifycationPays();
								r.id=Long.parseLong(id);
								r.Read();
                                // A non-empty toack opens the acceptance screen with the id as an
                                // int; CLEAR_TOP reuses an existing instance from the back stack.
                                if (r.toack.length()>0){
                                    Intent intent = new Intent(getApplicationContext(), AceptarTyCCompraActivity.class);
                                    intent.putExtra("pnid", Integer.parseInt(id));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
								else{
									String msg="La notificación de pago, esta en estado de "+r.estado+" y tiene como información: "+r.Informacion;
									// Authorized notifications get a fixed message in place of the
									// status and info text.
									if(r.estado.equals("AUTORIZADA"))
										msg="Esta transacción ya ha sido autorizada y procesada previamente";
									AlertDialog.Builder alertDialog= new AlertDialog.Builder(QryNotificacionesPagoActivity.this);
									alertDialog.setTitle("Información");
									alertDialog.setMessage(msg);
									alertDialog.setPositiveButton(R.string.aceptar,new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									alertDialog.show();
                                }
							}

						});
				}
				showProgress(false);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress(true);
			}
		}.execute(this);

	}

	/**
	 * Hides the query button while the task runs and shows the progress bar, then restores both
	 * when the task ends.
	 */
	public void showProgress(Boolean show)
	{
		if (show) {
			findViewById(R.id.consulta_transacciones).setVisibility(View.GONE);
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			findViewById(R.id.consulta_transacciones).setVisibility(View.VISIBLE);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1 /*MY_PERMISSIONS_REQUEST_WRITE_SD*/:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // permission was granted
                        ATRecargaApp.getInstance().initStorage();
                    }
                    else if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        // Show the rationale again, unless the user chose not to be asked again
                        checkWritePermission();
                    }
                    return;
                }
        }
    }

}
