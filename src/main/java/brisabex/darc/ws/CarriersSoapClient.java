/*
 * Calls a SOAP 1.2 web service at the default platform URL to fetch carrier packs, payment methods
 * and RFC entries. Each fetch builds its envelope by string concatenation with XML-escaped
 * credentials and posts it through postSoapEnvelope. It then takes the JSON text from the named
 * result element and maps it onto the small nested classes. Service failures are caught inside
 * each fetch: carrier packs fall back to a built-in JSON document, while the list methods return
 * whatever entries were parsed before the error. fetchCarriersAsync runs the carrier fetch on a
 * new thread and stores the result on the app singleton.
 */
package brisabex.darc.ws;

import org.apache.http.client.methods.HttpPost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import brisabex.darc.ATRecargaApp;

import org.apache.http.entity.StringEntity;

public class CarriersSoapClient {
    /**
     * One named pack and the SKU codes it groups; the SerializedName annotations bind the fields
     * to the JSON keys pack and skus that Gson reads.
     */
    public class PackInfo {
        @com.google.gson.annotations.SerializedName("pack")
        public String pack;
        @com.google.gson.annotations.SerializedName("skus")
        public List<String> skus;
    }

    /**
     * One carrier, identified by the numeric cid, with its list of packs.
     */
    public class CarrierEntry {
        @com.google.gson.annotations.SerializedName("cid")
        public int cid;
        @com.google.gson.annotations.SerializedName("packs")
        public List<PackInfo> packs;
    }

    /**
     * Root object Gson fills from the carriers JSON; keys not declared here, such as rc and msg in
     * the fallback document, are skipped during parsing.
     */
    public class CarriersPacksResult {
        @com.google.gson.annotations.SerializedName("carriersPacks")
        public List<CarrierEntry> carriersPacks;
    }

    public class PaymentMethod {
        /**
         * Receives the nombre value of one payment entry; the entry's other fields are not kept.
         */
        public String name;
    }

    public class RfcEntry {
        public String rfc;
    }

    /**
     * Resolved once per instance, when the client is constructed, from the application singleton.
     */
    public String serviceUrl = ATRecargaApp.getInstance().getUrl(ATRecargaApp.Platform.default_platform);

    /**
     * Returns the whole response body as a string; an IOException from the HTTP client propagates
     * to the fetch method, and every fetch method catches it.
     */
    private String postSoapEnvelope(String xmlBody, String action) throws IOException {
        org.apache.http.client.HttpClient client = util.HttpClientFactory.create();
        HttpPost post = new HttpPost(serviceUrl);
        String contentType = (action != null) ? "application/soap+xml; charset=utf-8;action=\"" + action + "\"" : "application/soap+xml; charset=utf-8";
        post.setHeader("Content-Type", contentType);
        post.setEntity(new StringEntity(xmlBody, StandardCharsets.UTF_8));
        return org.apache.http.util.EntityUtils.toString(client.execute(post).getEntity());
    }

    // Escapes user values before they are placed inside the SOAP envelope.
    private static String escapeXml(String value) {
        // A null value stays null rather than becoming an empty string.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first; otherwise the entities made by later replacements
        // would be escaped again, turning < into &amp;lt; instead of &lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Returns immediately; app.carriersPacks is assigned only when the thread finishes, so code
     * reading it earlier sees its previous value.
     */
    public static void fetchCarriersAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ATRecargaApp app = ATRecargaApp.getInstance();
                try {
                    CarriersSoapClient client = new CarriersSoapClient();
                    // Credentials are read from the singleton when the thread runs, not when this
                    // method is called.
                    app.carriersPacks = client.getCarriersPacks(app.username, app.password, app.licence);
                } catch (Exception e) {
                    // getCarriersPacks already catches service errors, so this branch handles
                    // exceptions that escape it, for instance from Gson parsing a malformed reply;
                    // the field is then set to null.
                    app.carriersPacks = null;
                }
            }
        }).start();
    }

    /**
     * Returns the parsed carrier packs, substituting buildFallbackCarriers whenever the request
     * fails or the result element is null or empty.
     */
    public CarriersSoapClient.CarriersPacksResult getCarriersPacks(String username, String password, String licence) {
        String jsonData = null;
        try {
            String action = "http://ws.example/GetCarriersPacks";
            String xmlBody = "<soap:Envelope " +
                    "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                    "xmlns:ws=\"http://ws.example/\">" +
                    "<soap:Header/>" +
                    "<soap:Body>" +
                    "<ws:GetCarriersPacks>" +
                    "<ws:username>" + escapeXml(username) + "</ws:username>" +
                    "<ws:password>" + escapeXml(password) + "</ws:password>" +
                    "<ws:licence>" + escapeXml(licence) + "</ws:licence>" +
                    "</ws:GetCarriersPacks>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

           String  response = postSoapEnvelope(xmlBody, action);
            String jsonString = util.XmlUtils.getTagValue(response, "GetCarriersPacksResult");

            if (jsonString != null && jsonString.length() != 0) {
                jsonData = jsonString;
            } else {
                // Throwing here sends an empty or missing result into the same catch block as
                // network errors, so both cases get the fallback JSON.
                throw new Exception("");
            }
        } catch (Exception ignored) {
            jsonData = buildFallbackCarriers();
        }

        // Parsing sits outside the try, so malformed JSON from the service is not replaced by the
        // fallback, and the Gson exception reaches the caller.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.fromJson(jsonData, CarriersSoapClient.CarriersPacksResult.class);
    }

    /**
     * Returns payment methods for the given bank account id; after an error the list holds only
     * the entries added before it, possibly none.
     */
    public List<CarriersSoapClient.PaymentMethod> getPaymentMethods(String username, String password, String licence, int fk_bank_accounts) {
        List<CarriersSoapClient.PaymentMethod> methods = new ArrayList<CarriersSoapClient.PaymentMethod>();
        try {
            String xmlBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    "<soap12:Body>" +
                    "<GetFormasPago xmlns=\"http://ws.example/\">" +
                    "<username>" + escapeXml(username)  + "</username>" +
                    "<password>" + escapeXml(password) + "</password>" +
                    "<licence>" + escapeXml(licence) + "</licence>" +
                    "<fk_bank_accounts>" + fk_bank_accounts + "</fk_bank_accounts>" +
                    "</GetFormasPago>" +
                    "</soap12:Body>" +
                    "</soap12:Envelope>";

            String response = postSoapEnvelope(xmlBody, "");
            String inner = util.XmlUtils.getTagValue(response, "GetFormasPagoResult");

            // The reply must be a JSON object with rc, msg and formasPago; org.json throws when
            // any of these keys is absent, and the method then returns an empty list.
            org.json.JSONObject obj = new org.json.JSONObject(inner);
            int rc = obj.getInt("rc");
            String msg = obj.getString("msg");

            org.json.JSONArray arr = obj.getJSONArray("formasPago");
            // Each item needs id and nombre; an item lacking either throws, ending the loop, and
            // the items before it stay in the returned list.
            for (int i = 0; i < arr.length(); i++) {
                CarriersSoapClient.PaymentMethod pm = new CarriersSoapClient.PaymentMethod();
                org.json.JSONObject pObj = arr.getJSONObject(i);
                int id = pObj.getInt("id");
                pm.name = pObj.getString("nombre");
                methods.add(pm);
            }
        } catch (Exception ignored) {}
        return methods;
    }

    /**
     * Returns the RFC entries parsed from a JSON array in the GetMisRFCsResult element; after an
     * error it returns the entries gathered so far.
     */
    public List<CarriersSoapClient.RfcEntry> getRfcs(String username, String password, String licence) {
        List<CarriersSoapClient.RfcEntry> rfcs = new ArrayList<CarriersSoapClient.RfcEntry>();
        try {
            String action = "http://ws.example/GetMisRFCs";
            String xmlBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                    "<soap12:Body>\n" +
                    "<GetMisRFCs xmlns=\"http://ws.example/\">\n" +
                    "<username>" + escapeXml(username) + "</username>\n" +
                    "<password>" + escapeXml(password) + "</password>\n" +
                    "<licence>" + escapeXml(licence) + "</licence>\n" +
                    "</GetMisRFCs>\n" +
                    "</soap12:Body>\n" +
                    "</soap12:Envelope>";

            String response = postSoapEnvelope(xmlBody, action);
            String inner = util.XmlUtils.getTagValue(response, "GetMisRFCsResult");

            org.json.JSONArray arr = new org.json.JSONArray(inner);
            for (int i = 0; i < arr.length(); i++) {
                CarriersSoapClient.RfcEntry entry = new CarriersSoapClient.RfcEntry();
                org.json.JSONObject o = arr.getJSONObject(i);
                // The razonSocial value is not stored, but getString still throws if the key is
                // absent, which stops the loop at that item.
                o.getString("razonSocial");
                entry.rfc = o.getString("rfc");
                rfcs.add(entry);
            }
        } catch (Exception ignored) {}
        return rfcs;
    }

    // Built-in carrier packs used when the service returns nothing.
    public String buildFallbackCarriers() {
        // Produces a fixed JSON document with four carrier entries, cids 1, 2, 4 and 920, in the
        // shape CarriersPacksResult expects.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"rc\":0,");
        sb.append("\"msg\":\"ok\",");
        sb.append("\"carriersPacks\":[");
        sb.append("{");
        sb.append("\"cid\":1,");
        sb.append("\"packs\":[");
        sb.append("{\"pack\":\"Telcel sin limite\",\"skus\":[\"PA\",\"SL\"]},");
        sb.append("{\"pack\":\"Internet\",\"skus\":[\"INT\",\"Int\"]},");
        sb.append("{\"pack\":\"Ilimitado\",\"skus\":[\"ILIM\"]}");
        sb.append("]");
        sb.append("}");
        sb.append(",{");
        sb.append("\"cid\":2,");
        sb.append("\"packs\":[");
        sb.append("{\"pack\":\"Datos\",\"skus\":[\"MD\"]},");
        sb.append("{\"pack\":\"Ilimitado\",\"skus\":[\"MILIM\"]},");
        sb.append("{\"pack\":\"Internet\",\"skus\":[\"MINT\",\"MI\"]}");
        sb.append("]");
        sb.append("}");
        sb.append(",{");
        sb.append("\"cid\":4,");
        sb.append("\"packs\":[");
        sb.append("{\"pack\":\"Paquete\",\"skus\":[\"ATTD\"]}");
        sb.append("]");
        sb.append("}");
        sb.append(",{");
        sb.append("\"cid\":920,");
        sb.append("\"packs\":[");
        sb.append("{\"pack\":\"Movilidad\",\"skus\":[\"VCEL\"]},");
        sb.append("{\"pack\":\"Movilidad Adicionales\",\"skus\":[\"VACEL\"]},");
        sb.append("{\"pack\":\"Internet Casa\",\"skus\":[\"VINT\"]},");
        sb.append("{\"pack\":\"Internet Casa Adicionales\",\"skus\":[\"VAINT\"]},");
        sb.append("{\"pack\":\"Internet M\u00f3vil\",\"skus\":[\"VIM\"]}");
        sb.append("]");
        sb.append("}");
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }
}
