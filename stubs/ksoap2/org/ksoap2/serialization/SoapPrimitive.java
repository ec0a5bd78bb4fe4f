// Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves; written for this
// project with only the members its code uses.
package org.ksoap2.serialization;

/** An element of a reply that holds only text; toString() is that text. */
public class SoapPrimitive {
	final String namespace;
	final String name;
	final String value;

	/**
	 * Package-private here; ksoap2's constructor is public and takes an Object value.
	 */
	SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
