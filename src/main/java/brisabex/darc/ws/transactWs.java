/*
 * Wraps ksoap2 calls to a SOAP 1.1 service in the tempuri.org namespace and declares model classes
 * describing a form. getBalance builds a request object with .NET-style serialization and sends it
 * through callSoapAction. The call fills the envelope's bodyIn with the parsed reply, and the
 * balance is read from that envelope rather than from callSoapAction's return value.
 */
package brisabex.darc.ws;

import androidx.annotation.Keep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import brisabex.darc.ATRecargaApp;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class transactWs {

	/**
	 * The default platform's URL is looked up once, when the object is created.
	 */
	public String endpointUrl =ATRecargaApp.getInstance().getUrl(ATRecargaApp.Platform.default_platform);
	private String namespace = "http://tempuri.org/";
	/**
	 * Passed to HttpTransportSE as its timeout in milliseconds, 50 seconds by default.
	 */
	public int timeoutMs = 50000;

	public String callSoapAction(String methodName, SoapSerializationEnvelope envelope)
			throws IOException, org.xmlpull.v1.XmlPullParserException {
		String soapAction = namespace + methodName;

		org.ksoap2.transport.HttpTransportSE transport =
				new org.ksoap2.transport.HttpTransportSE(endpointUrl,timeoutMs);
		// ksoap2 records the raw reply in responseDump only while debug is set, and that dump is
		// what this method returns.
		transport.debug = true;
		transport.call(soapAction, envelope);


		return transport.responseDump ;

	}

	public String getBalance(String username, String password)
			throws IOException, org.xmlpull.v1.XmlPullParserException {
		SoapObject request =
				new SoapObject(namespace,"GetBalance");
		request.addProperty("username", username);
		request.addProperty("password", password);
		SoapSerializationEnvelope envelope =
				new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Switches ksoap2 to the serialization style that .NET services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		callSoapAction("GetBalance", envelope);


		Object bodyObj = envelope.bodyIn;
		if (bodyObj instanceof SoapFault) {
			return null;
		}


		// Any body other than a fault or SoapObject throws ClassCastException here.
		SoapObject result = (SoapObject) bodyObj;
		// The balance is the first child property of the response object, converted to text with
		// toString.
		String balance = result.getProperty(0).toString();

		return balance;
	}


	@Keep
	public static class Form {
		public int  m_moduleId;
		public List<Element> element;

		public static Form parse(String m_payloadxmlform) {
			return null;
		}

		@Keep
		public static class inputElement {
			public static enum InputType {
				texto(1), numero(2), dinero(3), password(4), submit(5), fecha(6), hora(7), fechaHora(8);

				InputType(int value) {}
			}

			public InputType m_iType;
			public int m_iMinValue, m_iMaxValue;
		}

		@Keep
		public class selectElement {
			@Keep
			public class option {
				public String m_value,m_text;

				public  float m_amount;
			}
			;



			public List<option> m_options=new ArrayList<option>();
			/**
			 * Appends a new option even when one with the same text or value exists, and returns
			 * it so the caller can keep a reference.
			 */
			public option AddOption( String m_text, String m_value, float m_amount)
			{
				option l_opt=new option();
				l_opt.m_value=m_value;
				l_opt.m_text=m_text;
				l_opt.m_amount=m_amount;
				m_options.add(l_opt);
				return l_opt;
			}


			/**
			 * Linear search that returns the first option with matching text, so among duplicates
			 * the earliest added wins; returns null when nothing matches.
			 */
			option GetOptionByText(String m_text)
			{
				if (m_options!=null)
					for(option l_opt:m_options)
						if (l_opt.m_text.equals(m_text))
							return l_opt;
				return null;
			}
			option GetOptionByValue(String m_value)
			{
				if (m_options!=null)
					for(option l_opt:m_options)
						if (l_opt.m_value.equals(m_value))
							return l_opt;
				return null;
			}
		}

		@Keep
		public static class Element {
			public static enum ElementType {
				input(1), select(2);

				ElementType(int value) {}
			}

			public ElementType m_eType;
			public String m_name, m_value;
			public Boolean m_readonly;
			public inputElement m_input;
			public selectElement m_select;
		}
	}


}
