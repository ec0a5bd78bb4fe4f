// Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves; written for this
// project with only the members its code uses.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a SoapObject as the request body and reads the reply body into SoapObject (element with
 * child elements), SoapPrimitive (text only) or an empty SoapObject (empty element).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the method element declares its namespace as the default one, so children are in it too. */
	public boolean dotNet;
	private Object bodyOut;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of bodyIn (null when there is none); throws bodyIn when it is a fault. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		// Only the first property is returned, even when the reply has several; ksoap2 returns a
		// Vector of all of them in that case.
		if (bodyIn instanceof SoapObject && !((SoapObject) bodyIn).values.isEmpty())
			return ((SoapObject) bodyIn).getProperty(0);
		return null;
	}

	@Override
	protected void writeBody(StringBuilder out) {
		if (!(bodyOut instanceof SoapObject))
			return;
		SoapObject o = (SoapObject) bodyOut;
		boolean hasNs = o.namespace != null && o.namespace.length() > 0;
		String tag = hasNs && !dotNet ? "n0:" + o.name : o.name;
		out.append('<').append(tag);
		if (hasNs)
			out.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(o.namespace)).append('"');
		out.append('>');
		writeProperties(out, o);
		out.append("</").append(tag).append('>');
	}

	private static void writeProperties(StringBuilder out, SoapObject o) {
		for (int i = 0; i < o.names.size(); i++) {
			String name = o.names.get(i);
			Object value = o.values.get(i);
			if (value == null) {
				out.append('<').append(name).append(" />");
				continue;
			}
			// Values are written without xsi:type attributes; ksoap2 adds them unless
			// implicitTypes is set.
			out.append('<').append(name).append('>');
			if (value instanceof SoapObject)
				writeProperties(out, (SoapObject) value);
			else
				out.append(escape(value.toString()));
			out.append("</").append(name).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	protected Object readBody(XmlPullParser p) throws IOException, XmlPullParserException {
		String ns = p.getNamespace(), name = p.getName();
		SoapObject o = new SoapObject(ns, name);
		StringBuilder text = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.START_TAG) {
				String child = p.getName();
				o.addProperty(child, readBody(p));
			} else if (p.getEventType() == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (p.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of the reply", p, null);
			}
		}
		// Text next to child elements is dropped here, while ksoap2 rejects such mixed content.
		if (o.names.isEmpty() && text.length() > 0)
			return new SoapPrimitive(ns, name, text.toString());
		return o;
	}
}
