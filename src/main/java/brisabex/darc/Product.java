/*
 * Downloads the product catalogue from each platform's GetSkuList SOAP operation on a background
 * thread and stores the merged list on the ATRecargaApp singleton. fetchProducts makes the call
 * through ksoap2 and hands the result text to parseProductsXml, which expects a root element
 * holding product elements. readProduct maps each child tag to a constructor argument through
 * small readers that share one pattern: require the start tag, read its text, require the end tag;
 * unknown tags are skipped with skipTag.
 */
package brisabex.darc;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.ksoap2.transport.HttpTransportSE;

import util.HttpClientFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Product {
	public String sku;
	public String description;
	/**
	 * Parsed from the monto element's text.
	 */
	public float price;
	public String info;
	/**
	 * From opid; 0 when that element is missing or not an integer.
	 */
	public int operatorId;
	/**
	 * From stype; 0 when that element is missing.
	 */
	public int serviceType;
	public float cost;

    private static final String NO_NAMESPACE = null;

	/**
	 * Float.parseFloat throws NullPointerException for a null price, as when a product has no
	 * monto element, and NumberFormatException for text such as an empty string.
	 */
	public Product(String name, String sku, String price, String info, int opid, String regex, float cost, int serviceType) {
		super();
		
		this.serviceType = 0;
		this.cost = 0.0f;
		this.description = name;
		this.sku = sku;
		this.price = Float.parseFloat(price);
		this.info = info;
		this.operatorId = opid;
		this.cost = cost;
		this.serviceType = serviceType;
	}

	/**
	 * Returns null on any exception, parse failures included, and loadProducts skips null results,
	 * so one failing platform does not stop the others.
	 */
	private static List<Product> fetchProducts(ATRecargaApp.Platform platform) {
		try {
			ATRecargaApp app = ATRecargaApp.getInstance();
			String url = app.getUrl(platform);

			// Create a soap request 
            SoapObject request = new SoapObject("http://tempuri.org/", "GetSkuList"); 
            request.addProperty("username", app.username); 
            request.addProperty("password", app.password); 
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

            // Makes ksoap2 encode the request in the form .NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
			
            HttpClientFactory.configure();
            HttpTransportSE transporte = new HttpTransportSE(url);
            // The first argument is the SOAPAction; after the call ksoap2 holds the reply in the
            // envelope.
            transporte.call("http://tempuri.org/GetSkuList", envelope);

            // Now the soap request was sent and we have the response
			return Product.parseProductsXml(envelope.getResponse().toString());
		}
		catch (Exception e) {
            Log.d("Products", e.getMessage());
		}

		return null;
	}

	/**
	 * Returns at once. The previous product list is not cleared here, so readers keep the old list
	 * until the thread replaces it with the concatenation of every platform that returned a list.
	 */
	public static void loadProducts() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
		        try {
					List<Product> products = new ArrayList<>();

					for (ATRecargaApp.Platform platform: ATRecargaApp.Platform.values()) {
						List<Product> delta = fetchProducts(platform);
						if (delta != null) {
							products.addAll(delta);
						}
					}

					ATRecargaApp app = ATRecargaApp.getInstance();
		            app.setProducts(products);
		        }
		        catch (Exception e) {
				}
            }
        });
        t.start();
	}

    /**
     * nextTag moves to the first start tag, which readProducts requires to be root; any other
     * first element, or non-whitespace text before it, throws. The stream is closed in finally.
     */
    private static List<Product> parseProducts(InputStream xml)	throws IOException, XmlPullParserException {
		List<Product> products;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xml, null);
            parser.nextTag();
            products = readProducts(parser);
        }
        finally {
            xml.close();
        }

        return products;
    }

    private static List<Product> parseProductsXml(String xml) throws IOException, XmlPullParserException {
        byte[] byteArray = xml.getBytes("UTF-8");
        InputStream inputStream = new ByteArrayInputStream(byteArray);

        return parseProducts(inputStream);		
    }
	
	/**
	 * An empty or non-numeric costo throws NumberFormatException.
	 */
	private static float readCost(XmlPullParser parser) throws IOException, XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "costo");
	    String text = readText(parser);
	    float cost = Float.parseFloat(text);
	    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "costo");
	    return cost;
	}

    private static String readInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "info");
        String info = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "info");
        return info;
    }
   
    private static String readAmount(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "monto");
        String amount = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "monto");
        return amount;
    }

    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "name");
        return name;
    }

    /**
     * Unlike the other numeric readers, a value that is not an integer falls back to 0; for
     * example <opid/> yields an empty string and then 0.
     */
    private static int readOperatorId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "opid");
		int operatorId = 0;

		try {
	        operatorId = Integer.parseInt(readText(parser));
		}
		catch (NumberFormatException nfe) {
		}
			
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "opid");
        return operatorId;
    }

    /**
     * Elements may come in any order. Missing string elements stay null, cost and the ids stay 0,
     * and a missing monto makes the constructor throw, which ends the whole parse.
     */
    private static Product readProduct(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "product");
        String name = null;
		String info = null;
		String amount = null;
		String sku = null;
		float cost = 0.0f;
		int operatorId = 0;
		int serviceType = 0;
		// Kept unless a regex element replaces it.
		String regex = "^[0-9]{10}$";
        while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

            String entryName = parser.getName();
            if (entryName.equals("name")) {
                name = readName(parser);
            }
            else if (entryName.equals("sku")) {
                sku = readSku(parser);
            }
            else if (entryName.equals("monto")) {
                amount = readAmount(parser);
            }
            else if (entryName.equals("info")) {
                info = readInfo(parser);
            }
            else if (entryName.equals("costo")) {
                cost = readCost(parser);
            }
			else if (entryName.equals("regex")) {
				regex = readRegex(parser);
			}
			else if (entryName.equals("stype")) {
				serviceType = readServiceType(parser);
			}
			else if (entryName.equals("opid")) {
				operatorId = readOperatorId(parser);
			}
            else {
                skipTag(parser);
            }
        }
        
        return new Product(name, sku, amount, info, operatorId, regex, cost, serviceType);
    }
	
	private static String readRegex(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "regex");
        String regex = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "regex");
        return regex;
	}

    private static List<Product> readProducts(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<Product> products = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "root");
        // Each product handler consumes through its own end tag, so the first END_TAG seen here is
        // the closing root tag.
        while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

            String name = parser.getName();
            if (name.equals("product")) {
                Product product = readProduct(parser);
				if (product != null) {
	                products.add(product);
				}
            }
            else {
                skipTag(parser);
            }
        }
        
        return products;
    }
	
	/**
	 * A non-integer stype throws NumberFormatException, which fetchProducts turns into a null
	 * result for that platform.
	 */
	private static int readServiceType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "stype");
        int type = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "stype");
        return type;
	}

    private static String readSku(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "sku");
        String sku = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "sku");
        return sku;
    }

    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Returns an empty string for an empty element; if the next event is a child element the
        // parser stays on it and the caller's END_TAG check throws.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Skips the current element together with all of its children.
    private static void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements from the current one; <x><y>t</y></x> goes 1, 2, 1, 0, ending
        // with the parser on </x>.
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
}
