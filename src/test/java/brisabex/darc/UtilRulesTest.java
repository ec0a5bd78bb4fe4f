/*
 * Checks rules that need no server or screen: XmlUtils escaping and tag lookup, the RegexFilter on
 * an EditText, adding, updating and reloading CredentialList entries, and lookups in d_2 over
 * fixed key arrays. It runs under the Robolectric runner only so that an EditText can be built.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisabex.darc.CredentialList.Credentials;
import m.d_2;
import util.RegexFilter;
import util.XmlUtils;

/** Rules with no server: XML text helpers, the account filter, saved accounts, the key lookup. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void xmlEscapeAndTagValue() {
		String s = "<a href=\"x\">Tom & 'Jerry'</a>";
		// All five XML special characters are escaped, including both quote kinds.
		assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; &apos;Jerry&apos;&lt;/a&gt;", XmlUtils.escape(s));
		assertNull(XmlUtils.escape(null));
		assertEquals(s, XmlUtils.getTagValue("<t>" + XmlUtils.escape(s) + "</t>", "t"));
		// tagX and the prefixed p:tag are not matches. The first plain <tag> wins even with an
		// attribute, so the later <tag>2 is ignored.
		String xml = "<r><tagX>no</tagX><p:tag>no</p:tag><tag id=\"1\">a &#65;&#x42; &amp;amp; &bogus; &#xZZ;</tag><tag>2</tag></r>";
		// &#65; and &#x42; become A and B. &amp;amp; is decoded only once, to &amp;. An unknown
		// entity and a bad hex reference are kept as written.
		assertEquals("a AB &amp; &bogus; &#xZZ;", XmlUtils.getTagValue(xml, "tag"));
		// A self-closing first tag gives "", even though a later tag has text.
		assertEquals("", XmlUtils.getTagValue("<r><tag/><tag>x</tag></r>", "tag"));
		assertEquals("", XmlUtils.getTagValue("<r><tag a='1' /></r>", "tag"));
		// "ta" is not matched as a prefix of "tag".
		assertNull(XmlUtils.getTagValue(xml, "ta"));
		// A tag that is never closed gives null, not the rest of the text.
		assertNull(XmlUtils.getTagValue("<tag>open", "tag"));
		assertNull(XmlUtils.getTagValue(null, "tag"));
	}

	@Test
	public void regexFilterKeepsWhatCanStillMatch() {
		EditText et = new EditText(RuntimeEnvironment.getApplication());
		et.setFilters(new InputFilter[] {new RegexFilter("^(55|33)[0-9]{3}$")});
		// Text is kept while it can still grow into a full match. "5" and "55" pass, "x" is
		// refused, "123" completes 55123, and a sixth digit "4" is refused since it can never
		// match.
		et.setText("5");
		et.append("5");
		et.append("x");
		et.append("123");
		et.append("4");
		assertEquals("55123", et.getText().toString());
		et.getText().replace(0, 2, "33");
		assertEquals("33123", et.getText().toString());
		// "44" cannot begin a match, so the whole replace is refused and 33123 stays.
		et.getText().replace(0, 2, "44");
		assertEquals("33123", et.getText().toString());
		// Deleting down to "33" is allowed, since it can still grow into a match.
		et.getText().delete(2, 5);
		assertEquals("33", et.getText().toString());
		et.setText("4");
		// setText replaces everything, and "4" cannot start 55 or 33, so the field ends empty
		// rather than keeping "33".
		assertEquals("", et.getText().toString());
	}

	@Test
	public void credentialListAddUpdateLoad() throws Exception {
		// Adding a username that is already present changes nothing: ana keeps password "1" and
		// the list stays at two.
		CredentialList list = new CredentialList().add(new Credentials("ana", "1")).add(new Credentials("ana", "2"))
				.add(new Credentials("beto", "3"));
		assertEquals(2, list.items.size());
		assertEquals("1", list.findByUsername("ana").password);
		// update changes only existing entries; carla is not added.
		list.update(new Credentials("ana", "9")).update(new Credentials("carla", "5"));
		assertNull(list.findByUsername("carla"));

		// load drops what the list held (zoe is gone) and keeps the saved order.
		CredentialList back = new CredentialList().add(new Credentials("zoe", "0")).load(list.toJson());
		assertEquals(2, back.items.size());
		assertEquals("ana", back.items.get(0).username);
		assertEquals("9", back.items.get(0).password);
		assertEquals("3", back.findByUsername("beto").password);
		assertNull(back.findByUsername("zoe"));
	}

	@Test
	public void keyLookup() {
		Object[] values = {"a", "b", "c", "d"};
		d_2 map = new d_2(3, new long[] {2, 5, 9, 12}, values);
		assertEquals("a", map.b(2));
		assertEquals("b", map.b(5));
		assertEquals("c", map.b(9));
		for (long absent : new long[] {1, 3, 7, 10, 12})
			assertNull(map.b(absent));
		assertNull(new d_2(0, new long[] {4}, new Object[] {"x"}).b(4));
		d_2 one = new d_2(1, new long[] {4}, new Object[] {"x"});
		assertEquals("x", one.b(4));
		assertNull(one.b(3));
		assertNull(one.b(5));
		// Keys far apart in sign are compared, not subtracted.
		assertEquals("a", new d_2(3, new long[] {Long.MIN_VALUE, 0, Long.MAX_VALUE}, values).b(Long.MIN_VALUE));
	}
}
