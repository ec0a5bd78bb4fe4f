/*
 * Client for several operations of one SOAP 1.2 service addressed at the default platform's URL.
 * Each public method builds the envelope by string concatenation with XmlUtils.escape around
 * inserted text, posts it through send, and takes the text of one result element with
 * XmlUtils.getTagValue. changePassword reads that text as a boolean, resetPassword returns it
 * unchanged, and the others parse it as JSON with Gson into the small result classes below. All
 * calls block on network I/O and throw IOException on transport failure.
 */
package brisabex.darc;

import org.apache.http.client.methods.HttpPost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.google.gson.annotations.SerializedName;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;

import util.HttpClientFactory;
import util.XmlUtils;

import org.apache.http.util.EntityUtils;

public class SoapService {
	/**
	 * Read on every send, so changing it redirects later calls.
	 */
	public String serviceUrl;
	
	public SoapService() {
		super();
	
		// Resolved once; later changes to the app's platform settings do not reach an existing
		// instance.
		serviceUrl = ATRecargaApp.getInstance().getUrl(ATRecargaApp.Platform.default_platform);
	}
	
	private String send(String xml) throws IOException {
		// A new client is created for every request.
		org.apache.http.client.HttpClient client = HttpClientFactory.create();
        HttpPost post = new HttpPost(serviceUrl);
		post.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
        AbstractHttpEntity data = new StringEntity(xml, StandardCharsets.UTF_8);
        data.setContentType("text/xml");
        post.setEntity(data);

        // EntityUtils decodes the body with the response's charset, falling back to ISO-8859-1
        // when none is declared.
        return EntityUtils.toString(client.execute(post).getEntity());
	}	

	public Boolean changePassword(String username, String password, String licence, String new_password, String email) throws IOException {
		String xml = "<?xml version='1.0' encoding='utf-8'?>" + 
		"<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
  		"<soap12:Body>" +
    	"<ChgPass xmlns='http://brisabex.org/'>" +
      	"<username>" + XmlUtils.escape(username) + "</username>" +
      	"<password>" + XmlUtils.escape(password) + "</password>" +
      	"<licence>" + XmlUtils.escape(licence) + "</licence>" +
      	"<new_passs>" + XmlUtils.escape(new_password) + "</new_passs>" +
      	"<email>" + XmlUtils.escape(email) + "</email>" +
    	"</ChgPass>" +
  		"</soap12:Body>" +
		"</soap12:Envelope>";
		
		String result = send(xml);
		
		String responseText = XmlUtils.getTagValue(result, "ChgPassResult");
		
		// True only for the text "true" in any letter case; anything else, including null, gives
		// false.
		return Boolean.parseBoolean(responseText);		
	}
	
	/**
	 * Carries the values verifyDeposit writes into elements named like each SerializedName; they
	 * are sent as given, so dateTime must already be formatted by the caller.
	 */
	public static class DepositNotification {
		@SerializedName("user")
		public String user;

		@SerializedName("password")
		public String password;

		@SerializedName("ddMMyyyyHHmmss")
		public String dateTime;
		
		@SerializedName("bank")
		public String bank;

		@SerializedName("reference")
		public String reference;

		/**
		 * Written with Java's double formatting, so 150 is sent as 150.0 and 12345678 as
		 * 1.2345678E7.
		 */
		@SerializedName("amount")
		public double amount;

		@SerializedName("carrier")
		public String carrier;

		@SerializedName("bank_account")
		public String bankAccount;

		@SerializedName("forma_pago")
		public String paymentMethod;

		@SerializedName("rfc_factura")
		public String invoiceRfc;
	}
	
	/**
	 * Filled from the JSON object with rc and msg keys found inside the result element.
	 */
	public static class VerifyResult {
		@SerializedName("rc")
		public int code;

		@SerializedName("msg")
		public String message;
	}	
	
	public VerifyResult verifyDeposit(DepositNotification n) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
		"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
		"<soap12:Body>" +
		"<VerificaNotificacionDeposito xmlns=\"http://brisabex.org/\">" +
		"<datos>" +
		"<user>" + XmlUtils.escape(n.user) + "</user>" +
		"<password>" + XmlUtils.escape(n.password) + "</password>" +		
		"<ddMMyyyyHHmmss>" + XmlUtils.escape(n.dateTime) + "</ddMMyyyyHHmmss>" +
		"<bank>" + XmlUtils.escape(n.bank) + "</bank>" +
		"<reference>" + XmlUtils.escape(n.reference) + "</reference>" +
		"<amount>" + n.amount + "</amount>" +
		"<carrier>" + XmlUtils.escape(n.carrier) + "</carrier>" +
		"<bank_account>" + XmlUtils.escape(n.bankAccount) + "</bank_account>" +
		"<forma_pago>" + XmlUtils.escape(n.paymentMethod) + "</forma_pago>" +
		"<rfc_factura>" + XmlUtils.escape(n.invoiceRfc) + "</rfc_factura>" +
		"</datos>" +
		"</VerificaNotificacionDeposito>" +
		"</soap12:Body>" +
		"</soap12:Envelope>";

		String result = send(xml);

		String responseText = XmlUtils.getTagValue(result, "VerificaNotificacionDepositoResult");

		// Gson returns null for null or empty text and throws JsonSyntaxException for text that is
		// not JSON.
		return new com.google.gson.Gson().fromJson(responseText, SoapService.VerifyResult.class);
	}

	public static class AckResult {
		@SerializedName("rc")
		public int code;

		@SerializedName("msg")
		public String message;
	}

	/**
	 * Sends op fixed to ack_AUTORIZADA for one notification id; the id is an int, so it is
	 * inserted without escaping.
	 */
	public AckResult ackNotification(String username, String password, String licence, int notificationId) throws IOException {
		String xml = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:lom=\"http://brisabex.org/\">" +
					 "<soap:Header/>" +
					 "<soap:Body>" +
					 "<lom:Notipago_servlet>" +
					 "<lom:username>" + XmlUtils.escape(username) + "</lom:username>" +
					 "<lom:password>" + XmlUtils.escape(password) + "</lom:password>" +
					 "<lom:licence>" + XmlUtils.escape(licence) + "</lom:licence>" +
					 "<lom:op>ack_AUTORIZADA</lom:op>" +
					 "<lom:notif_id>" + notificationId + "</lom:notif_id>" +
					 "</lom:Notipago_servlet>" +
					 "</soap:Body>" +
					 "</soap:Envelope>";

		String result = send(xml);

		String responseText = XmlUtils.getTagValue(result, "Notipago_servletResult");

		return new com.google.gson.Gson().fromJson(responseText, AckResult.class);
	}

	/**
	 * Returns the raw result text without interpreting it.
	 */
	public String resetPassword(String username, String email) throws IOException {
		String xml = "<?xml version='1.0' encoding='utf-8'?>" + 
		"<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>" +
  		"<soap12:Body>" +
    	"<ResetPassword xmlns='http://brisabex.org/'>" +
      	"<username>" + XmlUtils.escape(username) + "</username>" +
      	"<email>" + XmlUtils.escape(email) + "</email>" +
    	"</ResetPassword>" +
  		"</soap12:Body>" +
		"</soap12:Envelope>";
		
		String result = send(xml);
		
		String responseText = XmlUtils.getTagValue(result, "ResetPasswordResult");
		
		return responseText;
	}

	public NotificationsResult getNotifications(java.util.Date from, java.util.Date to) throws IOException {
		ATRecargaApp app = ATRecargaApp.getInstance();
		
		// Dates go out as year-month-day with no time part, in the device's default time zone; the
		// fixed locale keeps the digits independent of the device language.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
		
		// Credentials come from the app singleton rather than from parameters.
		String xml = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:lom=\"http://brisabex.org/\">" +
		"<soap:Header/>" +
  		"<soap:Body>" +
		"<lom:GetNotificationPays>" +
		"<lom:username>" + XmlUtils.escape(app.username) + "</lom:username>" +
		"<lom:password>" + XmlUtils.escape(app.password) + "</lom:password>" +
		"<lom:licence>" + XmlUtils.escape(app.licence) + "</lom:licence>" +
		"<lom:f1>" + XmlUtils.escape(format.format(from)) + "</lom:f1>" +
		"<lom:f2>" + XmlUtils.escape(format.format(to)) + "</lom:f2>" +
		"</lom:GetNotificationPays>" +
  		"</soap:Body>" +
		"</soap:Envelope>";
		
		String result = send(xml);
		
		String json = XmlUtils.getTagValue(result, "GetNotificationPaysResult");
		
		com.google.gson.Gson mapper = new com.google.gson.Gson();
		return mapper.fromJson(json, NotificationsResult.class);
	}
	
	/**
	 * Parsed from the JSON result; notifications maps the tabla array and stays null when that key
	 * is absent.
	 */
	public class NotificationsResult {
		@SerializedName("rc")
		public int code;
		
		@SerializedName("msg")
		public String message;
		
		@SerializedName("tabla")
		public ArrayList<NotificationItem> notifications;
	}
	
	/**
	 * One row of tabla; both dates stay as the strings the service sends.
	 */
	public class NotificationItem {
		@SerializedName("id")
		public long id;
		
		@SerializedName("fechaNotificacion")
		public String notificationDate;
		
		@SerializedName("fechaDeposito")
		public String depositDate;
		
		@SerializedName("Banco")
		public String bank;
		
		@SerializedName("Referencia")
		public String reference;
		
		@SerializedName("Monto")
		public double amount;
		
		@SerializedName("Informacion")
		public String info;
		
		@SerializedName("estado")
		public String status;

		@SerializedName("toack")
		public String ack;
	}
}
