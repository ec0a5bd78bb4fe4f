/*
 * Checks the XML readers against hand-written replies: operator lists (which also set app.bolsa),
 * products (reached through a private method), transaction results with their result codes, and
 * server forms with both of their serializers. Each case feeds odd input on purpose (unknown or
 * nested tags, empty elements, entities, whitespace, bad numbers) and pins the value or exception
 * it gives. The operator test needs the app from AppTestBase, and its first steps must finish
 * before the direct parse calls.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

import brisabex.darc.RecargaClient.ElementType;
import brisabex.darc.RecargaClient.FormAddons;
import brisabex.darc.RecargaClient.FormElement;
import brisabex.darc.RecargaClient.InputType;
import brisabex.darc.RecargaClient.TransactionResponse;
import brisabex.darc.RecargaClient.TransactionResponse.ResultCode;

/** The XML readers of operators, products, transaction results and server forms. */
public class ParsingTest extends AppTestBase {

	@Test
	public void operatorsXml_bolsaRead_unknownTagsSkipped_badIdThrows() throws Exception {
		Operator.loadOperators(); // binds the parser to this app; no user, so the stand-in sends nothing
		// loadOperators completes on its own schedule, so the test waits for the operator list
		// before its own parse calls read and set app state.
		waitFor(() -> app.getOperators() != null);
		// The first bolsa is read even though it sits in an unknown element before the list. Extra
		// and the logo subtree are skipped whole. Only the two Operator elements inside operators
		// become entries.
		List<Operator> ops = Operator.parseOperatorsXml("<r><x><bolsa>77.50</bolsa></x><operators><Extra><a/></Extra>"
				+ "<Operator><operator_id>5</operator_id><logo><b>?</b></logo><name>Unefon</name><amount/>"
				+ "<accountRegex>^[0-9]{10}$</accountRegex></Operator><Operator><operator_id>100</operator_id>"
				+ "<amount>-1</amount></Operator></operators><bolsa>9</bolsa></r>");
		// The later <bolsa>9</bolsa> after the list does not replace the first value.
		assertEquals("77.50", app.bolsa);
		assertEquals(2, ops.size());
		Operator unefon = ops.get(0);
		assertEquals(5, unefon.id);
		assertEquals("Unefon", unefon.name);
		// An empty <amount/> reads as "", while a tag that is absent, such as accountName, stays
		// null.
		assertEquals("", unefon.amount);
		assertEquals("^[0-9]{10}$", unefon.accountRegex);
		assertNull(unefon.accountName);
		// The amount is kept as text, so "-1" passes through with no range check.
		assertEquals("-1", ops.get(1).amount);
		// With no operators element the result is an empty list, not null, and an empty bolsa
		// still overwrites the earlier 77.50 with "".
		assertTrue(Operator.parseOperatorsXml("<r><bolsa/></r>").isEmpty());
		assertEquals("", app.bolsa);
		// A non-numeric operator_id is not skipped; the NumberFormatException reaches the caller.
		assertThrows(NumberFormatException.class,
				() -> Operator.parseOperatorsXml("<operators><Operator><operator_id>x1</operator_id></Operator></operators>"));
	}

	@SuppressWarnings("unchecked")
	private static List<Product> products(String xml) throws Throwable {
		// parseProductsXml is private, so it is called by reflection.
		Method m = Product.class.getDeclaredMethod("parseProductsXml", String.class);
		m.setAccessible(true);
		try {
			return (List<Product>) m.invoke(null, xml);
		} catch (InvocationTargetException e) {
			// This unwraps the reflection wrapper so assertThrows sees the parser's own exception
			// type.
			throw e.getCause();
		}
	}

	@Test
	public void productsXml_defaultsAndFailures() throws Throwable {
		// Leading whitespace before the root is accepted and &amp; is decoded. The product nested
		// in <other> is not counted, so only the root's own product children make the two entries.
		// The fields subtree is skipped.
		List<Product> list = products("\n <root><product><name>A &amp; B</name><sku>S1</sku><monto>20.5</monto><info/>"
				+ "<opid></opid><fields><f><g/></f></fields><costo>3</costo></product><other><product/></other>"
				+ "<product><monto>0</monto><opid>x</opid><stype>2</stype></product></root>");
		assertEquals(2, list.size());
		Product p = list.get(0);
		assertEquals("A & B", p.description);
		assertEquals("S1", p.sku);
		assertEquals(20.5f, p.price, 0);
		assertEquals("", p.info);
		// An empty <opid></opid> gives 0.
		assertEquals(0, p.operatorId);
		assertEquals(3f, p.cost, 0);
		// A missing stype gives 0; compare the empty stype below, which throws.
		assertEquals(0, p.serviceType);
		Product q = list.get(1);
		assertNull(q.sku);
		// A non-numeric opid "x" also gives 0, unlike an empty costo or stype.
		assertEquals(0, q.operatorId);
		assertEquals(2, q.serviceType);
		assertEquals(0f, q.cost, 0);

		// An empty costo or stype element is parsed as a number and fails.
		assertThrows(NumberFormatException.class, () -> products("<root><product><monto>1</monto><costo/></product></root>"));
		assertThrows(NumberFormatException.class, () -> products("<root><product><monto>1</monto><stype></stype></product></root>"));
		// A product without monto fails with NullPointerException, so monto is in effect required.
		assertThrows(NullPointerException.class, () -> products("<root><product><sku>S</sku></product></root>"));
		// A lone empty <products/> element is refused with a parser exception rather than read as
		// an empty list.
		assertThrows(XmlPullParserException.class, () -> products("<products/>"));
	}

	@Test
	public void transactionResponse_printDataLoopAndResultCodes() {
		// Entities are decoded in both the description and the print labels. The newline and
		// spaces between PrintData elements are ignored. An empty m_label reads as "".
		TransactionResponse r = TransactionResponse.parse("<x><rcode_description>Ok &amp; listo</rcode_description>"
				+ "<transaction_id>42</transaction_id><rcode>0</rcode><rcode_detail/><op_account>5512345678</op_account>"
				+ "<op_authorization>A1</op_authorization><xmlDevData/><printData><PrintData><m_label>Uno</m_label>"
				+ "<m_data>1</m_data></PrintData>\n <PrintData><m_label>Dos &amp; &lt;tres&gt;</m_label><m_data>2</m_data>"
				+ "</PrintData><PrintData><m_label></m_label><m_data>3</m_data></PrintData></printData></x>");
		assertEquals(42, r.transactionId);
		assertEquals(ResultCode.EXITO, r.resultCode);
		assertEquals("Ok & listo", r.description);
		assertEquals("5512345678", r.opAccount);
		assertEquals("A1", r.authorization);
		assertEquals(3, r.printItems.size());
		assertEquals("Dos & <tres>", r.printItems.get(1).label);
		assertEquals("", r.printItems.get(2).label);
		assertEquals("3", r.printItems.get(2).data);

		// The three tags are read even with no single enclosing element. rcode 42 has no matching
		// constant, so it maps to DESCONOCIDO, and an empty printData gives an empty list.
		TransactionResponse none = TransactionResponse.parse("<transaction_id>0</transaction_id><rcode>42</rcode><printData/>");
		assertEquals(ResultCode.DESCONOCIDO, none.resultCode);
		assertTrue(none.printItems.isEmpty());
		// Codes 0 to 9 map to the constant whose ordinal is that code, so the enum's order carries
		// the numeric codes.
		for (int code = 0; code < 10; code++)
			assertEquals(code, ResultCode.fromString("" + code).ordinal());
		assertEquals(ResultCode.DESCONOCIDO, ResultCode.fromCode(-1));
		// fromString parses an int first, so non-numeric text throws instead of giving
		// DESCONOCIDO.
		assertThrows(NumberFormatException.class, () -> ResultCode.fromString("x"));
	}

	private static String input(String name, String type, String value) {
		// Every element built here is read-only with limits 1 and 99; only the name, the input
		// type and the value vary.
		return "<element><m_eType>input</m_eType><m_name>" + name + "</m_name><m_value>" + value + "</m_value>"
				+ "<m_readonly>true</m_readonly><m_input><m_iType>" + type + "</m_iType><m_iMinValue>1</m_iMinValue>"
				+ "<m_iMaxValue>99</m_iMaxValue></m_input></element>";
	}

	/** The reply shape: Envelope, Body, Response, Result, then the form's own tags. */
	private static String reply(String content) {
		// The holder of m_moduleId and m_form sits four levels down here, the same depth as
		// form_addons under Envelope, Body and DoT below.
		return "<s:Envelope><s:Body><R><Result>" + content + "</Result></R></s:Body></s:Envelope>";
	}

	@Test
	public void formAddons_parseAtDepths_toXmlRoundTrip_summary() throws Exception {
		// The third element's m_eType is swapped for the unknown word "raro", yet it still reads
		// as input, since it carries an m_input block. The value a&amp;b of the first element is
		// decoded.
		FormAddons form = FormAddons.parse(reply("<m_moduleId>7</m_moduleId><m_form>" + input("cuenta", "numero", "a&amp;b")
				+ "<element><m_eType>select</m_eType><m_name>plan</m_name><m_value>2</m_value><m_select><m_options>"
				+ "<option><m_text>Uno</m_text><m_value>1</m_value><m_amount>10.5</m_amount></option>"
				+ "<option><m_text>Dos</m_text><m_value>2</m_value><m_amount>20</m_amount></option>"
				+ "</m_options></m_select></element>" + input("dia", "fecha", "01/02/2024").replace(">input<", ">raro<")
				+ "</m_form>"));
		assertEquals(7, form.moduleId);
		assertEquals(3, form.elements.size());
		// These elements keep the reply's order.
		FormElement cuenta = form.elements.get(0), plan = form.elements.get(1), dia = form.elements.get(2);
		assertEquals("a&b", cuenta.value);
		assertTrue(cuenta.readonly);
		assertEquals(InputType.numero, cuenta.input.iType);
		assertEquals(99, cuenta.input.maxValue);
		assertEquals(ElementType.select, plan.type);
		assertEquals(2, plan.select.options.size());
		assertEquals("Uno", plan.select.options.get(0).text);
		// Option amounts are read as floats, so 10.5 keeps its fraction.
		assertEquals(10.5f, plan.select.options.get(0).amount, 0);
		assertEquals(ElementType.input, dia.type);
		assertEquals(InputType.fecha, dia.input.iType);

		// The summary keeps only name, value and type for each element. For inputs the type is the
		// input type; for the select it is "select". The value is escaped again as a&amp;b.
		assertEquals("<form><m_moduleId>7</m_moduleId><m_form>"
				+ "<element><m_name>cuenta</m_name><m_value>a&amp;b</m_value><type>numero</type></element>"
				+ "<element><m_name>plan</m_name><m_value>2</m_value><type>select</type></element>"
				+ "<element><m_name>dia</m_name><m_value>01/02/2024</m_value><type>fecha</type></element>"
				+ "</m_form></form>", form.toSummaryXml());
		// toXml sits inside DoT at the depths GetInfo's reply uses, so it reads back as the same form.
		String xml = form.toXml();
		assertTrue(xml.startsWith("<form_addons><m_moduleId>7</m_moduleId><m_form><element><m_eType>input</m_eType>"));
		assertEquals(xml, FormAddons.parse("<s:Envelope><s:Body><DoT>" + xml + "</DoT></s:Body></s:Envelope>").toXml());

		// An unknown input type such as "color" makes parse throw, unlike the unknown element type
		// above.
		assertThrows(Exception.class, () -> FormAddons.parse(reply("<m_form>" + input("x", "color", "") + "</m_form>")));

		// Indented replies read the same; a form without elements still serializes.
		String indented = ("<s:Envelope><s:Body><DoT>" + xml + "</DoT></s:Body></s:Envelope>").replace("><", ">\n  <");
		// Replacing every "><" with a newline and indent adds whitespace text between all tags,
		// which the parser skips.
		assertEquals(xml, FormAddons.parse(indented).toXml());
		// A new form serializes with moduleId 0 and an empty m_form.
		assertEquals("<form><m_moduleId>0</m_moduleId><m_form></m_form></form>", new FormAddons().toSummaryXml());
		assertTrue(new FormAddons().toXml().contains("<m_form></m_form>"));
	}
}
