/*
 * Fetches the list of equipment categories with a GET request whose path is a string resource and
 * whose headers are the service's common ones. createAsyncTask supplies the task the base
 * Operation runs; its request calls requestGet with this class's Response type, and getResponse
 * casts the entity body back to that Response.
 */
package es.valnerix.mapajovenes.server.operation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.android.dialog.LoadingDialogHandler;

import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.Category;
import es.valnerix.mapajovenes.server.Service;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetEquipmentCategories extends Operation {

	public static class Response extends Operation.Response {
		/**
		 * The category list arrives under the JSON key "result", the same shape the general
		 * category request reads.
		 */
		@JsonProperty("result")
		public List<Category> categories;
	}

	public static class Request extends Operation.Request {}


	@Override
	protected String getURLPath() throws IOException {
		return mService.getAppContext().getString(R.string.config_request_equipments);
	}


	@Override
	protected HttpHeaders getHttpHeaders() {
		return mService.getCommonHttpHeaders();
	}
	

	public GetEquipmentCategories(Service service, LoadingDialogHandler loadingHandler,
			Service.RequestHandler requestHandler, int loadingMessageResId, Request request) {
		super(service, loadingHandler, requestHandler, loadingMessageResId, request);
	}


	@Override
	Response getResponse(ResponseEntity responseEntity) {
		// The cast matches the Response type the task hands to requestGet.
		return (Response)responseEntity.getBody();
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
