/*
 * Fetches the detail of one equipment item by GET, building the path from a prefix resource, the
 * id passed to the constructor and a suffix resource. getResponse returns the body cast to
 * Response. Its Equipment field is @JsonUnwrapped, so its properties are read from the top level
 * of the JSON object, not from a nested one. The base Operation runs the task from
 * createAsyncTask, whose request calls requestGet with this Response type.
 */
package es.valnerix.mapajovenes.server.operation;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.sylerio.android.dialog.LoadingDialogHandler;

import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.Equipment;
import es.valnerix.mapajovenes.server.Service;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetEquipment extends Operation {

	public static class Response extends Operation.Response {
		@JsonUnwrapped
		public Equipment equipment;
	}

	public static class Request extends Operation.Request {}


	String equipmentId;
	

	@Override
	protected String getURLPath() throws IOException {
		// With prefix P, id "42" and suffix S, the path is P + "42" + S; the id is concatenated as
		// given, with no encoding.
		return mService.getAppContext().getString(R.string.config_request_equipment_detail) +
				equipmentId +
				mService.getAppContext().getString(R.string.config_request_equipment_detail_suffix);
	}

	
	@Override
	protected HttpHeaders getHttpHeaders() {
		return mService.getCommonHttpHeaders();
	}
	

	public GetEquipment(Service service, LoadingDialogHandler loadingHandler,
			Service.RequestHandler requestHandler, int loadingMessageResId, Request request,
			String equipmentId) {
		super(service, loadingHandler, requestHandler, loadingMessageResId, request);
		this.equipmentId = equipmentId;
	}


	@Override
	Response getResponse(ResponseEntity responseEntity) {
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
