/*
 * Holds the process-wide session and settings. onCreate stores the single instance, then reads or
 * creates the install licence id and restores the printer from the "settings" preferences file.
 * Screens reach the state through getInstance, and loader threads fill operators and products
 * after login. afterLogin derives maskedEmail from email. saveSettings writes the printer address
 * and saved accounts back to the same file that getUrl and getSavedAccounts read.
 */
package brisabex.darc;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Patterns;

import org.json.JSONException;

import java.util.List;
import java.util.UUID;

import brisabex.darc.ws.CarriersSoapClient;
import brisabex.etraders.R;
import db.Database;
import storage.SalesCodeStore;
import util.PrinterConnection;

/**
 * Application state shared by every screen: the session of the logged-in seller, the catalogs
 * loaded after login, and the settings kept between runs (service URL, this install's licence id,
 * printer address and saved accounts).
 */
public class ATRecargaApp extends Application {

	/**
	 * Each platform has its own service URL in the settings.
	 */
	public enum Platform { default_platform }

	private static ATRecargaApp instance;

	private SalesCodeStore salesCodeStore;

	private SharedPreferences settings;

	public String username = "";
	public String password = "";
	public String licence;
	public int entityId;
	public int parentId;
	public String clientName;
	public String email;
	public String maskedEmail;
	public boolean canSellServices = true;
	public boolean mustChangePassword;
	public boolean restrictedCarriers;
	public String printerAddress;
	public PrinterConnection printer;
	public CarriersSoapClient.CarriersPacksResult carriersPacks;
	public String bolsa = "";
	public Product product;
	public Class<?> mainActivityClass = CarriersListActivity.class;

	// Written by the loader threads, read by the screens.
	private volatile List<Operator> operators;
	private volatile List<Product> products;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance, afterLogin and getSalesCodeStore work for any code that
		// runs after this onCreate; before it they would see null.
		instance = this;
		settings = getSharedPreferences("settings", MODE_PRIVATE);

		// The licence id is made once per install and kept.
		licence = settings.getString("licence", null);
		if (licence == null) {
			licence = UUID.randomUUID().toString();
			settings.edit().putString("licence", licence).apply();
		}

		printerAddress = settings.getString("printer_address", null);
		// Only the address is kept here, because PrinterConnection opens no socket until connect
		// is called; with no saved address printer stays null.
		if (printerAddress != null)
			printer = new PrinterConnection(printerAddress);
	}

	public static ATRecargaApp getInstance() {
		return instance;
	}

	/**
	 * Derives the masked e-mail shown as a hint on ChangePassword, the same way ChangePassword
	 * does after a password change.
	 */
	public static void afterLogin() {
		String email = instance.email;
		// Worked example: a local part of nine characters becomes its first three followed by six
		// '*', and the part from '@' on is untouched. A local part of three characters or fewer is
		// left as it is, and an e-mail that does not match leaves maskedEmail with its previous
		// value.
		if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches())
			instance.maskedEmail = email.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
	}

	public static SalesCodeStore getSalesCodeStore() {
		// Created on first use and reused afterwards, so every caller shares one in-memory code.
		if (instance.salesCodeStore == null)
			instance.salesCodeStore = new SalesCodeStore(instance);
		return instance.salesCodeStore;
	}

	public List<Operator> getOperators() {
		return operators;
	}

	public void setOperators(List<Operator> operators) {
		this.operators = operators;
	}

	/**
	 * Null until setProducts runs; SelectServiceActivity and OperatorFragment then show an empty
	 * list.
	 */
	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public String getUrl(Platform platform) {
		// The key is "url_" plus the enum name, e.g. "url_default_platform"; with no saved value
		// the service_url string resource is returned.
		return settings.getString("url_" + platform.name(), getString(R.string.service_url));
	}

	/**
	 * Keeps the printer address and the saved accounts, with the current credentials added or
	 * updated.
	 */
	public void saveSettings() {
		CredentialList accounts = getSavedAccounts();
		CredentialList.Credentials current = new CredentialList.Credentials(username, password);
		accounts.add(current).update(current);
		try {
			// Both values go through one editor and one apply(), so they are written together,
			// asynchronously.
			settings.edit()
					.putString("printer_address", printerAddress)
					.putString("accounts", accounts.toJson())
					.apply();
		} catch (JSONException e) {
		}
	}

	public CredentialList getSavedAccounts() {
		try {
			// With nothing saved the empty JSON array "[]" is loaded; unreadable JSON yields an
			// empty list instead of an exception.
			return new CredentialList().load(settings.getString("accounts", "[]"));
		} catch (JSONException e) {
			return new CredentialList();
		}
	}

	/**
	 * Opens the local database and creates the NotifycationPays table.
	 */
	public void initStorage() {
		Database.init(this);
	}
}
