/*
 * Drives a card payment inside a WebView for a host activity. onCreate builds a self-submitting
 * HTML form from the activity's intent extras and string resources, loads it, and places the
 * WebView (and later any popup window) in a FrameLayout that becomes the content view. Page loads
 * are then watched in two ways: the WebViewClient ends the activity when navigation reaches the OK
 * or KO return URL, and after each page the page markup is passed to checkHTML, which sets the
 * purchaseDone and purchaseError flags and hides the loading overlay. On Back, onKeyDown reads
 * those flags to pick the result code: 1 for done, -2 for error, -1 for cancel. Subclasses supply
 * the host activity's progress display and default key handling.
 */
package com.sylerio.android.tpvv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sylerio.android.utils.Utils;

import java.net.URLEncoder;

/**
 * TPVV Sermepa implementation
 * 
 * The HTML of each loaded page is evaluated via the "jsInterface" JavaScript interface.
 * 
 * The shared values in Utils in a resources are:
 * config_tpvv_sermepa_url (string)
 * config_tpvv_sermepa_url_callback (string)
 * config_tpvv_sermepa_host (string)
 * config_tpvv_sermepa_realm (string)
 * config_tpvv_sermepa_user (string) 
 * config_tpvv_sermepa_password (string) 
 * config_tpvv_sermepa_debug (integer) (0 false -> default, 1 true)
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class TPVVSermepa {
	
	/**
	 * Host activity; it supplies the intent extras, resources and layout inflater, and receives
	 * the outcome through finishResult.
	 */
	Activity activity = null;
	CustomWebView mWebView = null;
	/**
	 * Window opened by the page through onCreateWindow; it is null until then, and onCloseWindow
	 * removes it from the layout and destroys it.
	 */
	WebView mPopupWebView;
	/**
	 * Root container holding mWebView, with any popup stacked above it.
	 */
	FrameLayout mContentView;
	
	// is purchase done, without error
	boolean purchaseDone = false;
	/**
	 * Both flags are set only from checkHTML and read in onKeyDown; if both are set, purchaseDone
	 * wins because it is checked first.
	 */
	boolean purchaseError = false;
	/**
	 * Enables the test-data autofill in onPageFinished; it is set only when the
	 * config_tpvv_sermepa_debug resource equals 1.
	 */
	boolean debug = false;
	
	// loading view in web view
	View loadingView = null;
	
	// handler to control view
	ViewHandler handler = null;
	
	// is purchase form page ready? All fields were loaded
	boolean purchaseFormReady = false;
	
    /**
     * Only stores the activity; the views and the WebView are built later in onCreate.
     */
    public TPVVSermepa(Activity activity) {
  	    this.activity = activity;
  	    purchaseDone = false;
	}
    
    /**
     * Set result to activity and finish
     * @param result
     */
    private void finishResult(int result) {
		// An empty Intent is returned, so the caller learns the outcome only from the result code
		// (1, -1 or -2 in this class).
		Intent intent = new Intent();
		activity.setResult(result, intent);
		activity.finish();
	}
    
    /**
     * Generate Post data
     * 
     * @return
     * @throws Exception 
     */
    private String getPost() throws Exception {
    	// Expects extras holding amount, order, signature_version and signature. Missing extras or
    	// a missing order cause an exception here, which onCreate catches and shows as a toast.
    	Bundle extras = activity.getIntent().getExtras();
    	String charset = extras.getString("charset");
    	
    	if (charset==null) {
    		charset = "UTF-8";
    	}
    	
    	// concatenate decimals
    	String price = Integer.toString((int) Math.round(extras.getDouble("amount")*100));
    	String order = extras.getString("order").trim();
    	// The url_callback extra, when present, overrides the config_tpvv_sermepa_url_callback
    	// resource; the value is sent as DS_MERCHANT_MERCHANTURL.
    	String urlCallback = (extras.containsKey("url_callback") ? extras.getString("url_callback") : Utils.getStringResourceByName(activity, "config_tpvv_sermepa_url_callback"));
    	String dsMerchantParameters = "";

    	// Builds the JSON by string concatenation. Values are inserted as given, except the order,
    	// which is URL-encoded with the chosen charset.
    	dsMerchantParameters+="{";
    	
    	if (extras.containsKey("merchant_code")) {
    		dsMerchantParameters+="\"DS_MERCHANT_MERCHANTCODE\":\"" + extras.getString("merchant_code")+"\"";
    	}
    	
    	// Every field after the merchant code starts with a comma, so the JSON is well formed only
    	// when the merchant_code extra is present.
    	if (extras.containsKey("merchant_terminal")) {
    		dsMerchantParameters+=",\"DS_MERCHANT_TERMINAL\":\"" + extras.getString("merchant_terminal")+"\"";
    	}
    	
    	if (extras.containsKey("currency")) {
    		dsMerchantParameters+=",\"DS_MERCHANT_CURRENCY\":\"" + extras.getString("currency")+"\"";
    	}
    	
    	// These URLKO and URLOK values are the markers that shouldOverrideUrlLoading and checkHTML
    	// look for, so changing them here means changing those checks as well.
    	dsMerchantParameters+=",\"DS_MERCHANT_URLKO\":\"https://example/URL_KO\"";
    	dsMerchantParameters+=",\"DS_MERCHANT_URLOK\":\"https://example/URL_OK\"";
    	dsMerchantParameters+=",\"DS_MERCHANT_AMOUNT\":\"" + price+"\"";
    	dsMerchantParameters+=",\"DS_MERCHANT_ORDER\":\"" + URLEncoder.encode(order, charset)+"\"";

    	if (extras.containsKey("merchant_transaction_type")) {
    		dsMerchantParameters+=",\"DS_MERCHANT_TRANSACTIONTYPE\":\"" + extras.getString("merchant_transaction_type")+"\"";
    	}
    	
    	dsMerchantParameters+=",\"DS_MERCHANT_MERCHANTURL\":\"" + urlCallback+"\"";
    	
    	dsMerchantParameters+="}";
    	
    	String post = "<html>";
    	post+="<head>";
    	
    	post+="</head>";
    	
    	// The form submits itself on load, so loading this page posts straight to the
    	// config_tpvv_sermepa_url address.
    	post+="<body onload='form1.submit()'>";
    	
    	post+="<form id='form1' action='"+Utils.getStringResourceByName(activity, "config_tpvv_sermepa_url")+"' method='POST'>";

    	// The signature version and signature are passed through from the extras unchanged;
    	// nothing here computes them, so they must already match the parameters built above.
    	post+="<input type='hidden' name='Ds_SignatureVersion' value='"+extras.getString("signature_version")+"'/>";
    	// Base64 with NO_WRAP keeps the value on one line inside the attribute; getBytes() uses
    	// the platform default charset.
    	post+="<input type='hidden' name='Ds_MerchantParameters' value='"+Base64.encodeToString(dsMerchantParameters.getBytes(), Base64.NO_WRAP)+"'>";
    	post+="<input type='hidden' name='Ds_Signature' value='"+extras.getString("signature")+"'/>";
    	
    	post+="</form>";
    	
    	post+="</body>";
    	
    	post+="</html>";
    	
    	return post;
    }
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	try {
    		// If the debug resource is missing or unreadable, the exception is swallowed and debug
    		// stays false.
    		int debug = Utils.getIntegerResourceByName(activity, "config_tpvv_sermepa_debug");
    		
    		if (debug==1) {
    			this.debug = true;
    		}
    	} catch(Exception e) {
    		
    	}
    	
    	// Window features must be requested before setContentView, which is why this runs before
    	// the views are built.
    	activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		
		mContentView = new FrameLayout(activity);
		mContentView.setLayoutParams(new FrameLayout.LayoutParams(
	        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		try {
			mWebView = new CustomWebView(activity);
		    mWebView.setLayoutParams(new FrameLayout.LayoutParams(
		            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		    // The custom clients route URL checks, authentication, SSL errors, progress and popups
		    // back into this class.
		    mWebView.setWebViewClient(new CustomWebViewClient());
		    mWebView.setWebChromeClient(new CustomWebChromeClient());
		    mWebView.getSettings().setJavaScriptEnabled(true);
		    // Exposes checkHTML to page JavaScript under the name jsInterface; onPageFinished
		    // calls it.
		    mWebView.addJavascriptInterface(new JavaScriptInterface(), "jsInterface");
		    // Required so that onCreateWindow is called when the page opens a new window.
		    mWebView.getSettings().setSupportMultipleWindows(true);
		    mWebView.getSettings().setSavePassword(false);
		    mWebView.getSettings().setSaveFormData(false);
		    mWebView.clearFormData();
		    
		    // post
		    mWebView.loadData(getPost(), "text/html", "utf-8");
		    
		    mContentView.addView(mWebView);
		    
		    // get loading view id
            int loadingLayoutResourceId = activity.getResources().getIdentifier("tpvv_web_loading_info", "layout", activity.getPackageName());
		    
            if (loadingLayoutResourceId>0) {
	            loadingView = activity.getLayoutInflater().inflate(loadingLayoutResourceId, mWebView, false);
	        	loadingView.setVisibility(View.VISIBLE);
	        	// Added inside the WebView so that it covers the page until checkHTML hides it.
	        	mWebView.addView(loadingView);
	      
            	// Created on the UI thread in onCreate, so checkHTML, which runs on the JavaScript
            	// bridge thread, can hide the view through it.
            	handler = new ViewHandler(loadingView);
            }
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), "Browser: "+e.getMessage());
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
        // Runs even after a failure, so the screen shows whatever was added to mContentView.
        activity.setContentView(mContentView);
    }
    
    /**
     * Back is always consumed here; other keys go to the activity's default handling through
     * superOnKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean res = true;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (!this.purchaseDone) {
    			if (!this.purchaseError) {
    				// While a popup is open and no outcome is known, Back asks the popup to close
    				// itself through window.close(), so onCloseWindow can remove it, instead of
    				// leaving the payment.
    				if (mPopupWebView!=null && mPopupWebView.getParent()!=null) {
    					mPopupWebView.loadUrl("javascript:(function() { window.close(); })()");
    				} else {
    					// cancelled
    					finishResult(-1);
    				}
    			} else {
    				// return error
    				finishResult(-2);
    			}
    		} else {
    			finishResult(1);
    		}
		} else {
			res = superOnKeyDown(keyCode, event);
		}
    	
    	return res;
    }
    
    /**
     * Set progress
     * @param progress
     */
    protected abstract void setProgress(int progress);
    
    /**
	 * Set progress bar visibility
	 * @param visible
	 */
    protected abstract void setProgressBarVisibility(boolean visible);
    
    /**
     * Set progress bar indeterminate visibility
     * @param visible
     */
    protected abstract void setProgressBarIndeterminateVisibility(boolean visible);
    
    /**
     * Lets the host activity run its inherited onKeyDown for keys this class does not handle.
     */
    protected abstract boolean superOnKeyDown(int keyCode, KeyEvent event);
    
    /**
     * Handler to hide the loading view
     *
     */
	private static class ViewHandler extends Handler { 
		View view = null;
		
		public ViewHandler(View view) {
			super();
			this.view = view;
		}
		
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	// Only HIDE_VIEW is acted on. The view is made INVISIBLE rather than removed, so it
	    	// stays inside the WebView.
	    	if (msg.what == ViewMessageWhat.HIDE_VIEW.ordinal()) {
	    		view.setVisibility(View.INVISIBLE);
	        }
	    }
	}
	
	/**
	 * Enum with values used in handlers
	 */
	private enum ViewMessageWhat {
		/**
		 * The ordinal is used as Message.what, so reordering the constants would change the codes.
		 */
		HIDE_VIEW
	}
	
	/**
	 * Custom web view class
	 *
	 */
    private class CustomWebView extends WebView {

		public CustomWebView(Context context) {
			super(context);
		}
	
    }
    
    private class CustomWebChromeClient extends WebChromeClient {
    	@Override
        public void onProgressChanged(WebView view, int progress) {
    		// Scales WebView's 0–100 progress by 100 to give 0–10000, the range that
    		// Activity.setProgress uses.
    		int progressWindow = (progress*100);
        	
    		TPVVSermepa.this.setProgress(progressWindow);

    		// Both progress indicators are hidden once the page reaches 100.
    		if (progress==100) {
        		TPVVSermepa.this.setProgressBarIndeterminateVisibility(false);
        		TPVVSermepa.this.setProgressBarVisibility(false);
        	}
        }
    	
    	@Override
    	public void onCloseWindow(WebView window) {
    	    // Only the popup is removed; a close request from the main WebView is ignored.
    	    if (window == mPopupWebView) {
    	         mContentView.removeView(mPopupWebView);
    	         mPopupWebView.destroy();
    	    }
    	}

    	@Override
    	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each new window replaces the mPopupWebView reference. The popup shares this chrome
            // client, so its close requests and nested windows come back here, but it uses a plain
            // WebViewClient, so return URLs and authentication are not checked inside it.
            mPopupWebView = new WebView(activity);
            mPopupWebView.getSettings().setJavaScriptEnabled(true);
            mPopupWebView.setWebChromeClient(this);
            mPopupWebView.setWebViewClient(new WebViewClient());
            mPopupWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            mContentView.addView(mPopupWebView);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(mPopupWebView);
            // Handing the new WebView back through the transport and sending the message lets the
            // page's window.open target it; returning true confirms that the window was created.
            resultMsg.sendToTarget();
            return true;
        }
    }
	
	/**
	 * Custom web view client
	 * 
	 */
    private class CustomWebViewClient extends WebViewClient {
    	@Override
    	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    		// Credentials are sent only when the host, with any port stripped (for example a
    		// trailing ":443" is dropped), and the realm both equal the configured
    		// config_tpvv_sermepa_host and realm; every other request is cancelled.
    		if (host!=null && realm!=null) {
        		String sermepaHost = Utils.getStringResourceByName(activity, "config_tpvv_sermepa_host");
        		String sermepaRealm = Utils.getStringResourceByName(activity, "config_tpvv_sermepa_realm");
        		
        		String hostNoPort = host.split(":")[0];
        		
        		// check host and realm before to return auth data
        		if (hostNoPort.equals(sermepaHost) && realm.equals(sermepaRealm)) {
        			// get data in values
        			handler.proceed(Utils.getStringResourceByName(activity, "config_tpvv_sermepa_user"), Utils.getStringResourceByName(activity, "config_tpvv_sermepa_password"));
        		} else {
        			handler.cancel();
        		}
        	} else {
        		handler.cancel();
        	}
    	}
    	
    	@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The default handling cancels the load, and the activity then ends with -2, the error
			// code.
			super.onReceivedSslError(view, handler, error);
			
			finishResult(-2);
		}
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returns true for the two return URLs so that WebView does not load them, ending the
        	// activity with 1 on the OK URL and -2 on the KO URL; any other URL loads normally.
        	boolean res = true;
        	
        	if (url.startsWith("https://example/URL_KO")) {
        		finishResult(-2);
        	} else if (url.startsWith("https://example/URL_OK")) {
        		finishResult(1);
        	} else {
        		res = false;
        	}
        	
        	return res;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Before Honeycomb the return URLs are also checked here at page start; the boolean
        	// result is discarded, and only the finishResult side effect matters.
        	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
        		shouldOverrideUrlLoading(view, url);
        	}
        }
        
        @Override
    	public void onPageFinished(WebView view, String url) {
    		// check HTML content to see if purchase is done or has errors
            if (mWebView!=null) {
            	// After every page load, including redirect steps, the document markup is wrapped
            	// in a head tag and sent to checkHTML.
            	mWebView.loadUrl("javascript:window.jsInterface.checkHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
            
            // Debug only: fills the card number, expiry and CVV fields with the fixed values
            // below, but only where those fields exist on the page.
            if (TPVVSermepa.this.debug) {
                // fill in the card form with test data
                view.loadUrl("javascript:(function() { " +
                                "if (document.getElementsByName('Sis_Tarjeta_CVV2')) {" +
                                "if (document.getElementsByName('Sis_Numero_Tarjeta') && document.getElementsByName('Sis_Numero_Tarjeta').length){" +
                                "document.getElementsByName('Sis_Numero_Tarjeta')[0].value='4548812049400004';" +
                                "}" +
                                "if (document.getElementsByName('Sis_Caducidad_Tarjeta_Mes') && document.getElementsByName('Sis_Caducidad_Tarjeta_Mes').length) {" +
                                "document.getElementsByName('Sis_Caducidad_Tarjeta_Mes')[0].value='12';" +
                                "}" +
                                "if (document.getElementById('selectPagosNewMesCaducidad')) {" +
                                "document.getElementById('selectPagosNewMesCaducidad').value='12';" +
                                "}" +
                                "if (document.getElementsByName('Sis_Caducidad_Tarjeta_Anno') && document.getElementsByName('Sis_Caducidad_Tarjeta_Anno').length) {" +
                                "document.getElementsByName('Sis_Caducidad_Tarjeta_Anno')[0].value='20'; " +
                                "}" +
                                "if (document.getElementById('selectPagosNewAnioCaducidad')) {" +
                                "document.getElementById('selectPagosNewAnioCaducidad').value='20';" +
                                "}" +
                                
                                "if (document.getElementsByName('Sis_Tarjeta_CVV2') && document.getElementsByName('Sis_Tarjeta_CVV2').length) {" +
                                "document.getElementsByName('Sis_Tarjeta_CVV2')[0].value='123';" +
                                "}" +
                                
                                "}" +
                        "})()");
            }
    	}
	}
    
    /**
     * Javascript interface to check HTML received
     * 
     */
    class JavaScriptInterface {
    	/**
    	 * Runs on the WebView's JavaScript thread rather than the UI thread, so hiding the view
    	 * goes through handler instead of changing loadingView directly.
    	 */
    	@JavascriptInterface
        public void checkHTML(String html) {
        	// An OK marker without a KO marker means success and the reverse means failure; a page
        	// with both markers or neither sets neither flag.
        	if (html.contains("https://example/URL_OK") && !html.contains("https://example/URL_KO")) {
        		TPVVSermepa.this.purchaseDone = true;
        	} else if (!html.contains("https://example/URL_OK") && html.contains("https://example/URL_KO")) {
        		TPVVSermepa.this.purchaseError = true;
        		// send message to hide view
        		if (TPVVSermepa.this.loadingView!=null && TPVVSermepa.this.loadingView.getVisibility()==View.VISIBLE) {
        			// handler is non-null here because onCreate creates it together with
        			// loadingView.
        			TPVVSermepa.this.handler.sendEmptyMessage(ViewMessageWhat.HIDE_VIEW.ordinal());
        		}
        	} else if (!html.contains("Ds_MerchantParameters")) {
        		// check if purchase form is ready
        		if (TPVVSermepa.this.loadingView!=null && TPVVSermepa.this.loadingView.getVisibility()==View.VISIBLE) {
            		// The page shows no outcome and is no longer the initial form, which contains
            		// Ds_MerchantParameters, so it is treated as the payment page itself and the
            		// overlay is hidden.
            		if (handler!=null) {
            			TPVVSermepa.this.handler.sendEmptyMessage(ViewMessageWhat.HIDE_VIEW.ordinal());
            		}
            	}
        	} 
        }
    }
}
