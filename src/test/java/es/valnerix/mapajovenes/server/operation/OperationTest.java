/*
 * Robolectric tests of server operations built on the Application's Service against the rule's
 * local server. They check how GetEquipments builds its URL and how three failures reach the
 * result handler: an unknown id, a response with a null result and an unreachable server.
 */
package es.valnerix.mapajovenes.server.operation;

import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.MapDataServerRule;
import es.valnerix.mapajovenes.MapDataServerRule.Result;
import es.valnerix.mapajovenes.server.Service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static es.valnerix.mapajovenes.MapDataServerRule.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OperationTest {

	@Rule
	public MapDataServerRule server = new MapDataServerRule();

	Service service() {
		return ((Application) RuntimeEnvironment.getApplication()).getService();
	}

	@Test
	public void equipmentQueryJoinsTheCategoryAddress() throws Exception {
		// srsname is joined with "?" when the address has no query, and with "&" when one is
		// already present.
		assertEquals("http://h/c?srsname=EPSG:25830",
				new GetEquipments(service(), null, null, -1, new GetEquipments.Request(), "http://h/c").getURLPath());
		assertEquals("http://h/c?t=1&srsname=EPSG:25830",
				new GetEquipments(service(), null, null, -1, new GetEquipments.Request(), "http://h/c?t=1").getURLPath());
	}

	@Test
	public void unknownIdIsAServerFailure() throws Exception {
		Result r = call(h -> service().getEquipment(null, h, -1, new GetEquipment.Request(), "999"));
		// An HTTP error gives code -1 with the status in the message. In contrast, the
		// unreachable-server test below expects code 0 with an error set.
		assertEquals(Integer.valueOf(-1), r.code);
		assertTrue(r.message, r.message.contains("404 - Not Found"));
	}

	@Test
	public void responseWithoutCodeReachesTheHandler() {
		Result h = new Result();
		Operation op = new GetEquipment(service(), null, h, -1, new GetEquipment.Request(), "101");
		Operation.Response r = new Operation.Response();
		r.result = null;
		// processResult with a null result still returns true and marks the handler done.
		assertTrue(op.createAsyncTask().processResult(r));
		assertTrue(h.done);
	}

	@Test
	public void unreachableServerIsAnExceptionFailure() throws Exception {
		// Stopping the rule's server makes the connection fail, and before() starts it again for
		// the rule's teardown.
		server.after();
		Result r = call(h -> service().getCategories(null, h, -1, new GetCategories.Request()));
		assertEquals(Integer.valueOf(0), r.code);
		assertNotNull(r.error);
		server.before();
	}
}
