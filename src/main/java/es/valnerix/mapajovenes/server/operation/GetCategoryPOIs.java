/*
 * Fetches the points of interest of one category by GET. The path is the category URL given at
 * construction plus a suffix string resource. After the body is deserialized, getResponse trims
 * each POI's description before returning it. As in the sibling operations, createAsyncTask
 * returns a task whose request calls requestGet with this Response type, and the headers are the
 * service's common ones.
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

public class GetCategoryPOIs extends Operation {
	
	public static class Response extends Operation.Response {
		@JsonProperty("features")
		public List<POI> pois;
	}

	public static class Request extends Operation.Request {}
	
	
	/**
	 * Set only by the constructor and used as the start of the request path.
	 */
	String categoryUrl;


	@Override
	protected String getURLPath() throws IOException {
		String categoryPOIsSuffix = 
				mService.getAppContext().getString(R.string.config_request_pois_suffix);

		return categoryUrl + categoryPOIsSuffix;
	}

	
	@Override
	protected HttpHeaders getHttpHeaders() {
		return mService.getCommonHttpHeaders();
	}
	

	public GetCategoryPOIs(Service service, LoadingDialogHandler loadingHandler,
			Service.RequestHandler requestHandler, int loadingMessageResId, Request request,
			String categoryUrl) {
		super(service, loadingHandler, requestHandler, loadingMessageResId, request);
		this.categoryUrl = categoryUrl;
	}


	@Override
	Response getResponse(ResponseEntity responseEntity) {
		Response newResponse = (Response)responseEntity.getBody();

		// discard any unused text at the description
		String discardStart = 
				mService.getAppContext().getString(R.string.config_poi_description_discard_start);
		// Descriptions are changed in place on the deserialized POIs, so the returned response
		// carries the trimmed text.
		for (POI poi : newResponse.pois) {
			String description = poi.getFeature().getDescription();
			// split treats discardStart as a regular expression, and index 0 keeps the text before
			// its first match. For example, with marker "MORE", "Open daily MORE extra" becomes
			// "Open daily ". A description without the marker is kept whole.
			poi.getFeature().setDescription(description.split(discardStart)[0]);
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
