package brisabex.darc;

import c3.h_2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import o2.c_2;

import o3.a_2;
import o3.g_2;

import util.HttpClientFactory;
import util.XmlUtils;

import e4.f_2;

/**
 * Each public method builds a SOAP 1.2 envelope as a string, sends it with one synchronous POST
 * and reads a single result element from the reply. IOException reaches the caller.
 */
public class SoapService {
	public String serviceUrl;
	
	public SoapService() {
		super();
	
		// The URL is read once, at construction, for the default platform. A URL changed later in
		// the app does not affect an existing instance.
		serviceUrl = ATRecargaApp.getInstance().getUrl(ATRecargaApp.Platform.default_platform);
	}
	
	/**
	 * Shared by every call. Callers get the whole reply as text and pull out their own result
	 * element.
	 */
	private String send(String xml) throws IOException {
		s3.e_2 client = HttpClientFactory.create();
        h_2 post = new h_2(serviceUrl);
		post.x("Content-Type", "application/soap+xml; charset=utf-8");
        a_2 data = new g_2(xml, StandardCharsets.UTF_8);
        data.h("text/xml");
        post.b(data);

        return f_2.b(client.e(post).f());
	}	

	public Boolean changePassword(String username, String password, String licence, String new_password, String email) throws IOException {
		// Every caller-supplied value goes through XmlUtils.escape, so characters such as < or &
		// in a password cannot break the envelope.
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
		
		String responseText = XmlUtils.extract(result, "ChgPassResult");
		
		// parseBoolean gives true only for "true" in any letter case. Any other text, and null,
		// gives false.
		return Boolean.parseBoolean(responseText);		
	}
	
	public static class DepositNotification {
		@c_2("user")
		public String user;

		@c_2("password")
		public String password;

		@c_2("ddMMyyyyHHmmss")
		public String dateTime;
		
		@c_2("bank")
		public String bank;

		@c_2("reference")
		public String reference;

		@c_2("amount")
		public double amount;

		@c_2("carrier")
		public String carrier;

		@c_2("bank_account")
		public String bankAccount;

		@c_2("forma_pago")
		public String paymentMethod;

		@c_2("rfc_factura")
		public String invoiceRfc;
	}
	
	public static class VerifyResult {
		@c_2("rc")
		public int code;

		@c_2("msg")
		public String message;
	}	
	
	public VerifyResult verifyDeposit(DepositNotification n) throws IOException {
		// amount is added with Java's double-to-string form and is not escaped. For example, 150.0
		// becomes "150.0", but 12000000.0 becomes "1.2E7".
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

		String responseText = XmlUtils.extract(result, "VerificaNotificacionDepositoResult");

		return new n2.e_2().h(responseText, SoapService.VerifyResult.class);
	}

	public static class AckResult {
		@c_2("rc")
		public int code;

		@c_2("msg")
		public String message;
	}

	public AckResult ackNotification(String username, String password, String licence, int notificationId) throws IOException {
		// This envelope has no XML declaration, uses an empty header and prefixes each element
		// with lom instead of a default namespace. notificationId is an int, so it needs no
		// escaping.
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

		String responseText = XmlUtils.extract(result, "Notipago_servletResult");

		return new n2.e_2().h(responseText, AckResult.class);
	}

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
		
		String responseText = XmlUtils.extract(result, "ResetPasswordResult");
		
		// Returns the result element's text as it is, without interpreting it.
		return responseText;
	}

	public NotificationsResult getNotifications(java.util.Date from, java.util.Date to) throws IOException {
		ATRecargaApp app = ATRecargaApp.getInstance();
		
		// A new formatter on each call, because SimpleDateFormat keeps mutable state. Locale.UK
		// keeps the output in ASCII digits on any device locale. from and to are formatted in the
		// device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
		format.format(new java.util.Date());
		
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
		
		String json = XmlUtils.extract(result, "GetNotificationPaysResult");
		
		n2.e_2 mapper = new n2.e_2();
		return mapper.h(json, NotificationsResult.class);
	}
	
	/**
	 * Unlike the static result classes above, these are inner classes. Every instance holds a
	 * reference to an enclosing SoapService.
	 */
	public class NotificationsResult {
		@c_2("rc")
		public int code;
		
		@c_2("msg")
		public String message;
		
		@c_2("tabla")
		public ArrayList<NotificationItem> notifications;
	}
	
	public class NotificationItem {
		@c_2("id")
		public long id;
		
		@c_2("fechaNotificacion")
		public String notificationDate;
		
		@c_2("fechaDeposito")
		public String depositDate;
		
		@c_2("Banco")
		public String bank;
		
		@c_2("Referencia")
		public String reference;
		
		@c_2("Monto")
		public double amount;
		
		@c_2("Informacion")
		public String info;
		
		@c_2("estado")
		public String status;

		@c_2("toack")
		public String ack;
	}
}
