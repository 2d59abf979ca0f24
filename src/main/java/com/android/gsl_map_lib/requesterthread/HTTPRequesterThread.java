/*
 * Downloads a tile image over HTTP for the base requester thread. _downloadImage opens a
 * connection and passes its stream to loadImageFromByteArray, which reads every byte through
 * readImageBytesFromInputStream and decodes them into a Bitmap. On success the bitmap is stored in
 * _img and a "loadingsuccess" event carrying this thread is triggered; the failure paths shown
 * trigger "loadingerror" with the URL instead. The _ignoreResponse and _cancelled flags are
 * checked at several steps so a request can be dropped partway, and clearThread ends every call to
 * _downloadImage.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPRequesterThread extends RequesterThread {

	public HTTPRequesterThread(String renderedBy) {
		super(renderedBy);
	}

	public HTTPRequesterThread(String renderedBy, boolean debugMode) {
		super(renderedBy, debugMode);
	}

	@Override
	protected void _downloadImage(String fileUrl) {
		URL myFileUrl = null;
		if(_ignoreResponse==false){
			// The previous bitmap is recycled to free its pixels; _img still refers to it until a
			// later successful decode replaces it.
			if (_img != null) {
				_img.recycle();
			}
			if(isDebugModeOn()) Log.i("WMSTile", "downloadImage: " + fileUrl);
			try {
				myFileUrl = new URL(fileUrl);
				
				try {
					_conn = (HttpURLConnection) myFileUrl.openConnection();

					_conn.setDoInput(true);
					_conn.connect();
					InputStream is = _conn.getInputStream();
					// _conn is kept in the field because loadImageFromByteArray later reads the
					// content length from it.
					loadImageFromByteArray(is,fileUrl);
				} catch (IOException e) {
						// Errors are reported only when the request was not cancelled, so a
						// cancelled request ends without any event.
						if(!_cancelled) {_events.trigger(new Event("loadingerror",fileUrl));
						Log.e("WMSTile", "downloadImage: " + fileUrl + "\nFAILURE ---> connection error");}
				}
			} catch (MalformedURLException e) {
				if(!_cancelled) {_events.trigger(new Event("loadingerror",fileUrl));
				Log.e("WMSTile", "downloadImage: " + fileUrl + "\nFAILURE ---> Malformed URL");}
			}
		}
		// Runs on every path: ignored response, success, and both caught errors.
		clearThread();
	}
	
	/**
	 * Reads the stream to its end into memory, up to 8192 bytes per read. On an IOException it
	 * closes the stream and returns an empty array, which loadImageFromByteArray treats as a
	 * failure.
	 */
	protected byte[] readImageBytesFromInputStream(InputStream is)
	{
	    ByteArrayOutputStream byteS = null;

	    try {
	        BufferedInputStream in = new BufferedInputStream(is,8192);
	        byteS = new ByteArrayOutputStream();
	        byte[] buffer = new byte[8192]; // read 8k bytes each time
	        int len;
	        while((len = in.read(buffer)) != -1) {
	            byteS.write(buffer,0,len); // write data to bos
	        }
	        byteS.close(); // close before get bytesS
	        in.close();
	    } catch (MalformedURLException e) {
	            e.printStackTrace();
	    } catch (IOException e) {
	            e.printStackTrace();
	            try { is.close(); } catch (IOException e2) { }
	            return new byte[0];
	    }      
	    return byteS.toByteArray();
	}
	
	/**
	 * _ignoreResponse is checked after the read and again after decoding, so a flag set meanwhile
	 * stops the bitmap from being stored and stops success from being reported.
	 */
	protected void loadImageFromByteArray(InputStream is, String fileUrl){
		if(!_cancelled) {
			byte[] data;
			Bitmap img=null;
			try {
				data = readImageBytesFromInputStream(is);
				if(_ignoreResponse==false){
					if(data.length > 0){
						img = BitmapFactory.decodeByteArray(data, 0, data.length);
						
						if (img != null) {
							// HttpURLConnection returns -1 here when the response gives no length.
							_contentSize = _conn.getContentLength();
							if(_ignoreResponse==false){
								_img = img;
								_events.trigger(new Event("loadingsuccess", this));
							}
							if(isDebugModeOn()) Log.i("WMSTile", "downloadImage: SUCCESS");
						} else {
							_events.trigger(new Event("loadingerror",fileUrl));
							Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");
						}
					}
					else{
						Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");
						_events.trigger(new Event("loadingerror",fileUrl));
					}
				}
			} catch (Exception e) {
				_events.trigger(new Event("loadingerror",fileUrl));
				Log.e("WMSTile", "downloadImage: " + fileUrl + "\nFAILURE ---> could not decode image");
				// Only a bitmap produced by this call is recycled; _img is left as it was.
				if(img!=null) img.recycle();
			}
		}
	}
}
