package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.HttpURLConnection;

/**
 * Asynchronously executes WEB requests
 *
 */
public class RequesterThread extends Thread 
{	
	/** Connection object */
	protected HttpURLConnection _conn;
	
	/** Flag that indicates if the thread response must be ignored 
	 * or not */
	protected boolean _ignoreResponse = false;
	
	/** Flag that indicates if the thread operation was cancelled 
	 * or not */
	protected boolean _cancelled = false;
	
	/** WEB request string */
	protected String _request = null;
	
	/** EventsManager object that works as an container for the
	 * RequesterThread own Events management logic */
	protected EventsManager _events = new EventsManager();
	
	/** Response image */
	protected Bitmap _img = null;
	
	/** Volume of data downloaded from the server */
	protected Integer _contentSize = null;

	/** Flag that allows to mark this Thread execution as done */
	protected boolean _done = false;
	
	/** The mode that shows extra information during processing of the Thread */
	protected boolean _debugMode = false;
	
	   /**
     * Constructor of the RequesterThread class
     * @param request the http request to be executed by this thread
     */
    public RequesterThread(String request){
        // Debug mode defaults to off.
        super();
        _request = request;
    }
    
    
    /**
     * Constructor of the RequesterThread class
     * @param request the http request to be executed by this thread
     * @param debugMode the mode that shows extra debugging information while the thread is running
     */
    public RequesterThread(final String request, final boolean debugMode) {
    	super();
        _request = request;
        _debugMode = debugMode;
    }
    
    /**
     * Method that allows to ignore executed AsyncRequest results
     *
     */
    public void ignoreResponse(){
    	// Only sets a flag. Subclasses decide whether to honour it.
    	_ignoreResponse = true;
    }

    @Override
    public void run() {
        // A null request makes run() do nothing. This includes a thread already cleared by
        // clearThread().
        if(_request!=null) {
        	_done = false;
        	// The base implementation is empty, so subclasses supply the actual download.
        	_downloadImage(_request);
        }
    }
    
    protected void _downloadImage(String fileUrl)
    {
    	
    }
    
    /**
     * Returns the WEB request string of this thread
     * @return the WEB request string
     */
    public String getRequest(){
    	return _request;
    }
    
    /**
     * Returns the WEB server response as a Bitmap image
     * @return a Bitmap image containing the response sent back from the server
     */
    public Bitmap getImg() {
    	return _img;
	}
    
    /**
     * Gets the size of the WEB server response 
     * @return the size of the WEB server response
     */
    public Integer getContentSize() {
    	return _contentSize;
	}

    /**
     * Gets the EventsManager object associate with this thread
     * @return the EventsManager object associate with this thread in order to get register method
     */
	public EventsManager getEvents() {
		return _events;
	}
	
	/**
	 * Registers an ActionListener object with this RequesterThread
	 * @param listener the ActionListener that will be registerd
	 * @param event the type of event to be handled by the listener
	 */
	public void registerEvent(ActionListener listener, String event){
		getEvents().register(listener, event);
	}
	
    /**
     * Cancels the execution of this thread	 
     */
    public void cancelExecution() {
        // Only sets a flag. The running download is not interrupted here.
        _cancelled = true;
    }

    /**
     * Marks the thread as finished
     *
     */
    public void clearThread() {
        // After this, getEvents() returns null, so registerEvent() can no longer be used.
        _conn = null;
        _request = null;
        if(_events != null)
        	_events.destroy();
        _events = null;
        _img = null;
        _done = true;
        try
        {
            finalize();
        }
        catch (Throwable ex)
        {
        	// Errors from finalize() are logged, not rethrown.
        	Log.e("[RequesterThread]", "Error on clear Thread");
        	ex.printStackTrace();
        }
    }
    
    /**
     * Is the Thread task completed?
     * @return true if this Thread is completed
     */
    public boolean isDone() {
        return _done;
    }
    
    /**
     * Is the debug mode turned on? Allows to display extra debug information in the console
     * @return true if the debug mode is on
     */
    public boolean isDebugModeOn() {
        return _debugMode;
    }
    
}
