/*
 * Dialog button listener that simply cancels the dialog it belongs to.
 */
package es.valnerix.mapajovenes;

import android.content.DialogInterface;

final class CancelOnClickListener
        implements DialogInterface.OnClickListener {

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
