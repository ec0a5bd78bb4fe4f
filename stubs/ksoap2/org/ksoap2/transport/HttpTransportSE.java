// Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves; written for this
// project with only the members its code uses.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** POSTs a SOAP envelope over java.net.HttpURLConnection and parses the reply into envelope.bodyIn. */
public class HttpTransportSE {
	/** When set, call() keeps the reply text in responseDump. */
	public boolean debug;
	public String responseDump;

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	/** timeout: milliseconds, for connecting and for reading. */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * A reply with an HTTP error status is still read: a SOAP Fault in it becomes bodyIn (no
	 * exception); anything else throws IOException naming the status.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
		String action = soapAction == null ? "" : soapAction;

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int status;
		byte[] reply;
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setUseCaches(false);
			c.setDoOutput(true);
			// No User-Agent or gzip Accept-Encoding header is sent, and gzip replies are not
			// unpacked, unlike ksoap2.
			c.setRequestMethod("POST");
			if (envelope.version == SoapEnvelope.VER12) {
				c.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + action + "\"");
			} else {
				c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				c.setRequestProperty("SOAPAction", "\"" + action + "\"");
			}
			c.setFixedLengthStreamingMode(request.length);
			try (OutputStream os = c.getOutputStream()) {
				os.write(request);
			}
			status = c.getResponseCode();
			reply = readAll(status >= 400 ? c.getErrorStream() : c.getInputStream());
		} finally {
			c.disconnect();
		}
		// Only the reply is kept; ksoap2 also fills requestDump with the request text when debug
		// is set.
		if (debug)
			responseDump = new String(reply, StandardCharsets.UTF_8);

		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new ByteArrayInputStream(reply), null);
			envelope.parse(p);
		} catch (XmlPullParserException e) {
			if (status >= 400)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			throw e;
		}
		if (status >= 400 && !(envelope.bodyIn instanceof SoapFault))
			throw new IOException("HTTP request failed, HTTP status: " + status);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null)
			return out.toByteArray();
		try (InputStream is = in) {
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0; )
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
