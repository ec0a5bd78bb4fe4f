/*
 * Builds SOAP 1.2 envelopes for four remote operations and posts them over HTTP to serviceUrl,
 * then pulls values out of each reply. getTRequestId returns the id that doTransaction and
 * checkTransaction send as TRequestID. getInfo returns a FormAddons whose full XML doTransaction
 * embeds in its request. Replies are read in two ways: TransactionResponse and getTRequestId pick
 * single tag values by name through XmlUtils.getTagValue, while FormAddons.parse walks the
 * document with a pull parser keyed on element depth. The nested classes and enums model the form
 * description exchanged with the server.
 */
package brisabex.darc;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import util.HttpClientFactory;
import util.XmlUtils;

public class RecargaClient {

    /**
     * postSoap reads this field on every call, so assigning a new URL affects all later requests.
     */
    public String serviceUrl;
    /**
     * Milliseconds, used for both the connection and the socket timeout in postSoap and read per
     * request.
     */
    public int timeoutMillis = 30000;

    public RecargaClient()
    {
        // The URL is resolved once, at construction, from the application's default platform.
        serviceUrl = ATRecargaApp.getInstance().getUrl(ATRecargaApp.Platform.default_platform);
    }

    /**
     * Verifica el estado de un request id
     *
     * @param gUID               El Request ID
     * @param accountIdentifier  El nombre de usuario de la cuenta de operadora
     * @return La respuesta de transaccion
     * @throws IOException si falla el envio
     */
    public TransactionResponse checkTransaction(final String gUID, final String accountIdentifier) throws IOException {
        // Every request is built the same way: a fixed SOAP 1.2 envelope, with caller strings
        // passed through XmlUtils.escape before they go between tags.
        StringBuilder soapBuilder = new StringBuilder();
        soapBuilder.append("<?xml version='1.0' encoding='utf-8'?>");
        soapBuilder.append("<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>");
        soapBuilder.append("  <soap12:Body>");
        soapBuilder.append("    <CheckTransaction xmlns='http://tempuri.org/'>");
        soapBuilder.append("      <TRequestID>").append(XmlUtils.escape(gUID)).append("</TRequestID>");
        soapBuilder.append("      <username>").append(XmlUtils.escape(accountIdentifier)).append("</username>");
        soapBuilder.append("    </CheckTransaction>");
        soapBuilder.append("  </soap12:Body>");
        soapBuilder.append("</soap12:Envelope>");

        // IOException from the HTTP call propagates to the caller unchanged.
        String soapResponse = postSoap(soapBuilder.toString());
        // TransactionResponse.parse parses transaction_id and rcode as numbers with no fallback,
        // so the reply must carry both.
        return TransactionResponse.parse(soapResponse);
    }


    /**
     * Ejecuta una transaccion de recarga (la orden de ejecutar)
     *
     * @param gUID               El Request ID
     * @param accountIdentifier  El nombre de usuario de la cuenta de operadora
     * @return La respuesta de transaccion
     * @throws IOException si falla el envio
     */
    public TransactionResponse doTransaction(final String gUID, final String accountIdentifier, final String skuCode,
                                             final String account, final float amount, final FormAddons form)
            throws IOException {
        StringBuilder soapBuilder = new StringBuilder();
        soapBuilder.append("<?xml version='1.0' encoding='utf-8'?>");
        soapBuilder.append("<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>");
        soapBuilder.append("  <soap12:Body>");
        soapBuilder.append("    <DoT xmlns='http://tempuri.org/'>");
        soapBuilder.append("      <TRequestID>").append(XmlUtils.escape(gUID)).append("</TRequestID>");
        soapBuilder.append("      <username>").append(XmlUtils.escape(accountIdentifier)).append("</username>");
        soapBuilder.append("      <skuCode>").append(XmlUtils.escape(skuCode)).append("</skuCode>");
        soapBuilder.append("      <op_account>").append(XmlUtils.escape(account)).append("</op_account>");
        // The float is appended with Java's float-to-text conversion, so 10.5f becomes "10.5" and
        // 10f becomes "10.0", and values of 10^7 or more appear in exponent form such as "1.0E7".
        soapBuilder.append("      <monto>").append(amount).append("</monto>");
        // toXml already escapes its own string values, so its markup is inserted as child elements
        // of DoT. A null form adds nothing.
        soapBuilder.append(form != null ? form.toXml() : "");
        soapBuilder.append("    </DoT>");
        soapBuilder.append("  </soap12:Body>");
        soapBuilder.append("</soap12:Envelope>");

        String soapResponse = postSoap(soapBuilder.toString());
        return TransactionResponse.parse(soapResponse);
    }


    /**
     * Obtiene informacion para un form dado
     *
     * @param username     El username de la cuenta de operadora
     * @param password     La clave de la cuenta de operadora
     * @param licence      La licencia para este dispositivo
     * @param skuCode      El ID de operadora / servicio
     * @param account      Cuenta o telefono objetivo
     * @param deviceXmlData Datos XML del dispositivo
     * @return              El form con los datos.
     * @throws Exception si falla el envio o la lectura de la respuesta
     */
    public FormAddons getInfo(final String username, final String password, final String licence, final String skuCode,
                              final String account, final String deviceXmlData)
            throws Exception {
        StringBuilder soapBuilder = new StringBuilder();
        soapBuilder.append("<?xml version='1.0' encoding='utf-8'?>");
        soapBuilder.append("<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>");
        soapBuilder.append("  <soap12:Body>");
        soapBuilder.append("    <GetInfo xmlns='http://tempuri.org/'>");
        soapBuilder.append("      <username>").append(XmlUtils.escape(username)).append("</username>");
        soapBuilder.append("      <password>").append(XmlUtils.escape(password)).append("</password>");
        soapBuilder.append("      <licence>").append(XmlUtils.escape(licence)).append("</licence>");
        soapBuilder.append("      <skuCode>").append(XmlUtils.escape(skuCode)).append("</skuCode>");
        soapBuilder.append("      <op_account>").append(XmlUtils.escape(account)).append("</op_account>");
        soapBuilder.append("      <xmlDevData>").append(XmlUtils.escape(deviceXmlData)).append("</xmlDevData>");
        soapBuilder.append("    </GetInfo>");
        soapBuilder.append("  </soap12:Body>");
        soapBuilder.append("</soap12:Envelope>");

        String soapResponse = postSoap(soapBuilder.toString());
        // The method declares Exception because FormAddons.parse can throw pull-parser,
        // number-format and enum-lookup exceptions.
        return FormAddons.parse(soapResponse);
    }


    /**
     * Obtiene un TRequestID para una transaccion
     *
     * @param username  El username de la cuenta de operadora
     * @param password  La clave de la cuenta de operadora
     * @param licence La licencia del dispositivo
     * @return El TRequestID para la transaccion
     */
    public String getTRequestId(final String username, final String password, final String licence)
            throws IOException {
        StringBuilder soapBuilder = new StringBuilder();
        soapBuilder.append("<?xml version='1.0' encoding='utf-8'?>");
        soapBuilder.append("<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>");
        soapBuilder.append("  <soap12:Body>");
        soapBuilder.append("    <GetTRequestID xmlns='http://tempuri.org/'>");
        soapBuilder.append("      <username>").append(XmlUtils.escape(username)).append("</username>");
        soapBuilder.append("      <password>").append(XmlUtils.escape(password)).append("</password>");
        soapBuilder.append("      <licence>").append(XmlUtils.escape(licence)).append("</licence>");
        soapBuilder.append("    </GetTRequestID>");
        soapBuilder.append("  </soap12:Body>");
        soapBuilder.append("</soap12:Envelope>");

        String soapResponse = postSoap(soapBuilder.toString());
        // Only the text of GetTRequestIDResult is returned, and callers pass it to doTransaction
        // and checkTransaction as gUID.
        return XmlUtils.getTagValue(soapResponse, "GetTRequestIDResult");
    }


    //
    // Auxiliares
    //

    // Empaqueta el resumen de un addon; vacio si no hay addon
    public String toFormXml(final FormAddons form) {
        // A null form yields an empty string. Otherwise the result is the short three-level
        // summary, not the full toXml form.
        if (form == null) return "";

        return form.toSummaryXml();
    }


    /**
     * Envia un soap
     *
     * @param knownPayload    El cuerpo a mandar
     * @return                 El resultado
     */
    private String postSoap(String knownPayload)
            throws IOException {
        // A new client is created for every request. The timeouts are set through generic
        // parameter names, and a failure here is swallowed so the request still goes out with the
        // factory's own settings.
        org.apache.http.client.HttpClient httpClient = HttpClientFactory.create();

        try {
            httpClient.getParams().setParameter("http.connection.timeout", timeoutMillis);
            httpClient.getParams().setParameter("http.socket.timeout", timeoutMillis);
        } catch (Exception ignore) {
        }

        org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(serviceUrl);
        request.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
        // The body is encoded as UTF-8, matching the charset in the header and the XML prolog.
        org.apache.http.entity.AbstractHttpEntity body = new org.apache.http.entity.StringEntity(knownPayload, StandardCharsets.UTF_8);
        body.setContentType("text/xml");

        request.setEntity(body);

        // The HTTP status is not inspected here: whatever body comes back is read fully into a
        // String and handed to the caller's parser.
        return org.apache.http.util.EntityUtils.toString(httpClient.execute(request).getEntity());
    }


    /**
     * Resultado de una transaccion
     */
    public static class TransactionResponse {
        public long transactionId = 0;
        public ResultCode resultCode = ResultCode.DESCONOCIDO;
        public String authorization;
        public String opAccount;
        public String description;

        public List<PrintItem> printItems;

        /**
         * The strings start empty and printItems starts as an empty list, so a new response has no
         * null fields until parse overwrites them with tag values.
         */
        public TransactionResponse() {
            this.authorization = "";
            this.opAccount = "";
            this.description = "";
            this.printItems = new ArrayList<>();
        }

        public static TransactionResponse parse(String nodoContent) {
            TransactionResponse res = new TransactionResponse();
            // Long.parseLong throws NumberFormatException if this text is not a number, so parse
            // fails as a whole rather than returning a partial object.
            res.transactionId = Long.parseLong(XmlUtils.getTagValue(nodoContent, "transaction_id"));
            // A number outside 0 to 9 maps to DESCONOCIDO, while non-numeric text throws.
            res.resultCode = ResultCode.fromString(XmlUtils.getTagValue(nodoContent, "rcode"));
            res.description = XmlUtils.getTagValue(nodoContent, "rcode_description");

            res.opAccount = XmlUtils.getTagValue(nodoContent, "op_account");
            res.authorization = XmlUtils.getTagValue(nodoContent, "op_authorization");

            String printData = XmlUtils.getTagValue(nodoContent, "printData");
            // Por desgracia, es un solo tag, pero adentro trae una serie de tags iguales que se repiten
            int pos = printData.indexOf("<PrintData>");
            // pos is the start of the next <PrintData> within what remains of printData, and the
            // loop runs until none is left.
            while (pos != -1) {
                // Dejamos solo el primer print data
                String onePrint = XmlUtils.getTagValue(printData, "PrintData");

                PrintItem item = new PrintItem();
                item.label = XmlUtils.getTagValue(onePrint, "m_label");
                item.data = XmlUtils.getTagValue(onePrint, "m_data");
                res.printItems.add(item);

                // Recortamos para quedarnos solo con el siguiente
                try {
                    // The cut skips pos, the inner text, and the 11 characters of "<PrintData>"
                    // plus the 12 of "</PrintData>". For "<PrintData>AB</PrintData><PrintData>…"
                    // with pos 0, the inner text "AB" gives 2+0+23=25, which lands right after the
                    // first closing tag. An index past the end throws, and the catch ends the
                    // loop.
                    printData = printData.substring(onePrint.length()+pos+23); // Asume los tags
                    pos = printData.indexOf("<PrintData>");
                } catch (Exception ex) {
                    pos = -1;
                }
            }

            return res;
        }

        /**
         * Los posibles resultados codificados numericamente
         */
        public enum ResultCode {
            EXITO(0), PENDIENTE(1), EN_PROCESO(2), FRACASO(3), ErrorGeneral(4), CuentaInvalida(5),
            TRequestID_invalido(6), NoExisteTransaccionAsociadaATRequestID(7), TRequestID_noEncontrado(8),
            ErrorRuteandoTransaccion(9),
            DESCONOCIDO(10);

            /**
             * The int is not stored, so fromCode's switch is the only mapping from numbers to
             * constants. A new constant needs a matching case there.
             */
            ResultCode(int i) {

            }

            public static ResultCode fromString(String asciiCode) {
                // Integer.parseInt throws NumberFormatException for non-numeric or empty text, and
                // that exception propagates out of TransactionResponse.parse.
                return fromCode(Integer.parseInt(asciiCode));
            }

            public static ResultCode fromCode(int code) {
                switch (code) {
                    case 0:
                        return EXITO;
                    case 1:
                        return PENDIENTE;
                    case 2:
                        return EN_PROCESO;
                    case 3:
                        return FRACASO;
                    case 4:
                        return ErrorGeneral;
                    case 5:
                        return CuentaInvalida;
                    case 6:
                        return TRequestID_invalido;
                    case 7:
                        return NoExisteTransaccionAsociadaATRequestID;
                    case 8:
                        return TRequestID_noEncontrado;
                    case 9:
                        return ErrorRuteandoTransaccion;
                    default:
                        // Any number outside 0 to 9, including negatives, maps to DESCONOCIDO.
                        return DESCONOCIDO;
                }
            }
        }
    }


    /**
     * Cada renglon para imprimir
     */
    public static class PrintItem {
        /**
         * The label and data come from the m_label and m_data tags of one PrintData block.
         */
        public String label;
        public String data;
    }


    /**
     * Lo que llega del servidor con datos para el form
     */
    public static class FormAddons {
        // Para los datos
        public int moduleId;
        // Describe al formulario
        public List<FormElement> elements;

        public FormAddons() {
            this.moduleId = 0;
            // elements stays null unless the reply contains an m_form tag at depth 5, which is why
            // toXml and toSummaryXml substitute an empty list.
            this.elements = null;
        }

        public static FormAddons parse(String soapResponse) throws Exception {

            FormAddons formAddons = new FormAddons();

            InputStream in = new ByteArrayInputStream(soapResponse.getBytes(StandardCharsets.UTF_8));
            try {
                XmlPullParser parser = Xml.newPullParser();
                // Depth counts from the root element at 1, so the fixed levels 5 to 10 below tie
                // the parser to the exact nesting of the reply. With namespace processing off,
                // getName returns tag names as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // name and level keep the last start tag so a following TEXT event can tell which
                // field its text belongs to.
                String name = "";
                int level = 0;
                FormElement formElement = null;
                FormOption formOption = null;

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            level = parser.getDepth();
                            switch (level) {
                                case 5:
                                    // Los tags genericos
                                    if (name.equals("m_form")) {
                                        // The depth-6 element end tags add to this list, so it has
                                        // to be created before any element closes.
                                        formAddons.elements = new ArrayList<>();
                                    }
                                    break;

                                case 6:
                                    // Los tags de listas
                                    if (name.equals("element")) {
                                        formElement = new FormElement();
                                        // Starting a new element clears any option left from the
                                        // previous one.
                                        formOption = null;
                                    }
                                    break;

                                case 7:
                                    // Los tags de primer nivel del objeto
                                    // Son o el input o el select
                                    if (name.equals("m_input")) {
                                        // An element gets only the sub-object whose tag appears.
                                        // The depth-8 fields below write into input and so rely on
                                        // m_input having been seen.
                                        formElement.input = new FormInput();
                                    } else if (name.equals("m_select")) {
                                        formElement.select = new FormSelect();
                                        formElement.select.options = new ArrayList<>();
                                        formOption = null;
                                    }
                                    break;

                                case 9:
                                    // Estos tags son los de adentro
                                    if (name.equals("option")) {
                                        // The new option is filled by the depth-10 text events and
                                        // attached to the select list when its closing tag
                                        // arrives.
                                        formOption = new FormOption();
                                    }
                                    break;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // At END_TAG getDepth reports the same depth as the matching
                            // START_TAG, so the same level numbers are compared.
                            level = parser.getDepth();
                            name = parser.getName();
                            switch (level) {
                                case 6:
                                    if (name.equals("element")) {
                                        // An element is added only at its closing tag, after all
                                        // its nested fields have been filled.
                                        formAddons.elements.add(formElement);
                                        formElement = null;
                                        formOption = null;
                                    }
                                    break;
                                case 9:
                                    if (name.equals("option")) {
                                        formElement.select.options.add(formOption);
                                        formOption = null;
                                    }
                                    break;
                            }
                            // Text after a closing tag (whitespace between tags) belongs to no tag
                            name = "";
                            break;

                        case XmlPullParser.TEXT:
                            String text = parser.getText();

                            // level is the depth of the last start tag. For example,
                            // <m_name>abc</m_name> at depth 7 gives name "m_name", level 7 and
                            // text "abc", which lands in case 7.
                            switch (level) {
                                case 5:
                                    if (name.equals("m_moduleId")) {
                                        // Non-numeric module id text throws NumberFormatException
                                        // out of parse.
                                        formAddons.moduleId = Integer.parseInt(text);
                                    }
                                    break;

                                case 7:
                                    if (formElement == null) {
                                        break;
                                    }
                                    if (name.equals("m_eType")) {
                                        try {
                                            formElement.type = ElementType.fromString(text);
                                        } catch (Exception ex) {
                                            // An unrecognised m_eType value falls back to input
                                            // instead of aborting the parse.
                                            formElement.type = ElementType.input;
                                        }
                                    } else if (name.equals("m_name")) {
                                        formElement.name = text;
                                    } else if (name.equals("m_value")) {
                                        formElement.value = text;
                                    } else if (name.equals("m_readonly")) {
                                        formElement.readonly = Boolean.parseBoolean(text);
                                    }
                                    break;

                                case 8:
                                    if (formElement == null) {
                                        break;
                                    }
                                    if (name.equals("m_iType")) {
                                        // Unlike m_eType, an unrecognised m_iType throws and
                                        // aborts the whole parse.
                                        formElement.input.iType = InputType.fromString(text);
                                    } else if (name.equals("m_iMinValue")) {
                                        formElement.input.minValue = Integer.parseInt(text);
                                    } else if (name.equals("m_iMaxValue")) {
                                        formElement.input.maxValue = Integer.parseInt(text);
                                    }
                                    break;

                                case 10:
                                    if (formElement == null) {
                                        break;
                                    }
                                    if (name.equals("m_text")) {
                                        formOption.text = text;
                                    } else if (name.equals("m_value")) {
                                        formOption.value = text;
                                    } else if (name.equals("m_amount")) {
                                        // Text such as "10.50" becomes 10.5f.
                                        formOption.amount = Float.parseFloat(text);
                                    }
                                    break;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } finally {
                in.close();
            }

            // The finally block closes the stream even when parsing throws.
            return formAddons;
        }

        /**
         * Serializa el form como form_addons:
         * --> form_addons
         *      - m_moduleId: int
         *      - m_form[]: element
         *              - m_eType: ElementType
         *              - m_name: string
         *              - m_value: string
         *              - m_readonly: bool
         *              - m_input: input
         *                      - m_iType: InputType
         *                      - m_iMinValue: int
         *                      - m_iMaxValue: int
         *              - m_select: select
         *                  - m_options[]: option
         *                      - m_text: string
         *                      - m_value: string
         *                      - m_amount: float
         *      - xmlDevData (vacio)
         */
        public String toXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<form_addons>");
            sb.append("<m_moduleId>").append(this.moduleId).append("</m_moduleId>");
            sb.append("<m_form>");
            // A null elements list is written as an empty m_form. String values are escaped, while
            // enums and numbers are written through their text form.
            for (FormElement oneElement : this.elements != null ? this.elements : new ArrayList<FormElement>()) {
                sb.append("<element>");
                sb.append("<m_eType>").append(oneElement.type).append("</m_eType>");
                sb.append("<m_name>").append(XmlUtils.escape(oneElement.name)).append("</m_name>");
                sb.append("<m_value>").append(XmlUtils.escape(oneElement.value)).append("</m_value>");
                sb.append("<m_readonly>").append(oneElement.readonly).append("</m_readonly>");
                // The element type decides which sub-object is written. Every non-select element
                // is written from its input object.
                if (oneElement.type == ElementType.select) {
                    sb.append("<m_select>");
                    sb.append("<m_options>");
                    List<FormOption> options = oneElement.select.options;
                    if (options != null) {
                        for (FormOption oneOption : options) {
                            sb.append("<option>");
                            sb.append("<m_text>").append(XmlUtils.escape(oneOption.text)).append("</m_text>");
                            sb.append("<m_value>").append(XmlUtils.escape(oneOption.value)).append("</m_value>");
                            sb.append("<m_amount>").append(oneOption.amount).append("</m_amount>");
                            sb.append("</option>");
                        }
                    }
                    sb.append("</m_options>");
                    sb.append("</m_select>");
                } else {
                    sb.append("<m_input>");
                    sb.append("<m_iType>").append(oneElement.input.iType).append("</m_iType>");
                    sb.append("<m_iMinValue>").append(oneElement.input.minValue).append("</m_iMinValue>");
                    sb.append("<m_iMaxValue>").append(oneElement.input.maxValue).append("</m_iMaxValue>");
                    sb.append("</m_input>");
                }
                sb.append("</element>");
            }
            sb.append("</m_form>");
            // xmlDevData is always written as an empty self-closing tag.
            sb.append("<xmlDevData />");
            sb.append("</form_addons>");
            return sb.toString();
        }

        /**
         * El mismo de arriba pero a tres niveles solamente
         * @return  El XML.
         */
        public String toSummaryXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<form>");
            sb.append("<m_moduleId>").append(this.moduleId).append("</m_moduleId>");
            sb.append("<m_form>");
            for (FormElement oneElement : this.elements != null ? this.elements : new ArrayList<FormElement>()) {
                // A select gives "select", and an input gives its iType name. For example, an
                // input with iType dinero is written as <type>dinero</type>.
                String type = oneElement.type == ElementType.select ? "select" : oneElement.input.iType.toString();
                sb.append("<element>");
                sb.append("<m_name>").append(XmlUtils.escape(oneElement.name)).append("</m_name>");
                sb.append("<m_value>").append(XmlUtils.escape(oneElement.value)).append("</m_value>");
                sb.append("<type>").append(type).append("</type>");
                sb.append("</element>");
            }
            sb.append("</m_form>");
            sb.append("</form>");
            return sb.toString();
        }
    }


    /**
     * Elementos de eleccion para cada elemento en la forma
     */
    public static class FormOption {
        /**
         * The defaults mean toXml writes empty tags and 0.0 rather than "null" for fields the
         * reply omitted.
         */
        public String text = "";
        public String value = "";
        public float amount = 0;
    }

    /**
     * Posibles seleccioners
     */
    public static class FormSelect {
        /**
         * Starts non-null, and the parser also assigns a fresh list when it meets m_select.
         */
        public List<FormOption> options = new ArrayList<>();
    }


    /**
     * Posibles entradas restrictivas para input
     */
    public static class FormInput {
        /**
         * Defaults used when the reply has an m_input without some of its fields.
         */
        public InputType iType = InputType.texto;
        public int minValue = 0;
        public int maxValue = 0;
    }


    /**
     * Cada elemento del form puede tener esto --> o input o select
     */
    public static class FormElement {
        public ElementType type = ElementType.input;
        public String name = "";
        public String value = "";
        /**
         * A boxed Boolean that is filled by Boolean.parseBoolean, which yields true only for
         * "true" in any letter case.
         */
        public Boolean readonly = false;
        public FormInput input = null;
        public FormSelect select = null;
    }


    /**
     * Tipo del elemento: ya sea una entrada o una seleccion.
     */
    public enum ElementType {
        input, select;

        /**
         * Matching is against the constant names exactly and is case-sensitive: "select" matches,
         * "Select" throws.
         */
        static public ElementType fromString(String value) throws Exception {
            for (ElementType eType : ElementType.values()) {
                if (eType.toString().equals(value)) {
                    return eType;
                }
             }
            throw new Exception("Opcion invalida de elementType");
        }
    }


    /**
     * La capa externa para el input type de cada elemento.
     */
    public enum InputType {
        texto, numero, dinero, password, submit, fecha;

        /**
         * Lookup works like ElementType.fromString, exact and case-sensitive against the constant
         * names. Here the parser lets the exception escape rather than falling back.
         */
        static public InputType fromString(String value) throws Exception {
            for (InputType eType : InputType.values()) {
                if (eType.toString().equals(value)) {
                    return eType;
                }
            }
            throw new Exception("Opcion invalida de iType");
        }
    }

}
