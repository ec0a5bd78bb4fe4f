/*
 * Fetches the operator list from a SOAP service on a background thread and keeps it, with a bolsa
 * string, on the ATRecargaApp singleton. loadOperators builds an OperatorLoader, whose constructor
 * clears both values on the calling thread, then starts a thread that posts a GetOperators request
 * for each platform and concatenates the parsed lists. Parsing descends with a pull parser:
 * parseOperators finds bolsa and the operators element, readOperators walks its Operator children,
 * readOperator maps child tags to fields, and skipTag passes over anything else.
 */
package brisabex.darc;

import android.util.Log;
import android.util.Xml;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;

import util.HttpClientFactory;
import util.XmlUtils;

import org.apache.http.util.EntityUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Operator {
    /**
     * Set by loadOperators and written through by parseOperators when a bolsa element appears, so
     * loadOperators must have run before any parse that meets that element.
     */
    private static ATRecargaApp app;
    /**
     * Passed to require so the namespace is not checked; only the event type and local name are.
     */
    private static final String NO_NAMESPACE = null;

    public int id;
	public String name;
    public String amount;
    public String accountName;
	public String accountRegex;

    /**
     * Linear scan of the app's list that returns the first operator with a matching id, or null
     * when none matches; any exception, such as iterating a list that was never set, also ends in
     * null.
     */
    public static Operator findById(int id) {
	    try {
	    	ATRecargaApp app = ATRecargaApp.getInstance();
	    	
        	List<Operator> operators = app.getOperators();
        	for (Operator op : operators) {
        		if (op.id == id) {
        			return op;
        		}
        	}
        }
        catch (Exception e) {
        }
		
        return null;
	}

    /**
     * Returns at once; the list reaches the app only when the loader thread finishes, and by then
     * the loader's constructor has already cleared bolsa and the stored operators on this thread.
     */
    public static void loadOperators() {
	    app = ATRecargaApp.getInstance();

        try {
            OperatorLoader operatorLoader = new OperatorLoader();
            Thread t = new Thread(operatorLoader);
            t.start();
        }
        catch (Exception e) {
        }
	}

    /**
     * Only start tags are examined. A bolsa element seen before operators is stored on app;
     * parsing stops after the first operators element, so later content is ignored and a document
     * without one yields an empty list. The stream is closed in finally even when parsing throws.
     */
    private static List<Operator> parseOperators(InputStream xml) throws IOException, XmlPullParserException {
		List<Operator> operators = new ArrayList<>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the bytes and the XML declaration.
            parser.setInput(xml, null);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
		        if (name.equals("bolsa")) {
			        app.bolsa = readTagText(parser, "bolsa");
		        }
		        else if (name.equals("operators")) {
			        operators = readOperators(parser);
			        break;
		        }
            }
        }
        finally {
            xml.close();
        }

        return operators;
    }

	protected static List<Operator> parseOperatorsXml(String xml) throws IOException, XmlPullParserException {
        byte[] byteArray = xml.getBytes("UTF-8");
        InputStream inputStream = new ByteArrayInputStream(byteArray);

        return parseOperators(inputStream);
	}

    /**
     * Requires the parser on the opening tag and leaves it on the matching end tag, so the
     * caller's next() moves past the element; an empty element such as <name/> gives an empty
     * string.
     */
    private static String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tagName);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tagName);

        return text;
    }

    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // If the content is not text, for example a child element, the parser stays on that event
        // and the caller's END_TAG check throws.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private static List<Operator> readOperators(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<Operator> operators = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "operators");
        // Each child handler consumes up to its own end tag, so the first END_TAG reached here is
        // the closing operators tag.
        while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

            String name = parser.getName();
			if (name.equals("Operator")) {
				Operator operator = readOperator(parser);
				operators.add(operator);
			}
			else {
				skipTag(parser);
			}
        }

        return operators;
    }

	private static Operator readOperator(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "Operator");
        Operator operator = new Operator();

        // Fields with no element keep their defaults, id 0 and null strings. A non-numeric
        // operator_id, including an empty one, throws NumberFormatException and ends the whole
        // parse.
        while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

            String name = parser.getName();
            if (name.equals("operator_id")) {
                operator.id = Integer.parseInt(readTagText(parser, "operator_id"));
            }
            else if (name.equals("name")) {
                operator.name = readTagText(parser, "name");
            }
            else if (name.equals("accountName")) {
                operator.accountName = readTagText(parser, "accountName");
            }
            else if (name.equals("accountRegex")) {
                operator.accountRegex = readTagText(parser, "accountRegex");
            }
            else if (name.equals("amount")) {
                operator.amount = readTagText(parser, "amount");
            }
            else {
                skipTag(parser);
            }
        }

		return operator;
	}

    // Skips the current element together with all of its children.
    private static void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements starting with the current one; for <a><b/></a> it goes 1, 2,
        // 1, 0 and the loop ends with the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private static class OperatorLoader implements Runnable {

        public OperatorLoader() {
			ATRecargaApp app = ATRecargaApp.getInstance();

    		app.bolsa = "";
	    	app.setOperators(null);
        }

		/**
		 * Sends one SOAP 1.2 GetOperators request carrying the escaped app credentials to the
		 * platform's URL and parses the reply body; returns null when the request or the parse
		 * throws.
		 */
		private List<Operator> fetchOperators(ATRecargaApp.Platform platform) {
			try {
				ATRecargaApp app = ATRecargaApp.getInstance();
				String url = app.getUrl(platform);
				org.apache.http.client.HttpClient client = HttpClientFactory.create();
				HttpEntityEnclosingRequestBase post = new HttpPost(url);

				try {
					String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><GetOperators xmlns=\"http://brisabex.org/\"><req>" +
								 "<AuthenticationId>" + XmlUtils.escape(app.username) + "</AuthenticationId>" +
								 "<AuthenticationPassword>" + XmlUtils.escape(app.password) + "</AuthenticationPassword>" +
								 "</req></GetOperators></soap12:Body></soap12:Envelope>";

					AbstractHttpEntity data = new StringEntity(xml, StandardCharsets.UTF_8);

					data.setContentType("application/soap+xml");
					post.setEntity(data);

					String responseText = EntityUtils.toString(client.execute(post).getEntity());

					return Operator.parseOperatorsXml(responseText);				
				}
				catch (org.apache.http.client.ClientProtocolException ex) {
					Log.d("ATRecargas", "ATRecargas.Operator() " + ex.getMessage());
				}
				catch (IOException ex) {
					Log.d("ATRecargas", "ATRecargas.Operator() " + ex.getMessage());
				}
			}
			catch (Exception e) {
			}

			return null;
		}

        @Override
        public void run() {
	        try {
		        List<Operator> operators = new ArrayList<>();

				// Platforms are queried one after another and their lists are concatenated with no
				// de-duplication.
				for (ATRecargaApp.Platform platform: ATRecargaApp.Platform.values()) {
					try {
						// A null result makes addAll throw, which the catch below absorbs, so a
						// failed platform adds nothing and the loop goes on.
						List<Operator> delta = fetchOperators(platform);
						operators.addAll(delta);
					}
					catch (Exception e) {
					}
				}

				// Stored only after every platform has been tried; the list may be empty.
				ATRecargaApp.getInstance().setOperators(operators);
	        }
	        catch (Exception e) {
			}
        }
    }
}
