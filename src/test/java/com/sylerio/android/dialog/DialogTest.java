/*
 * Tests LoadingDialogHandler and the AlertDialog wrapper in a Robolectric activity. The handler
 * shares one ProgressDialog across show calls, and each call returns a new numeric id. The dialog
 * shows the message of the latest id still open and closes once none remain. Cancelling the dialog
 * fires every request's cancel listener. Dialog work is posted to the main looper, so the tests
 * idle it before checking.
 */
package com.sylerio.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogTest {

	private Activity activity;
	/**
	 * Records the names of the listeners that fire, in firing order; the tests compare it as a
	 * string.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private DialogInterface.OnCancelListener listener(final String name) {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				events.add(name);
			}
		};
	}

	/**
	 * The cast fails the test if the handler built anything other than a ProgressDialog.
	 */
	private static String message(Dialog dialog) {
		return shadowOf((android.app.ProgressDialog) dialog).getMessage().toString();
	}

	@Test
	public void loadingDialogStaysUpUntilEveryIdIsDismissed() {
		LoadingDialogHandler handler = new LoadingDialogHandler(activity);
		// A fresh handler numbers its requests from 1.
		assertEquals(1, handler.show(android.R.string.ok, null));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof android.app.ProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(android.R.string.ok), message(dialog));

		assertEquals(2, handler.show(android.R.string.cancel, null));
		shadowOf(Looper.getMainLooper()).idle();
		// A second request reuses the same dialog and only replaces its message.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(android.R.string.cancel), message(dialog));

		// An id that was never issued is ignored. Dismissing id 2 brings back the message of id 1,
		// which is still open.
		handler.dismiss(99);
		handler.dismiss(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(android.R.string.ok), message(dialog));

		handler.dismiss(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loadingDialogShownFromAWorkerThreadIsBuiltOnTheUiThread() throws Exception {
		final LoadingDialogHandler handler = new LoadingDialogHandler(activity);
		final Throwable[] failure = new Throwable[1];
		// Throwables are kept in failure[0] because an error thrown on another thread would not
		// fail the test.
		Thread worker = new Thread(() -> {
			try {
				handler.show(android.R.string.ok, null);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		worker.start();
		worker.join();
		assertEquals(null, failure[0]);
		// The dialog exists only after the main looper runs the work the worker posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancellingEndsEveryRequestAndIdsAreNotReused() {
		LoadingDialogHandler handler = new LoadingDialogHandler(activity);
		handler.show(android.R.string.ok, listener("first"));
		handler.show(android.R.string.cancel, listener("second"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// One cancel of the shared dialog ends both requests and fires their listeners in the
		// order they were shown.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[first, second]", events.toString());
		assertFalse(dialog.isShowing());

		// Numbering goes on at 3 after the cancel, and the same dialog object is shown again.
		assertEquals(3, handler.show(android.R.string.ok, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		// A negative resource id is refused with -1.
		assertEquals(-1, handler.show(-5, null));
	}

	@Test
	public void alertDialogShowsWhatWasSetAndRunsItsButton() {
		AlertDialog alert = new AlertDialog();
		alert.init(activity);
		alert.setTitle("Sin conexión");
		alert.setMessage("Inténtalo más tarde");
		alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				events.add("ok");
			}
		});
		alert.setOnCancelListener(listener("cancel"));
		alert.show();

		android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		assertEquals("Sin conexión", shadowOf(shown).getTitle().toString());
		assertEquals("Inténtalo más tarde", shadowOf(shown).getMessage().toString());
		// Clicking the positive button runs its listener and closes the dialog.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ok]", events.toString());
		assertFalse(shown.isShowing());
	}
}
