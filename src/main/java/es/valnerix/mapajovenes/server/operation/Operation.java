/*
 * Runs one HTTP call to the server on an AsyncTask and reports the outcome to a
 * Service.RequestHandler, optionally showing a loading dialog meanwhile. invoke builds the
 * subclass's task, whose doInBackground calls the subclass's request method. That method can use
 * requestGet to send the call through a fresh RestTemplate and HttpClient, adding
 * If-Modified-Since and mapping the HTTP status into a Response. A negative Response.result marks
 * failure, and a 304 clears isModifiedSince. processResult then hands the Response to the
 * handler's onSuccess or onFailure on the UI thread and hides the dialog.
 */
package es.valnerix.mapajovenes.server.operation;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.sylerio.android.dialog.LoadingDialogHandler;

import es.valnerix.mapajovenes.server.Service;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Subclasses supply the URL, headers, task and body conversion; one instance carries the request,
 * handler and dialog state for its calls.
 */
public abstract class Operation	{

	Request mRequest;
    Service mService;
    Service.RequestHandler mRequestHandler;

    RequestAsyncTask mAsyncTask;

	LoadingDialogHandler mLoadingHandler;
    /**
     * A negative resource id turns the loading dialog off entirely, because showLoading returns at
     * once.
     */
    int mLoadingMessageResId;
	
	/**
	 * Id returned by the loading handler for the shown dialog; -1 means none is up, so a second
	 * hide does nothing.
	 */
	int loadingId = -1;


    /**
     * Built once in the static block and appended to every RestTemplate this class creates.
     */
    public static HttpMessageConverter mDefaultHttpMessageConverter; 
	private static ResponseErrorHandler mResponseErrorHandler;

    static	{
        // The features set below make parsing tolerant of unknown or missing fields and of raw
        // control characters inside strings.
        DefaultDeserializationContext desContext = new DefaultDeserializationContext.Impl(BeanDeserializerFactory.instance);
        ObjectMapper objectMapper = new ObjectMapper(null, null, desContext);

        //very important to say jackson not to use bean getters as setters!
        //that can cause very well a JsonMappingException
        objectMapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
        //relaxed deserialization
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        jsonConverter.setObjectMapper(objectMapper);
        // Accept the converter's default JSON types plus ld+json, geo+json and text/plain, so
        // bodies labeled with those types are still parsed as JSON.
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        mediaTypes.addAll(jsonConverter.getSupportedMediaTypes());
        MediaType ldJsonMediaType = new MediaType("application","ld+json");
        mediaTypes.add(ldJsonMediaType);
        MediaType geoJsonMediaType = new MediaType("application","geo+json");
        mediaTypes.add(geoJsonMediaType);
        mediaTypes.add(MediaType.TEXT_PLAIN);

        jsonConverter.setSupportedMediaTypes(mediaTypes);

        mDefaultHttpMessageConverter = jsonConverter;

		mResponseErrorHandler = new ResponseErrorHandler() {

			@Override
			public boolean hasError(ClientHttpResponse response)
					throws IOException {
				boolean error = false;
				// Only 200, 201, 304 and 400 pass on to request, which handles 304 and 400
				// specially; any other status, e.g. 404 or 500, goes to handleError.
				switch (response.getStatusCode()) {
				case BAD_REQUEST: //400
				case NOT_MODIFIED: //304
				case CREATED: //201
				case OK: //200
					break;
				default:
					error = true;
					break;
				}
				return error;
			}

			@Override
			public void handleError(ClientHttpResponse response)
					throws IOException {
				// RestTemplate wraps this IOException in a ResourceAccessException, which request
				// unwraps into a failure Response.
				throw new ResponseErrorException(response.getStatusCode());
				
			}
		};
	}
	
	/**
	 * requestHandler may be null; the task's outcome is then used only to hide the dialog.
	 */
	Operation(Service service, LoadingDialogHandler loadingHandler, 
            Service.RequestHandler requestHandler, int loadingMessageResId, Request request)	{
		mLoadingMessageResId = loadingMessageResId;
		mRequestHandler = requestHandler;
		mLoadingHandler = loadingHandler;
		mService = service;
		mRequest = request;
	}
	
	/**
	 * Hides the dialog first, then cancels the task, which also calls the handler's onCancelled;
	 * if invoke was never called, only the dialog is touched.
	 */
	public void cancel() {
		showLoading(false);
		if (mAsyncTask != null) {
			mAsyncTask.cancel();
		}
	}
	
	void showLoading(boolean show)	{
		if (mLoadingMessageResId<0)	{
			return;
		}
		if (mLoadingHandler == null) {
			return;
		}
		
		
		if (show)	{
			// Cancelling the dialog, for example by pressing back, cancels the running task the
			// same way cancel() does.
			loadingId = mLoadingHandler.show(mLoadingMessageResId,
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mAsyncTask != null) {
								mAsyncTask.cancel();
							}
						}
					});
		}	else	{
			if (loadingId!=-1)	{
                mLoadingHandler.dismiss(loadingId);
				loadingId = -1;
			}
		}
	}
	
	protected void onPreExecute()	{
		showLoading(true);
	}

	protected void onPostExecute()	{
		showLoading(false);
	}

	public int getLoadingId()	{
		return loadingId;
	}
	
	/**
	 * Each call builds a new task and overwrites mAsyncTask, so cancel only reaches the latest
	 * one.
	 */
	public void invoke() {
		mAsyncTask = createAsyncTask();
        // From Honeycomb on, plain execute runs tasks one at a time; the thread pool lets several
        // operations run in parallel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
        	mAsyncTask.execute();
        }
	}

	abstract RequestAsyncTask createAsyncTask();

    protected abstract class RequestAsyncTask extends AsyncTask<String, Integer, Response> {

		/**
		 * Set when request throws; processResult checks it together with a null result.
		 */
		Exception mException;

		protected void onPreExecute() {
			super.onPreExecute();
			Operation.this.onPreExecute();
		};
		
		/**
		 * The handler is told before cancel(true) is attempted, which may interrupt the background
		 * thread.
		 */
		public boolean cancel() {
			if (mRequestHandler!=null)	{
				mRequestHandler.onCancelled();
			}
			return cancel(true);
		}
		
		protected abstract Response request(String... params) throws Exception;
		
		/**
		 * Exceptions are stored and logged rather than thrown, so the result step still runs and
		 * can report the failure.
		 */
		protected Response doInBackground(String... params) {
			try {
				return request(params);

			} catch (Exception e) {
				mException = e;
				Log.e(getClass().getSimpleName(),
						"Request error", e);
				return null;
			}
		}
		
		/**
		 * Only codes of -1 or lower reach the handler, with no exception. Example: result -1 and
		 * message "500 - Internal Server Error" give "r: <result> - 500 - Internal Server Error /
		 * "; a null message gives "r: <result> - System general error".
		 */
		protected void onFailure(Response result, Integer errorCode, String errorMessage)	{
			if (errorCode!=null && errorCode <= -1)	{	//Server Error
				StringBuilder message = new StringBuilder().append("r: ").append(result).append(" - ");
				message.append((errorMessage!=null)?errorMessage+" / ":"");
				if (errorMessage==null)	{
					message.append("System general error");
				}
				mRequestHandler.onFailure(result, errorCode,
						message.toString(), null);
			}
		}

		/**
		 * Process the result in doInBackground
		 * @param result
		 * @return false if there is no handler or the request failed with an exception
		 */
		protected boolean processResult(Response result) {
			boolean success = false;
            if (mRequestHandler != null) {
                // Exception path: the dialog is hidden, then the handler gets code 0 with the
                // exception's message and the exception itself.
                if (result == null && mException != null) {
					Operation.this.onPostExecute();
					mRequestHandler.onFailure(result, 0, mException.getMessage(),
						mException);
                } else if (result != null && result.result != null && result.result < 0) {
					Operation.this.onPostExecute();
					onFailure(result, result.result, result.errorMessage);
					success = true;
                } else {
					mRequestHandler.onSuccess(result);
					Operation.this.onPostExecute();
					success = true;
                }
			} else {
				Operation.this.onPostExecute();
			}
			return success;
		}
		
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);

            // A cancelled task reports nothing here, since cancel already notified the handler.
            if (!isCancelled()) {
				processResult(result);
			}
		}

    }

    protected abstract String getURLPath() throws IOException;

    /**
     * responseType is the Response class instantiated for 304 and unexpected statuses;
     * parameterClass is the type exchange converts the body into.
     */
    protected Object requestGet(AsyncTask task, Class<? extends Object> responseType, Class<?> parameterClass)
            throws Exception {
        return request(HttpMethod.GET, task, responseType, parameterClass);
    }

    /**
     * Cancellation is checked before building the call and again before and after the exchange,
     * returning null without a result.
     */
    private Object request(HttpMethod method, AsyncTask task, Class<? extends Object> responseType, Class<?> parameterClass) throws Exception {
        String url = getURLPath();
        HttpHeaders headers = getHttpHeaders();
        if (mRequest.lastModified != null) {
            // HTTP date form, e.g. lastModified 86400000 gives "Fri, 02 Jan 1970 00:00:00 GMT";
            // the US locale keeps English names and the replace strips an offset suffix.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String lastModStr = simpleDateFormat.format(new Date(mRequest.lastModified))
                    .replace("GMT+00:00","GMT");
            headers.set("If-Modified-Since", lastModStr);
        }
        Object object = null;
        if (!task.isCancelled()) {
            // The shared JSON and string converters go after the template's defaults, so a default
            // converter accepting the same type is tried first.
            RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(createHttpClient()));
            restTemplate.setErrorHandler(mResponseErrorHandler);
            restTemplate.getMessageConverters().add(mDefaultHttpMessageConverter);
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

			HttpEntity<?> entity;
			// Only POST sends mRequest as the body; requestGet always passes GET, so headers alone
			// are sent.
			if (HttpMethod.POST.equals(method)) {
				entity = new HttpEntity<Object>(mRequest, headers);
			} else {
				entity = new HttpEntity<Object>(headers);
			}

			if (task.isCancelled()) {
				return null;
			}
			ResponseEntity<?> response = null;
			try {
				response = restTemplate.exchange(url, method, entity, parameterClass);
			} catch (ResourceAccessException e) {
				// Returns a responseType instance with result -1 and a message like "404 - Not
				// Found"; responseType needs a no-argument constructor and must extend Response.
				// Other access errors, such as timeouts, are rethrown to doInBackground.
				if (e.getCause() instanceof Operation.ResponseErrorException) {
					Operation.ResponseErrorException ref = (Operation.ResponseErrorException) e.getCause();
					Operation.Response r = (Operation.Response) responseType.newInstance();
					object = r;
					HttpStatus status = ref.getStatusCode();
					r.result = -1;
					r.errorMessage = status.value() + " - " + status.getReasonPhrase();
					return object;
				}

				throw e;
			}

			if (task.isCancelled()) {
				return null;
			}
			HttpStatus status = response.getStatusCode();

			// A 304 has no body, so a blank Response with isModifiedSince false tells the caller
			// the data is unchanged.
			if (HttpStatus.NOT_MODIFIED.equals(status)) {
                object = responseType.newInstance();
                ((Operation.Response) object).isModifiedSince = false;
            } else if (HttpStatus.BAD_REQUEST.equals(status)) {
				// If reading the 400 error body fails, a plain Response is kept; either way result
				// becomes -1 and the message becomes "400 - Bad Request".
				Operation.Response r = new Operation.Response();
				try {
					r = getResponse(response);
				} catch (Exception e) { }
				r.result = -1;
				r.errorMessage = status.value() + " - " + status.getReasonPhrase();
                object = r;
            } else {
                // An Integer body goes straight into result, so a negative number from the server
                // counts as failure in processResult.
                if (Integer.class.equals(responseType)) {
                    Response r = new Response();
                    r.result = (Integer) response.getBody();
                    object = r;
                } else {
                    object = getResponse(response);
                }
                if (object != null) {
                    // Copies the server's Last-Modified as epoch milliseconds.
                    if (response.getHeaders().containsKey("Last-Modified")) {
                        ((Operation.Response) object).lastModified = response.getHeaders().getLastModified();
                    }
                }

            }
        }
        return object;
    }

    /**
     * lastModified is kept out of the JSON body and only feeds If-Modified-Since; null sends no
     * such header.
     */
    public abstract static class Request {

        @JsonIgnore
        public Long lastModified;

        public Request () {
            this(null);
        }
        public Request(Long lastModified) {
            this.lastModified = lastModified;
        }
    }

    /**
     * Getters are ignored; the package-private fields are still mapped through their JsonProperty
     * names.
     */
    @JsonAutoDetect(
            fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
            getterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class Response implements Serializable {

        /**
         * Zero by default; a negative value, from the server's errorcode or set by request, marks
         * failure.
         */
        @JsonProperty("errorcode")
        Integer result = 0;
        @JsonIgnore
        HttpStatus responseStatus;
        @JsonProperty("msg")
        String errorMessage;
        public Long lastModified;
        /**
         * Stays true unless the server answered 304.
         */
        public boolean isModifiedSince = true;

    }
    /**
     * Carries the status out of the error handler; as an IOException it reaches request wrapped by
     * RestTemplate.
     */
    private static class ResponseErrorException extends IOException {

		HttpStatus mStatus;

		public ResponseErrorException(HttpStatus status) {
			mStatus = status;
		}

		public HttpStatus getStatusCode() {
			return mStatus;
		}
    }

    /**
     * A new pooled client per call: at most 100 connections in total and 5 per route, ports 80 and
     * 443, and a 60000 ms (60 s) socket timeout.
     */
    private HttpClient createHttpClient() throws Exception{
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store, which only feeds the superclass
        // constructor; certificate checks come from the factory's own context.
        trustStore.load(null, null);

        CustomSSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sf, 443));

        HttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
                schemeRegistry);

        ConnManagerParams.setMaxTotalConnections(params, 100);

        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(5));


        HttpClient client = new DefaultHttpClient(cm, null);
        client.getParams().setIntParameter("http.socket.timeout", 60000);
        return client;
    }

    /**
     * request adds If-Modified-Since to the returned headers object.
     */
    protected abstract HttpHeaders getHttpHeaders();
    
    /**
     * Converts a success or 400 reply into a Response; its exceptions are swallowed for 400 and
     * propagate for other statuses.
     */
    abstract Response getResponse(ResponseEntity response);

    /**
     * Makes TLS sockets from a context built on the platform's default trust managers instead of
     * the store passed to the constructor.
     */
    public class CustomSSLSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public CustomSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // Use the platform's default trusted certificates
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            sslContext.init(null, tmf.getTrustManagers(), null);
        }
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
            // The configured verifier throws if the certificate does not match host, so the socket
            // is never returned in that case.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
