// Stand-in for Google Play services' com.google.android.gms.tasks.Task (only the members this
// project calls): an already finished task whose listeners are posted to the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {

	private final T mResult;
	private final Exception mException;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** A task finished with a result (exception null) or failed with an exception. */
	public Task(T result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
		if (mException == null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(mResult);
				}
			});
		}
		return this;
	}

	public Task<T> addOnFailureListener(final OnFailureListener listener) {
		if (mException != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(mException);
				}
			});
		}
		return this;
	}
}
