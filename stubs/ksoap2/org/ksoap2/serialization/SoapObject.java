// Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves; written for this
// project with only the members its code uses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An element with named properties in order: a request to send, or a complex element of a reply. */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<>();
	final List<Object> values = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** Adds a property; the value is sent as its toString() text, a null value as an empty element. */
	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/** Throws IndexOutOfBoundsException when there is no such property. */
	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The first property of that name; throws RuntimeException when there is none. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}

	/** "Name{a=1; b=anyType{}; }"; an object without properties is "anyType{}". */
	@Override
	public String toString() {
		// An empty object gives anyType{} whatever its name; ksoap2's SoapObject prints its own
		// name followed by {}.
		if (names.isEmpty())
			return "anyType{}";
		StringBuilder s = new StringBuilder(name).append('{');
		for (int i = 0; i < names.size(); i++)
			s.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return s.append('}').toString();
	}
}
