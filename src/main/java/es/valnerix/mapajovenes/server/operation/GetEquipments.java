/*
 * Fetches the equipment POIs of one category by GET, appending a query string resource to the
 * category URL given at construction. getResponse calls setEquipment(true) on every returned POI
 * before handing the response back. The base Operation runs the task from createAsyncTask, whose
 * request calls requestGet with this Response type, and the headers are the service's common ones.
 */
package es.valnerix.mapajovenes.server.operation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.android.dialog.LoadingDialogHandler;

import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.POI;
import es.valnerix.mapajovenes.server.Service;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetEquipments extends Operation {

	public static class Response extends Operation.Response {
		@JsonProperty("features")
		public List<POI> equipments;
	}

	public static class Request extends Operation.Request {}


	String categoryUrl;


	@Override
	protected String getURLPath() throws IOException {
		String equipmentsSuffix;
		// Picks the separator for the extra parameter. A URL that already has a query string gets
		// "&"; otherwise "?" starts one. For example, ".../cat?id=3" becomes ".../cat?id=3&" plus
		// the resource, and ".../cat" becomes ".../cat?" plus it.
		if (categoryUrl.contains("?")) {
			equipmentsSuffix = "&";
		} else {
			equipmentsSuffix = "?";
		}
		equipmentsSuffix += mService.getAppContext().getString(R.string.config_request_equipments_suffix);

		return categoryUrl + equipmentsSuffix;
	}

	
	@Override
	protected HttpHeaders getHttpHeaders() {
		return mService.getCommonHttpHeaders();
	}
	

	public GetEquipments(Service service, LoadingDialogHandler loadingHandler,
			Service.RequestHandler requestHandler, int loadingMessageResId, Request request,
			String categoryUrl) {
		super(service, loadingHandler, requestHandler, loadingMessageResId, request);
		this.categoryUrl = categoryUrl;
	}


	@Override
	Response getResponse(ResponseEntity responseEntity) {
		Response newResponse = (Response)responseEntity.getBody();

		// The flag is set in place on each deserialized item, so callers receive POIs already
		// marked as equipment.
		for (POI equipment : newResponse.equipments) {
			equipment.setEquipment(true);
		}
		
		return newResponse;
	}


	@Override
	RequestAsyncTask createAsyncTask() {
		return new RequestAsyncTask();
	}

	
	private class RequestAsyncTask extends Operation.RequestAsyncTask {
		@Override
		protected Operation.Response request(String... params) throws Exception {
			return (Operation.Response) requestGet(this, Response.class, Response.class);
		}
	}
}
