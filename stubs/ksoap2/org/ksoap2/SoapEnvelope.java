// Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves; written for this
// project with only the members its code uses.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A SOAP envelope of version 1.1 (VER11) or 1.2 (VER12). */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	/** VER11 or VER12; anything else is written as 1.1. */
	public final int version;
	/** The reply's body: its first element, a SoapFault for a fault, null for an empty body. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document; the transport sends it. */
	public String write() {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.append("<soap:Envelope xmlns:soap=\"").append(version == VER12 ? ENV12 : ENV11).append("\"><soap:Body>");
		writeBody(out);
		return out.append("</soap:Body></soap:Envelope>").toString();
	}

	/**
	 * Empty in this stub, so no body content is written. The ksoap2 SoapEnvelope writes bodyOut as
	 * a kdom Node here.
	 */
	protected void writeBody(StringBuilder out) {
	}

	/** Reads a reply (namespace processing on) into bodyIn; the transport calls it. */
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		bodyIn = null;
		while (!(p.next() == XmlPullParser.START_TAG && "Body".equals(p.getName()) && isEnvNamespace(p.getNamespace()))) {
			if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no SOAP Body in the reply", p, null);
		}
		if (p.nextTag() == XmlPullParser.END_TAG)
			return;
		if ("Fault".equals(p.getName()) && isEnvNamespace(p.getNamespace()))
			bodyIn = readFault(p);
		else
			bodyIn = readBody(p);
	}

	/** Reads the element the parser is on, through its end tag. */
	protected Object readBody(XmlPullParser p) throws IOException, XmlPullParserException {
		// This stub skips the body element and leaves bodyIn null, where the ksoap2 SoapEnvelope
		// parses the body into a kdom Node.
		skip(p);
		return null;
	}

	private static boolean isEnvNamespace(String ns) {
		return ENV11.equals(ns) || ENV12.equals(ns);
	}

	// faultstring (1.1) or Reason/Text (1.2)
	private static SoapFault readFault(XmlPullParser p) throws IOException, XmlPullParserException {
		int depth = p.getDepth();
		String parent = null, faultstring = null;
		while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
			if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unterminated Fault", p, null);
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = p.getName();
			if (faultstring == null && ("faultstring".equals(name) || ("Text".equals(name) && "Reason".equals(parent))))
				faultstring = p.nextText();
			else
				parent = name;
		}
		return new SoapFault(faultstring);
	}

	protected static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
		int depth = p.getDepth();
		while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
			if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of the reply", p, null);
		}
	}
}
