// Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves; written for this
// project with only the members its code uses.
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault reply. getMessage() is its faultstring. */
public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	/** faultstring (SOAP 1.1) or Reason/Text (SOAP 1.2); null when the fault has none. */
	public String faultstring;

	/**
	 * Only faultstring is kept here; ksoap2's SoapFault also has faultcode, faultactor and detail.
	 */
	SoapFault(String faultstring) {
		super(faultstring);
		this.faultstring = faultstring;
	}
}
