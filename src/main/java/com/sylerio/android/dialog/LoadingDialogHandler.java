/*
 * Counts overlapping loading requests and shows them through one shared progress dialog. Each show
 * records an entry in three index-aligned lists (ids, cancel listeners, message resource ids) and
 * returns an id. dismiss removes that entry, hides the dialog when none remain, or shows the
 * previous message when the newest entry leaves. Cancelling the dialog calls every registered
 * listener and clears all entries. With a direct Activity, dialog calls are posted to its UI
 * thread; with a proxy they run on the caller's thread.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;

public class LoadingDialogHandler {
	public interface ActivityProxy {
		public Activity getActivity();
	}
	
	/**
	 * Each constructor sets only one of these two; getActivity prefers the direct Activity.
	 */
	ActivityProxy mActivityProxy;
	Activity mActivity;
	AbstractProgressDialog mProgressDialog;
	/**
	 * Instantiated by reflection in createDialogInstance, so any replacement class needs a public
	 * constructor with no arguments.
	 */
	Class<? extends AbstractProgressDialog> mProgressDialogClass = ProgressDialog.class;
	
	ArrayList<DialogInterface.OnCancelListener> mOnCancelListeners;
	/**
	 * Index i of each list describes the same request; show appends to all three and dismiss
	 * removes from all three together.
	 */
	ArrayList<Integer> mLoadingMessageResIds;
	ArrayList<Integer> mIds;
	/**
	 * mAmount is the number of open requests and equals the list sizes; mIdCount only grows, so
	 * ids stay distinct even after a cancel clears the lists.
	 */
	int mAmount = 0;
	int mIdCount = 0;

	public LoadingDialogHandler(Activity activity) {
		mActivity = activity;
		init();
	}
	
	public LoadingDialogHandler(ActivityProxy proxy) {
		mActivityProxy = proxy;
		init();
	}
	
	private AbstractProgressDialog createDialogInstance() {
        AbstractProgressDialog mProgressDialog;
		try {
            // Calls the public constructor with no arguments, and returns null if that fails.
            mProgressDialog = (AbstractProgressDialog)mProgressDialogClass.getConstructor().newInstance();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            mProgressDialog = null;
        }
		return mProgressDialog;
	}
	
	private void init() {
		mIds = new ArrayList<Integer>();
		mOnCancelListeners = new ArrayList<DialogInterface.OnCancelListener>();
		mLoadingMessageResIds = new ArrayList<Integer>();
	}
	
	/**
	 * Registered on the dialog once, when the dialog is first created.
	 */
	DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mOnCancelListeners != null) {
				for (int i=0;i<mOnCancelListeners.size();i++) {
					DialogInterface.OnCancelListener onCancelListener = mOnCancelListeners.get(i);
					if (onCancelListener != null) onCancelListener.onCancel(dialog);
				}
			}
			// After a cancel, the next show displays the dialog again, and dismiss calls for older
			// ids find nothing.
			mAmount = 0;
			mIds.clear();
			mOnCancelListeners.clear();
			mLoadingMessageResIds.clear();
		}
	};
	
	public int show(int loadingMessageResId, final DialogInterface.OnCancelListener onCancelListener) {
		int result = -1;
		// A negative resource id or a missing Activity records nothing and returns -1.
		if ((loadingMessageResId >= 0) && (getActivity() != null)) {
			if (mProgressDialog == null) {
				mProgressDialog = createDialogInstance();
				// A dialog needs a looper, so with a direct activity it is built on its UI thread too.
				Runnable init = new Runnable() {
					
					@Override
					public void run() {
						mProgressDialog.init(getActivity());
						mProgressDialog.setOnCancelListener(mOnCancelListener);
					}
				};
				if (mActivity != null) {
					mActivity.runOnUiThread(init);
				} else {
					// With a proxy, init runs right away on the calling thread.
					init.run();
				}
			}

			// Only load the message if it differs from the one currently shown
			String loadingMessage = null;
			// With messages [A] on the stack, a new request for A skips the string lookup, while a
			// request for B loads B's text.
			if (mLoadingMessageResIds.size() == 0 || mLoadingMessageResIds.get(mLoadingMessageResIds.size()-1) != loadingMessageResId) {
				loadingMessage = getActivity().getString(loadingMessageResId);
			}
			// Only the first open request shows the dialog; later requests only change its
			// message.
			if (mProgressDialog.isDisplayableNow() && mAmount == 0) {
				
				if (mActivity != null) {
					final String lm = loadingMessage;
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (lm != null) mProgressDialog.setMessage(lm);
							mProgressDialog.show();
						}
					});
				} else {
					try {
						if (loadingMessage != null) mProgressDialog.setMessage(loadingMessage);
						mProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (loadingMessage != null) {
				if (mActivity != null) {
					final String lm = loadingMessage;
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (lm != null) mProgressDialog.setMessage(lm);
						}
					});
				} else {
					try {
						mProgressDialog.setMessage(loadingMessage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			mAmount++;
			mIdCount++;
			mIds.add(mIdCount);
			mOnCancelListeners.add(onCancelListener);
			mLoadingMessageResIds.add(loadingMessageResId);
			
			// Ids start at 1 and increase with each accepted request.
			result = mIdCount;
		}
		
		return result;
	}
	
	public void dismiss(Integer id) {
		if (mAmount > 0) {
			int index = 0;
			// A null id selects index 0, the oldest request; an unknown id gives -1 and leaves
			// everything unchanged.
			if (id != null) index = mIds.indexOf(id);
			if (index >= 0) {
				mAmount--;
				// Worked out before removal, while index can still be compared with the old last
				// position.
				boolean lastRemoved = (index == mIds.size()-1);
				mIds.remove(index);
				mOnCancelListeners.remove(index);
				mLoadingMessageResIds.remove(index);
				
				// On the proxy path the dialog is touched only while it is showing.
				if (mProgressDialog != null && (mActivity != null || mProgressDialog.isShowing())) {
					if (mAmount == 0) {
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
								}
							});
						} else {
							mProgressDialog.dismiss();
						}
					} else if (lastRemoved) {
						// After removal, index-1 is the new last entry. With messages [A, B, C],
						// dismissing id 3 leaves [A, B] and shows B. index is at least 1 here,
						// because removing the only entry drops mAmount to 0.
						final String lm = getActivity().getString(mLoadingMessageResIds.get(index-1));
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mProgressDialog.setMessage(lm);
								}
							});
						} else {
							mProgressDialog.setMessage(lm);
						}
					}
				}
			}
		}
	}
	
	public Activity getActivity() {
		return (mActivity != null ? mActivity : (mActivityProxy != null ? mActivityProxy.getActivity() : null));
	}
}
