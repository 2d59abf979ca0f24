package es.valnerix.mapajovenes.server;

import android.content.Context;

import com.sylerio.android.dialog.LoadingDialogHandler;

import es.valnerix.mapajovenes.server.operation.GetCategories;
import es.valnerix.mapajovenes.server.operation.GetCategoryPOIs;
import es.valnerix.mapajovenes.server.operation.GetEquipment;
import es.valnerix.mapajovenes.server.operation.GetEquipmentCategories;
import es.valnerix.mapajovenes.server.operation.GetEquipments;

import java.util.Collections;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Entry point for server operations. Each method builds an operation bound to this service, with
 * the caller's dialog handler, result handler and loading string, then invokes it before
 * returning.
 */
public class Service {

	/**
	 * Held for the whole life of the service and handed to operations through getAppContext().
	 */
	private Context mContext;

	public Service(final Context appContext) {
		mContext = appContext;
	}

	public Context getAppContext() {
		return mContext;
	}

	/**
	 * A new header set is built on each call, so a caller can change the returned headers without
	 * affecting other requests. Content type and Accept are both JSON, and gzip is accepted.
	 */
	public HttpHeaders getCommonHttpHeaders() {
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		requestHeaders.setAccept(Collections
				.singletonList(MediaType.APPLICATION_JSON));
		requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);
		return requestHeaders;
	}
	
	 /**
	 * Interface for Model operation request handling
	 */
	public interface RequestHandler {

		/**
		 * Handle request success
		 * 
		 * @param operationResult
		 */
		public void onSuccess(Object operationResult);

		/**
		 * Handle request failure
		 * 
		 * @param operationResult
		 * @param statusCode
		 * @param responseBody
		 * @param error
		 */
		public void onFailure(Object operationResult, int statusCode,
				String responseBody, Throwable error);

		/**
		 * Handle request cancellation
		 */
		public void onCancelled();

	}

	/**
	 * Starts an operation to get the categories.
	 * 
	 * @param loadingDialogHandler
	 *            Loading status dialog listener
	 * @param requestHandler
	 *            Request handler, useful to handle the request result.
	 * @param request
	 *            Additional request info such as manual cancellation handling
	 * @return The GetCategories operation instance
	 */
	public GetCategories getCategories(
			final LoadingDialogHandler loadingDialogHandler,
			final RequestHandler requestHandler,
			final int loadingRequestStringId,
			final GetCategories.Request request) {

		// invoke() is called before returning, so the caller receives an operation that has
		// already been started. The Request argument carries extra handling such as manual
		// cancellation.
		GetCategories operation = new GetCategories(this, loadingDialogHandler, requestHandler, loadingRequestStringId, request);
		operation.invoke();

		return operation;
	}
	
	/**
	 * Starts an operation to get the equipment categories.
	 * 
	 * @param loadingDialogHandler
	 *            Loading status dialog listener
	 * @param requestHandler
	 *            Request handler, useful to handle the request result.
	 * @param request
	 *            Additional request info such as manual cancellation handling
	 * @return The GetEquipmentCategories operation instance
	 */
	public GetEquipmentCategories getEquipmentCategories(
			final LoadingDialogHandler loadingDialogHandler,
			final RequestHandler requestHandler,
			final int loadingRequestStringId,
			final GetEquipmentCategories.Request request) {

		// Same pattern as getCategories: the operation is built and invoked before it is returned.
		GetEquipmentCategories operation = new GetEquipmentCategories(this, loadingDialogHandler, requestHandler, loadingRequestStringId, request);
		operation.invoke();

		return operation;
	}
	
	/**
	 * Starts an operation to get the POI of a category.
	 * 
	 * @param loadingDialogHandler
	 *            Loading status dialog listener
	 * @param requestHandler
	 *            Request handler, useful to handle the request result.
	 * @param request
	 *            Additional request info such as manual cancellation handling
	 * @return The GetCategoryPOIs operation instance
	 */
	public GetCategoryPOIs getCategoryPOIs(
			final LoadingDialogHandler loadingDialogHandler,
			final RequestHandler requestHandler,
			final int loadingRequestStringId,
			final GetCategoryPOIs.Request request,
			final String categoryFilterValue) {

		// categoryFilterValue is handed to the operation unchanged, along with the request.
		GetCategoryPOIs operation = new GetCategoryPOIs(this, loadingDialogHandler, requestHandler, loadingRequestStringId, request, categoryFilterValue);
		operation.invoke();

		return operation;
	}
	
	/**
	 * Starts an operation to get the equipments.
	 * 
	 * @param loadingDialogHandler
	 *            Loading status dialog listener
	 * @param requestHandler
	 *            Request handler, useful to handle the request result.
	 * @param request
	 *            Additional request info such as manual cancellation handling
	 * @return The GetEquipments operation instance
	 */
	public GetEquipments getEquipments(
			final LoadingDialogHandler loadingDialogHandler,
			final RequestHandler requestHandler,
			final int loadingRequestStringId,
			final GetEquipments.Request request,
			final String categoryFilterValue) {

		// categoryFilterValue is handed to the operation unchanged. The operation is already
		// invoked when returned.
		GetEquipments operation = new GetEquipments(this, loadingDialogHandler, requestHandler, loadingRequestStringId, request, categoryFilterValue);
		operation.invoke();

		return operation;
	}
	
	/**
	 * Starts an operation to get the equipment information.
	 * 
	 * @param loadingDialogHandler
	 *            Loading status dialog listener
	 * @param requestHandler
	 *            Request handler, useful to handle the request result.
	 * @param request
	 *            Additional request info such as manual cancellation handling
	 * @return The GetEquipment operation instance
	 */
	public GetEquipment getEquipment(
			final LoadingDialogHandler loadingDialogHandler,
			final RequestHandler requestHandler,
			final int loadingRequestStringId,
			final GetEquipment.Request request,
			final String equipmentId) {

		// equipmentId is handed to the operation unchanged. The operation is already invoked when
		// returned.
		GetEquipment operation = new GetEquipment(this, loadingDialogHandler, requestHandler, loadingRequestStringId, request, equipmentId);
		operation.invoke();

		return operation;
	}
}
