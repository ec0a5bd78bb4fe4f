/*
 * Stand-in for the app's SOAP services, which can't be had here. One small HTTP server on this
 * machine, one URL path (/service), dispatching on the local name of the SOAP Body's first
 * element; SOAP 1.1 and 1.2 (the reply uses the request's version). Its state is loaded from a
 * data file (stubs/services/data.json) at start and kept in memory: password changes, request
 * ids, transactions, balances and notifications live for the server's life only.
 * Sign-in (GetDataSet) is a stand-in: it returns the user's row when the password matches.
 * The licence server part (BindLicenceToUser) always refuses.
 * Every answer is computed from the request and that state.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServicesStandIn {

	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	/** TransactionResponse.ResultCode, by ordinal. */
	static final int EXITO = 0, ERROR_GENERAL = 4, CUENTA_INVALIDA = 5, TREQUESTID_INVALIDO = 6,
			SIN_TRANSACCION = 7, TREQUESTID_NO_ENCONTRADO = 8, ERROR_RUTEO = 9;

	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	// ---- data file shapes (Gson) ----

	static class Data {
		List<User> users = new ArrayList<>();
		List<Op> operators = new ArrayList<>();
		List<Prod> products = new ArrayList<>();
		List<CarrierPacks> carriersPacks = new ArrayList<>();
		List<PayMethod> paymentMethods = new ArrayList<>();
		List<Rfc> rfcs = new ArrayList<>();
		List<Notif> notifications = new ArrayList<>();
	}

	static class User {
		String username, password, email, cliente, cansellservices = "1", changepsw = "0";
		BigDecimal balance = BigDecimal.ZERO;
		int usertype = 1, fk_entities, id, parentid;
	}

	static class Op {
		int id;
		String name, accountName, accountRegex, amount = "0";
	}

	static class Prod {
		String name, sku, info = "", regex = "";
		BigDecimal monto = BigDecimal.ZERO, costo = BigDecimal.ZERO;
		int stype, opid, moduleId = 1;
		List<Field> fields = new ArrayList<>();
	}

	/** A form field of GetInfo: type is an input type (texto, numero, ...) or "select". */
	static class Field {
		String name, type = "texto", value = "";
		boolean readonly;
		int min, max;
		List<Opt> options = new ArrayList<>();
	}

	static class Opt {
		String text, value;
		BigDecimal amount = BigDecimal.ZERO;
	}

	static class CarrierPacks {
		int cid;
		List<Pack> packs = new ArrayList<>();
	}

	static class Pack {
		String pack;
		List<String> skus = new ArrayList<>();
	}

	/** bankAccounts empty: offered for every bank account. */
	static class PayMethod {
		int id;
		String nombre;
		List<Integer> bankAccounts = new ArrayList<>();
	}

	static class Rfc {
		String username, rfc, razonSocial;
	}

	/** Dates come from daysAgo (and depositDaysAgo, default daysAgo), counted from the load day. */
	static class Notif {
		long id;
		String username, Banco, Referencia, Informacion = "", estado, toack = "";
		BigDecimal Monto = BigDecimal.ZERO;
		int daysAgo;
		Integer depositDaysAgo;
		transient LocalDate notified, deposited;
	}

	// ---- in-memory state beyond the data file ----

	static class Transaction {
		long id;
		int rcode;
		String description, detail = "", account = "", authorization = "";
		List<String[]> print = new ArrayList<>();
	}

	static class RequestId {
		String username;
		Transaction transaction;
	}

	private final Data data;
	private final Map<String, RequestId> requestIds = new HashMap<>();
	private long nextTransactionId = 100001;
	private final Gson gson = new Gson();
	private HttpServer server;
	private ExecutorService pool;

	private SoapServicesStandIn(Data data) {
		this.data = data;
	}

	public static SoapServicesStandIn start(int port, Path dataFile) throws IOException {
		Data d;
		try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			d = new Gson().fromJson(r, Data.class);
		}
		LocalDate today = LocalDate.now();
		for (Notif n : d.notifications) {
			n.notified = today.minusDays(n.daysAgo);
			n.deposited = today.minusDays(n.depositDaysAgo != null ? n.depositDaysAgo : n.daysAgo);
		}
		SoapServicesStandIn s = new SoapServicesStandIn(d);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.pool = Executors.newCachedThreadPool(run -> {
			Thread t = new Thread(run, "soap-stand-in");
			t.setDaemon(true);
			return t;
		});
		s.server.setExecutor(s.pool);
		s.server.createContext("/service", s::handle);
		s.server.start();
		return s;
	}

	public String url() {
		InetSocketAddress a = server.getAddress();
		return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/service";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path file = Paths.get(args.length > 1 ? args[1] : "stubs/services/data.json");
		System.out.println(start(port, file).url());
	}

	// ---- HTTP and SOAP ----

	/** What an operation answers: the Result element's content, or a fault. */
	static class Reply {
		String content, fault;
		boolean senderFault = true;

		static Reply of(String content) {
			Reply r = new Reply();
			r.content = content;
			return r;
		}

		static Reply fault(String msg) {
			Reply r = new Reply();
			r.fault = msg;
			return r;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!"/service".equals(ex.getRequestURI().getPath())) {
				send(ex, 404, "text/plain; charset=utf-8", "Not found");
				return;
			}
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Allow", "POST");
				send(ex, 405, "text/plain; charset=utf-8", "POST a SOAP envelope");
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String raw = new String(body, StandardCharsets.UTF_8);
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			boolean v12 = raw.contains(SOAP12)
					|| (!raw.contains(SOAP11) && contentType != null && contentType.contains("application/soap+xml"));

			Document doc;
			try {
				doc = parse(body);
			} catch (Exception e) {
				sendFault(ex, v12, true, "Malformed request: " + e.getMessage());
				return;
			}
			Element env = doc.getDocumentElement();
			String ns = env.getNamespaceURI();
			if (!"Envelope".equals(env.getLocalName()) || !(SOAP11.equals(ns) || SOAP12.equals(ns))) {
				sendFault(ex, v12, true, "Not a SOAP envelope");
				return;
			}
			v12 = SOAP12.equals(ns);
			Element soapBody = null;
			for (Element e : children(env))
				if ("Body".equals(e.getLocalName()) && ns.equals(e.getNamespaceURI()))
					soapBody = e;
			List<Element> ops = soapBody == null ? new ArrayList<>() : children(soapBody);
			if (ops.isEmpty()) {
				sendFault(ex, v12, true, "Empty SOAP Body");
				return;
			}
			Element op = ops.get(0);
			Reply reply;
			synchronized (this) {
				reply = dispatch(op.getLocalName(), op);
			}
			if (reply.fault != null) {
				sendFault(ex, v12, reply.senderFault, reply.fault);
				return;
			}
			String name = op.getLocalName();
			String opNs = op.getNamespaceURI() != null ? op.getNamespaceURI() : "http://tempuri.org/";
			String xml = "<" + name + "Response xmlns=\"" + esc(opNs) + "\"><" + name + "Result>" + reply.content
					+ "</" + name + "Result></" + name + "Response>";
			send(ex, 200, contentType(v12), envelope(v12, xml));
		} catch (Exception e) {
			sendFault(ex, true, false, "Server error: " + e);
		}
	}

	private static Document parse(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(null);
		return b.parse(new ByteArrayInputStream(body));
	}

	private static String contentType(boolean v12) {
		return v12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
	}

	private static String envelope(boolean v12, String bodyContent) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + (v12 ? SOAP12 : SOAP11)
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + bodyContent + "</soap:Body></soap:Envelope>";
	}

	private static void sendFault(HttpExchange ex, boolean v12, boolean sender, String msg) throws IOException {
		String fault;
		if (v12)
			fault = "<soap:Fault><soap:Code><soap:Value>" + (sender ? "soap:Sender" : "soap:Receiver")
					+ "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"es\">" + esc(msg)
					+ "</soap:Text></soap:Reason></soap:Fault>";
		else
			fault = "<soap:Fault><faultcode>" + (sender ? "soap:Client" : "soap:Server") + "</faultcode><faultstring>"
					+ esc(msg) + "</faultstring></soap:Fault>";
		send(ex, 500, contentType(v12), envelope(v12, fault));
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) n);
		return list;
	}

	/** First descendant element with that local name, any namespace; null when absent. */
	private static Element find(Element e, String localName) {
		for (Element c : children(e)) {
			if (localName.equals(c.getLocalName()))
				return c;
			Element d = find(c, localName);
			if (d != null)
				return d;
		}
		return null;
	}

	private static String param(Element op, String localName) {
		Element e = find(op, localName);
		return e == null ? null : e.getTextContent();
	}

	/** Escapes element text (& < >). */
	static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String el(String name, Object text) {
		return "<" + name + ">" + esc(text == null ? "" : text.toString()) + "</" + name + ">";
	}

	static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String plain(BigDecimal v) {
		return v.stripTrailingZeros().toPlainString();
	}

	private static BigDecimal number(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	// ---- operations ----

	private Reply dispatch(String name, Element op) {
		switch (name) {
			case "GetDataSet": return getDataSet(op);
			case "BindLicenceToUser": return Reply.of("false");
			case "GetOperators": return getOperators(op);
			case "GetSkuList": return getSkuList(op);
			case "GetTRequestID": return getTRequestId(op);
			case "DoT": return doT(op);
			case "CheckTransaction": return checkTransaction(op);
			case "GetInfo": return getInfo(op);
			case "GetBalance": return getBalance(op);
			case "ChgPass": return chgPass(op);
			case "ResetPassword": return resetPassword(op);
			case "GetNotificationPays": return getNotificationPays(op);
			case "Notipago_servlet": return notipago(op);
			case "VerificaNotificacionDeposito": return verificaDeposito(op);
			case "GetCarriersPacks": return getCarriersPacks(op);
			case "GetFormasPago": return getFormasPago(op);
			case "GetMisRFCs": return getMisRfcs(op);
			default: return Reply.fault("Operacion desconocida: " + name);
		}
	}

	private User auth(String username, String password) {
		User u = user(username);
		return u != null && password != null && password.equals(u.password) ? u : null;
	}

	private User auth(Element op) {
		return auth(param(op, "username"), param(op, "password"));
	}

	private User user(String username) {
		for (User u : data.users)
			if (u.username.equals(username))
				return u;
		return null;
	}

	private Op operator(int id) {
		for (Op o : data.operators)
			if (o.id == id)
				return o;
		return null;
	}

	private Prod product(String sku) {
		for (Prod p : data.products)
			if (p.sku.equals(sku))
				return p;
		return null;
	}

	/** sql_sentence "table|key": only fa_users keyed by the signed-in user's name gives a row. */
	private Reply getDataSet(Element op) {
		User u = auth(op);
		String sql = param(op, "sql_sentence");
		if (u == null || sql == null)
			return Reply.of("");
		String[] parts = sql.split("\\|", 2);
		if (parts.length < 2 || !"fa_users".equals(parts[0].trim()) || !u.username.equals(parts[1].trim()))
			return Reply.of("");
		return Reply.of("<NewDataSet><fa_users>" + el("id", u.id) + el("username", u.username)
				+ el("usertype", u.usertype) + el("fk_entities", u.fk_entities) + el("parentid", u.parentid)
				+ el("cliente", u.cliente) + el("email", u.email) + el("cansellservices", u.cansellservices)
				+ el("changepsw", u.changepsw) + "</fa_users></NewDataSet>");
	}

	private Reply getOperators(Element op) {
		User u = auth(param(op, "AuthenticationId"), param(op, "AuthenticationPassword"));
		if (u == null)
			return Reply.of("");
		StringBuilder sb = new StringBuilder(el("bolsa", money(u.balance)) + "<operators>");
		for (Op o : data.operators)
			sb.append("<Operator>").append(el("operator_id", o.id)).append(el("name", o.name))
					.append(el("accountName", o.accountName)).append(el("accountRegex", o.accountRegex))
					.append(el("amount", o.amount)).append("</Operator>");
		return Reply.of(sb.append("</operators>").toString());
	}

	/** The result's text is itself an XML document, escaped. */
	private Reply getSkuList(Element op) {
		StringBuilder sb = new StringBuilder("<root>");
		if (auth(op) != null)
			for (Prod p : data.products)
				sb.append("<product>").append(el("name", p.name)).append(el("sku", p.sku))
						.append(el("monto", plain(p.monto))).append(el("info", p.info))
						.append(el("costo", plain(p.costo))).append(el("regex", p.regex))
						.append(el("stype", p.stype)).append(el("opid", p.opid)).append("</product>");
		return Reply.of(esc(sb.append("</root>").toString()));
	}

	private Reply getTRequestId(Element op) {
		User u = auth(op);
		if (u == null)
			return Reply.fault("Usuario o clave incorrectos");
		RequestId r = new RequestId();
		r.username = u.username;
		String id = UUID.randomUUID().toString();
		requestIds.put(id, r);
		return Reply.of(esc(id));
	}

	private Reply doT(Element op) {
		String requestId = param(op, "TRequestID");
		String username = param(op, "username");
		String sku = param(op, "skuCode");
		String account = param(op, "op_account");
		if (account == null)
			account = "";
		RequestId r = requestId == null ? null : requestIds.get(requestId);
		if (r == null || !r.username.equals(username) || r.transaction != null) {
			Transaction t = new Transaction();
			t.rcode = TREQUESTID_INVALIDO;
			t.description = "TRequestID invalido";
			t.detail = r == null || !r.username.equals(username) ? "TRequestID no emitido para este usuario"
					: "TRequestID ya usado por la transaccion " + r.transaction.id;
			t.account = account;
			return Reply.of(transactionXml(t));
		}
		Transaction t = new Transaction();
		t.id = nextTransactionId++;
		t.account = account;
		r.transaction = t;
		User u = user(username);
		Prod p = sku == null ? null : product(sku);
		Op o = p == null ? null : operator(p.opid);
		BigDecimal amount = number(param(op, "monto") == null ? "0" : param(op, "monto"));
		if (amount.signum() <= 0 && p != null)
			amount = p.monto;
		if (p == null) {
			fail(t, ERROR_GENERAL, "Error general", "Producto no existe: " + sku);
		} else if (o == null) {
			fail(t, ERROR_RUTEO, "Error ruteando la transaccion", "Operadora " + p.opid + " no disponible");
		} else if (!Pattern.matches(o.accountRegex, account)) {
			fail(t, CUENTA_INVALIDA, "Cuenta invalida", o.accountName + " no valido: " + account);
		} else if (amount.signum() <= 0) {
			fail(t, ERROR_GENERAL, "Error general", "Monto invalido");
		} else if (amount.compareTo(u.balance) > 0) {
			fail(t, ERROR_GENERAL, "Error general", "Saldo insuficiente: " + money(u.balance));
		} else {
			u.balance = u.balance.subtract(amount);
			t.rcode = EXITO;
			t.description = "Transaccion exitosa";
			t.detail = "Saldo restante " + money(u.balance);
			t.authorization = String.format("%06d", (t.id * 7919 + 104729) % 1000000);
			t.print.add(new String[] {"Producto", p.name});
			t.print.add(new String[] {"Cuenta", account});
			t.print.add(new String[] {"Monto", "$" + money(amount)});
			if (p.costo.signum() > 0)
				t.print.add(new String[] {"Comision", "$" + money(p.costo)});
			Element form = find(op, "form_addons");
			if (form != null)
				for (Element e : children(form)) {
					if (!"m_form".equals(e.getLocalName()))
						continue;
					for (Element field : children(e)) {
						String n = param(field, "m_name"), v = param(field, "m_value");
						if (n != null && !n.equals("amount") && !n.equals("COSTO_TRANSACCION"))
							t.print.add(new String[] {n, v == null ? "" : v});
					}
				}
			t.print.add(new String[] {"Autorizacion", t.authorization});
		}
		return Reply.of(transactionXml(t));
	}

	private static void fail(Transaction t, int rcode, String description, String detail) {
		t.rcode = rcode;
		t.description = description;
		t.detail = detail;
	}

	private Reply checkTransaction(Element op) {
		String requestId = param(op, "TRequestID");
		String username = param(op, "username");
		RequestId r = requestId == null ? null : requestIds.get(requestId);
		Transaction t;
		if (r == null || !r.username.equals(username)) {
			t = new Transaction();
			t.rcode = TREQUESTID_NO_ENCONTRADO;
			t.description = "TRequestID no encontrado";
		} else if (r.transaction == null) {
			t = new Transaction();
			t.rcode = SIN_TRANSACCION;
			t.description = "No existe transaccion asociada al TRequestID";
		} else {
			t = r.transaction;
		}
		return Reply.of(transactionXml(t));
	}

	/**
	 * Order matters for tag-prefix lookups (rcode before rcode_description). Print values hold no
	 * & < >, so their decoded length equals their raw length, as the app's substring(+23) loop needs.
	 */
	private static String transactionXml(Transaction t) {
		StringBuilder sb = new StringBuilder();
		sb.append(el("transaction_id", t.id)).append(el("rcode", t.rcode))
				.append(el("rcode_description", t.description)).append(el("rcode_detail", t.detail))
				.append(el("op_account", t.account)).append(el("op_authorization", t.authorization))
				.append("<xmlDevData></xmlDevData><printData>");
		for (String[] item : t.print)
			sb.append("<PrintData>").append(el("m_label", printable(item[0])))
					.append(el("m_data", printable(item[1]))).append("</PrintData>");
		return sb.append("</printData>").toString();
	}

	private static String printable(String s) {
		return s.replace("&", "y").replaceAll("[<>]", " ");
	}

	/** The form for a product, at the depths that RecargaClient.FormAddons.parse reads. */
	private Reply getInfo(Element op) {
		if (auth(op) == null)
			return Reply.fault("Usuario o clave incorrectos");
		String sku = param(op, "skuCode");
		Prod p = sku == null ? null : product(sku);
		if (p == null)
			return Reply.fault("Producto no existe: " + sku);
		StringBuilder sb = new StringBuilder(el("m_moduleId", p.moduleId) + "<m_form>");
		sb.append(inputXml("amount", "dinero", plain(p.monto), p.monto.signum() > 0, 1, 100000));
		sb.append(inputXml("COSTO_TRANSACCION", "dinero", plain(p.costo), true, 0, 0));
		for (Field f : p.fields) {
			if (!"select".equals(f.type)) {
				sb.append(inputXml(f.name, f.type, f.value, f.readonly, f.min, f.max));
				continue;
			}
			sb.append("<element>").append(el("m_eType", "select")).append(el("m_name", f.name))
					.append(el("m_value", f.value)).append(el("m_readonly", f.readonly))
					.append("<m_select><m_options>");
			for (Opt o : f.options)
				sb.append("<option>").append(el("m_text", o.text)).append(el("m_value", o.value))
						.append(el("m_amount", plain(o.amount))).append("</option>");
			sb.append("</m_options></m_select></element>");
		}
		return Reply.of(sb.append("</m_form>").toString());
	}

	private static String inputXml(String name, String type, String value, boolean readonly, int min, int max) {
		return "<element>" + el("m_eType", "input") + el("m_name", name) + el("m_value", value)
				+ el("m_readonly", readonly) + "<m_input>" + el("m_iType", type) + el("m_iMinValue", min)
				+ el("m_iMaxValue", max) + "</m_input></element>";
	}

	private Reply getBalance(Element op) {
		User u = auth(op);
		if (u == null)
			return Reply.fault("Usuario o clave incorrectos");
		return Reply.of(money(u.balance));
	}

	private Reply chgPass(Element op) {
		User u = auth(op);
		String newPassword = param(op, "new_passs");
		if (u == null || newPassword == null || newPassword.isEmpty() || !newPassword.equals(newPassword.trim()))
			return Reply.of("false");
		u.password = newPassword;
		String email = param(op, "email");
		if (email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			u.email = email;
		return Reply.of("true");
	}

	private Reply resetPassword(Element op) {
		User u = user(param(op, "username"));
		String email = param(op, "email");
		if (u == null || email == null || u.email == null || !u.email.equalsIgnoreCase(email.trim()))
			return Reply.of(esc("No existe una cuenta con ese usuario y correo"));
		String masked = u.email.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
		return Reply.of(esc("Se enviaron a " + masked + " las instrucciones para restablecer la clave de "
				+ u.username));
	}

	private Reply getNotificationPays(Element op) {
		JsonObject res = new JsonObject();
		User u = auth(op);
		if (u == null)
			return json(result(res, 1, "Usuario o clave incorrectos"));
		LocalDate from, to;
		try {
			from = LocalDate.parse(param(op, "f1").trim());
			to = LocalDate.parse(param(op, "f2").trim());
		} catch (Exception e) {
			return json(result(res, 2, "Fechas invalidas, se espera yyyy-MM-dd"));
		}
		JsonArray table = new JsonArray();
		for (Notif n : data.notifications) {
			if (!u.username.equals(n.username) || n.notified.isBefore(from) || n.notified.isAfter(to))
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("id", n.id);
			o.addProperty("fechaNotificacion", DAY.format(n.notified));
			o.addProperty("fechaDeposito", DAY.format(n.deposited));
			o.addProperty("Banco", n.Banco);
			o.addProperty("Referencia", n.Referencia);
			o.addProperty("Monto", n.Monto.setScale(2, RoundingMode.HALF_UP));
			o.addProperty("Informacion", n.Informacion);
			o.addProperty("estado", n.estado);
			o.addProperty("toack", n.toack);
			table.add(o);
		}
		result(res, 0, table.size() + " notificaciones");
		res.add("tabla", table);
		return json(res);
	}

	private Reply notipago(Element op) {
		JsonObject res = new JsonObject();
		User u = auth(op);
		if (u == null)
			return json(result(res, 1, "Usuario o clave incorrectos"));
		if (!"ack_AUTORIZADA".equals(param(op, "op")))
			return json(result(res, 2, "Operacion no soportada: " + param(op, "op")));
		long id = number(String.valueOf(param(op, "notif_id"))).longValue();
		for (Notif n : data.notifications) {
			if (n.id != id || !u.username.equals(n.username))
				continue;
			if (n.toack == null || n.toack.isEmpty())
				return json(result(res, 4, "La notificacion " + id + " no tiene aceptacion pendiente"));
			n.estado = "AUTORIZADA";
			n.toack = "";
			return json(result(res, 0, "Notificacion " + id + " aceptada"));
		}
		return json(result(res, 3, "No existe la notificacion " + id));
	}

	/** Records the deposit as a new notification awaiting the user's acceptance. */
	private Reply verificaDeposito(Element op) {
		JsonObject res = new JsonObject();
		User u = auth(param(op, "user"), param(op, "password"));
		if (u == null)
			return json(result(res, 1, "Usuario o clave incorrectos"));
		LocalDateTime when;
		try {
			when = LocalDateTime.parse(param(op, "ddMMyyyyHHmmss").trim(), DateTimeFormatter.ofPattern("ddMMyyyyHHmmss"));
		} catch (Exception e) {
			return json(result(res, 2, "Fecha invalida, se espera ddMMyyyyHHmmss"));
		}
		BigDecimal amount = number(String.valueOf(param(op, "amount")));
		String bank = String.valueOf(param(op, "bank")).trim(), reference = String.valueOf(param(op, "reference")).trim();
		if (amount.signum() <= 0)
			return json(result(res, 3, "Monto invalido"));
		if (bank.isEmpty() || reference.isEmpty() || bank.equals("null") || reference.equals("null"))
			return json(result(res, 4, "Banco y referencia son obligatorios"));
		long max = 0;
		for (Notif n : data.notifications) {
			if (n.Banco.equalsIgnoreCase(bank) && n.Referencia.equalsIgnoreCase(reference))
				return json(result(res, 5, "La referencia " + reference + " ya fue notificada (id " + n.id + ")"));
			max = Math.max(max, n.id);
		}
		Notif n = new Notif();
		n.id = max + 1;
		n.username = u.username;
		n.notified = LocalDate.now();
		n.deposited = when.toLocalDate();
		n.Banco = bank;
		n.Referencia = reference;
		n.Monto = amount;
		StringBuilder info = new StringBuilder();
		String[][] parts = {{"forma_pago", "Forma de pago"}, {"bank_account", "cuenta"}, {"carrier", "compania"}, {"rfc_factura", "RFC"}};
		for (String[] part : parts) {
			String v = param(op, part[0]);
			if (v != null && !v.trim().isEmpty() && !v.equals("null"))
				info.append(info.length() > 0 ? ", " : "").append(part[1]).append(": ").append(v.trim());
		}
		n.Informacion = info.toString();
		n.estado = "PREAUTORIZADA";
		n.toack = "1";
		data.notifications.add(n);
		return json(result(res, 0, "Notificacion registrada con id " + n.id));
	}

	/** Only packs with at least one product of that operator whose sku starts with a pack sku. */
	private Reply getCarriersPacks(Element op) {
		if (auth(op) == null)
			return Reply.of("");
		JsonArray carriers = new JsonArray();
		for (CarrierPacks cp : data.carriersPacks) {
			if (operator(cp.cid) == null)
				continue;
			JsonArray packs = new JsonArray();
			for (Pack pk : cp.packs) {
				boolean used = false;
				for (Prod p : data.products)
					for (String prefix : pk.skus)
						used |= p.opid == cp.cid && p.sku.startsWith(prefix);
				if (used)
					packs.add(gson.toJsonTree(pk));
			}
			if (packs.size() == 0)
				continue;
			JsonObject c = new JsonObject();
			c.addProperty("cid", cp.cid);
			c.add("packs", packs);
			carriers.add(c);
		}
		JsonObject res = result(new JsonObject(), 0, "ok");
		res.add("carriersPacks", carriers);
		return json(res);
	}

	private Reply getFormasPago(Element op) {
		JsonObject res = new JsonObject();
		if (auth(op) == null)
			return json(result(res, 1, "Usuario o clave incorrectos"));
		int account = number(String.valueOf(param(op, "fk_bank_accounts"))).intValue();
		JsonArray list = new JsonArray();
		for (PayMethod m : data.paymentMethods) {
			if (!m.bankAccounts.isEmpty() && !m.bankAccounts.contains(account))
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("id", m.id);
			o.addProperty("nombre", m.nombre);
			list.add(o);
		}
		result(res, 0, "ok");
		res.add("formasPago", list);
		return json(res);
	}

	/** A bare JSON array; empty for a bad login. */
	private Reply getMisRfcs(Element op) {
		User u = auth(op);
		JsonArray list = new JsonArray();
		if (u != null)
			for (Rfc r : data.rfcs)
				if (u.username.equals(r.username)) {
					JsonObject o = new JsonObject();
					o.addProperty("rfc", r.rfc);
					o.addProperty("razonSocial", r.razonSocial);
					list.add(o);
				}
		return Reply.of(esc(gson.toJson(list)));
	}

	private static JsonObject result(JsonObject o, int rc, String msg) {
		o.addProperty("rc", rc);
		o.addProperty("msg", msg);
		return o;
	}

	private Reply json(JsonObject o) {
		return Reply.of(esc(gson.toJson(o)));
	}
}
