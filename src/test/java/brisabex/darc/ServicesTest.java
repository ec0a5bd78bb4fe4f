/*
 * Calls the deposit, carrier and balance services directly, with no screen, against the test
 * server from AppTestBase. Each call is made with the right password and with a wrong one, to pin
 * what success gives and what each failure gives: a repeat code, empty lists, the built-in packs,
 * or null.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import brisabex.darc.ws.CarriersSoapClient;
import brisabex.darc.ws.transactWs;

/** The public service calls with no screen, against the stand-in. */
public class ServicesTest extends AppTestBase {

	@Test
	public void verifyDepositRecordsANewNotificationOnce() throws Exception {
		SoapService.DepositNotification n = new SoapService.DepositNotification();
		n.user = "vendedor1";
		n.password = "clave123";
		n.dateTime = "01022024103000";
		n.bank = "HSBC";
		n.reference = "R<1>&2";
		n.amount = 150;
		n.paymentMethod = "Cheque";
		// The first notice is stored and answered with code 0 and the new id 602.
		SoapService.VerifyResult first = new SoapService().verifyDeposit(n);
		assertEquals(0, first.code);
		assertEquals("Notificacion registrada con id 602", first.message);
		// Sending the same notification again is answered with code 5, naming the earlier id. The
		// reference comes back with its < and & intact, so escaping round-trips.
		SoapService.VerifyResult again = new SoapService().verifyDeposit(n);
		assertEquals(5, again.code);
		assertEquals("La referencia R<1>&2 ya fue notificada (id 602)", again.message);
	}

	private static String carriers(CarriersSoapClient.CarriersPacksResult r) {
		List<String> out = new ArrayList<>();
		for (CarriersSoapClient.CarrierEntry c : r.carriersPacks)
			for (CarriersSoapClient.PackInfo p : c.packs)
				out.add(c.cid + ":" + p.pack + p.skus);
		return String.join(",", out);
	}

	@Test
	public void carrierCallsGiveServerDataElseEmptyListsOrTheBuiltInPacks() {
		CarriersSoapClient client = new CarriersSoapClient();
		List<String> names = new ArrayList<>();
		for (CarriersSoapClient.PaymentMethod m : client.getPaymentMethods("vendedor1", "clave123", app.licence, 0))
			names.add(m.name);
		assertEquals("[Deposito en efectivo, Transferencia SPEI]", names.toString());
		List<CarriersSoapClient.RfcEntry> rfcs = client.getRfcs("vendedor1", "clave123", app.licence);
		assertEquals(2, rfcs.size());
		assertEquals("ALE850101AB1", rfcs.get(1).rfc);
		assertEquals("1:Telcel sin limite[PA, SL],1:Internet[INT, Int],2:Datos[MD],920:Movilidad[VCEL],"
				+ "920:Movilidad Adicionales[VACEL],920:Internet Casa[VINT],920:Internet Casa Adicionales[VAINT],"
				+ "920:Internet Movil[VIM]", carriers(client.getCarriersPacks("vendedor1", "clave123", app.licence)));

		String builtIn = carriers(client.getCarriersPacks("vendedor1", "mala", app.licence));
		assertTrue(builtIn, builtIn.startsWith("1:Telcel sin limite[PA, SL],1:Internet[INT, Int],1:Ilimitado[ILIM],2:Datos[MD]"));
		assertTrue(builtIn, builtIn.endsWith("4:Paquete[ATTD],920:Movilidad[VCEL],920:Movilidad Adicionales[VACEL],"
				+ "920:Internet Casa[VINT],920:Internet Casa Adicionales[VAINT],920:Internet M\u00f3vil[VIM]"));
		// Payment methods and RFCs have no built-in fallback and come back as empty lists.
		assertTrue(client.getPaymentMethods("vendedor1", "mala", app.licence, 0).isEmpty());
		assertTrue(client.getRfcs("vendedor1", "mala", app.licence).isEmpty());

		// With the server stopped, an unreachable server gives exactly the same built-in list as a
		// refused login.
		server.stop();
		assertEquals(builtIn, carriers(client.getCarriersPacks("vendedor1", "clave123", app.licence)));
	}

	@Test
	public void getBalanceReturnsTheBalanceOrNullForAFault() throws Exception {
		assertEquals("1000.00", new transactWs().getBalance("vendedor1", "clave123"));
		// A fault answer makes getBalance return null instead of throwing.
		assertNull(new transactWs().getBalance("vendedor1", "mala"));
	}
}
