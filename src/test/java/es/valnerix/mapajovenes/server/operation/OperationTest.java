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
	public void equipmentDetailParsesImagesAndEvents() throws Exception {
		Result r = call(h -> service().getEquipment(null, h, -1, new GetEquipment.Request(), "101"));
		assertEquals(null, r.code);
		GetEquipment.Response response = (GetEquipment.Response) r.response;
		assertEquals("http://localhost:18081/img/equipment-cover.png", response.equipment.getLandscapeImageUrl());
		assertEquals(2, response.equipment.getEventList().getEvents().size());
		assertEquals(Long.valueOf(5001), response.equipment.getEventList().getEvents().get(0).getId());
		assertNotNull(response.equipment.getEventList().getEvents().get(0).getStartDate());
	}

	@Test
	public void unknownIdIsAServerFailure() throws Exception {
		Result r = call(h -> service().getEquipment(null, h, -1, new GetEquipment.Request(), "999"));
		assertEquals(Integer.valueOf(-1), r.code);
		assertTrue(r.message, r.message.contains("404 - Not Found"));
	}

	@Test
	public void unreachableServerIsAnExceptionFailure() throws Exception {
		server.after();
		Result r = call(h -> service().getCategories(null, h, -1, new GetCategories.Request()));
		assertEquals(Integer.valueOf(0), r.code);
		assertNotNull(r.error);
		server.before();
	}
}
