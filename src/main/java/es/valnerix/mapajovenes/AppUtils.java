package es.valnerix.mapajovenes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.text.SimpleDateFormat;

/**
 * Several utility methods & stuff we keep here, in a class of methods
 *
 */
public class AppUtils {


    /**
     * Dialog/toast, if any, we keep track of
     */
    private static AlertDialog mAlertDialog;
    /**
     * Kept so that repeated connection failures reuse one dialog instead of stacking new ones
     * while it is on screen.
     */
    private static AlertDialog mDialogNoConnection;
    /**
     * The last toast shown. It is cancelled before a new one appears, so rapid calls replace each
     * other instead of queueing.
     */
    private static Toast mToast;

    /**
     * Well-known/commonly used date formats
     */
    public static final SimpleDateFormat showDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * These formatters are shared statics. SimpleDateFormat keeps mutable state, so use them from
     * one thread at a time.
     */
    public static final SimpleDateFormat showDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Generic handler for some cases in which we require any pre defined method to be called
     * (used for actually showing dialogs & stuff at this stage)
     */
    public interface GenericHandler {

        /**
         * Will handle a single/generic result
         *
         * @param result
         */
        void onHandle(Object result);
    }

    /**
     * Generic checker for Internet connection before doing some heavy-duty requests & stuff. Should
     * be used on executable switches basically (as in, once before actually accomplishing things)
     *
     * @param context context used to obtain the connectivity service
     * @return true if connected to the internet false otherwise
     */
    public static boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network. A network that is
        // still connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Generic method to show an alert dialog. Provided for the sake of convenience
     *
     * @param context   - context to use for creating the views
     * @param idTitle   - id of the string to search for title in the resources above
     * @param idMessage - id of the message string, in the same place
     */
    public static void showAlertDialog(Context context, Integer idTitle, Integer idMessage) {

        showAlertDialog(context, idTitle, idMessage, null);
    }

    /**
     * Generic method to show an alert dialog. Provided for the sake of convenience
     *
     * @param context   - context to use for creating the views
     * @param idTitle   - id of the string to search for title in the resources above
     * @param idMessage - id of the message string, in the same place
     * @param onOkHandler  - handler triggered when the user taps on the OK button (passed to the AlertDialog
     *                  creator method)
     */
    public static void showAlertDialog(Context context, Integer idTitle, Integer idMessage, GenericHandler onOkHandler) {

        // A null id gives a null string, which showDialog treats as absent. With both ids null, no
        // dialog is shown.
        String title = idTitle != null ? context.getString(idTitle) : null;
        String message = idMessage != null ? context.getString(idMessage) : null;

        showAlertDialog(context,
                title,
                message,
                onOkHandler);
    }

    /**
     * Generic method to show an alert dialog. Provided for the sake of convenience
     *
     * @param context   - context to use for creating the views
     * @param title     - title for the dialog
     * @param message   - message for the dialog
     * @param onOkHandler  - generic handler triggered when the user taps on the OK button (passed to the AlertDialog
     *                  creator method)
     */
    public static void showAlertDialog(Context context, String title, String message, GenericHandler onOkHandler) {
        // Holds null when showDialog showed nothing.
        mAlertDialog = showDialog(context, title, message, onOkHandler, null, null, null);
    }

    /**
     * Generic method to show an alert dialog. Provided for the sake of convenience
     *
     * @param context   - context to use for creating the views
     * @param title     - title for the dialog (optional)
     * @param message   - message for the dialog (optional)
     * @param okHandler  - generic handler triggered when the user taps on the OK button (optional, passed to the AlertDialog
     *                  creator method)
     * @param cancelHandler  - generic handler triggered when the user taps on the CANCEL button (optional, if passed, passed to the AlertDialog
     *                  creator method)
     * @param okText - OK button custom text (optional)
     * @param cancelText - Cancel button custom text (optional)
     */
    public static AlertDialog showDialog(Context context, String title, String message, final GenericHandler okHandler, final GenericHandler cancelHandler,
                                String okText, String cancelText) {

        AlertDialog result = null;
        // Returns null and shows nothing when context is null or when both title and message are
        // null.
        if(context != null && (title != null || message != null)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            if (title != null) {
                dialogBuilder.setTitle(title);
            }
            if (message != null) {
                dialogBuilder.setMessage(message);
            }

            String valueStr;
            if(okText == null) {
                valueStr = context.getString(android.R.string.ok);
            } else {
                valueStr = okText;
            }

            // The OK button is always added, even with no handler, so the dialog always has a way
            // to close.
            dialogBuilder.setPositiveButton(valueStr, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    if (okHandler != null) {
                        okHandler.onHandle(null);
                    }
                }
            });

            // The cancel button exists only when a cancel handler is given. Without one,
            // cancelText is ignored.
            if (cancelHandler != null) {
                if(cancelText == null) {
                    valueStr = context.getString(android.R.string.cancel);
                } else {
                    valueStr = cancelText;
                }
                dialogBuilder.setNegativeButton(valueStr, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelHandler.onHandle(null);
                    }
                });
            }

            result = dialogBuilder.create();
            // Taps outside do not close the dialog. The back key can still cancel it, and then
            // neither handler runs.
            result.setCanceledOnTouchOutside(false);
            result.show();
        }
        return result;
    }

    /**
     * Shows the default {@link android.support.v7.app.AlertDialog.Builder AlertDialog builder} for the case in which
     * internet connection is found unavailable
     *
     * @param context the context to create the dialog on
     */
    public static void showNoConnectionDialog(final Context context) {
        showNoConnectionDialog(context, null);
    }

    public static void showNoConnectionDialog(final Context context, String msg) {
        // A new dialog is built only when none is visible.
        if (mDialogNoConnection == null || !mDialogNoConnection.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alert_dialog_no_connection_title);
            if (msg != null) {
                builder.setMessage(msg);
            } else {
                builder.setMessage(R.string.alert_dialog_no_connection_msg);
            }
            builder.setPositiveButton(R.string.alert_dialog_network_settings_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            // show() creates and displays the dialog in one step, so the outside-touch flag is
            // applied after it is visible.
            mDialogNoConnection = builder.show();
            mDialogNoConnection.setCanceledOnTouchOutside(false);
        }
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, null);
    }

    public static void showToast(Context context, String msg, Integer toastDuration) {
        // Pass Toast.LENGTH_LONG for the longer duration.
        int tLength = Toast.LENGTH_SHORT;
        if (toastDuration != null) {
            tLength = toastDuration;
        }
        // A null msg still cancels the current toast, so it can be used to clear one.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        if(msg != null) {
            mToast = Toast.makeText(context, msg, tLength);
            mToast.show();
        }
    }

    public static void applyColorFilter(Context context, Drawable image, int color) {
        if (image != null) {
            // mutate() stops the filter from tinting other drawables loaded from the same
            // resource, which share state.
            Drawable img = image.mutate();
            img.clearColorFilter();
            // color is a color resource id, not an ARGB value. MULTIPLY tints the image while
            // keeping its shading.
            img.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.MULTIPLY);
        }
    }

    public static void checkPermissions(final Activity activity, final String[] permissions, final int permissionRequestCode,
                                        String title, String message, final GenericHandler onNoPermissionNeeded, final GenericHandler onDenyPermission) {

        boolean checkPermissions = false;
        // Stops at the first permission not yet granted. An empty array leaves this false, and
        // onNoPermissionNeeded runs.
        for (String permission : permissions) {
            ContextCompat.checkSelfPermission(activity, permission);
            checkPermissions = (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED);
            if(checkPermissions)
                break;
        }
        if(checkPermissions) {
            // The explanation dialog appears if any permission asks for a rationale. Otherwise the
            // system request is made directly, as on a first request.
            boolean showReasonDialog = false;
            for (String permission : permissions)
            {
                showReasonDialog = ActivityCompat.shouldShowRequestPermissionRationale(activity,  permission);
                if(showReasonDialog)
                    break;
            }
            if(showReasonDialog) {
                String dialogTitle = title != null ? title : activity.getString(R.string.dialog_permission_needed_title);
                String dialogMessage = message != null ? message : activity.getString(R.string.dialog_permission_needed_message);
                // Only the default message lists the permissions, one per line, e.g.
                // "\n-android.permission.ACCESS_FINE_LOCATION". A custom message is used as given.
                if(message == null) {
                    for (String permission : permissions)
                    {
                        dialogMessage += "\n-" + permission;
                    }
                }
                // "Grant" starts the system request. If onDenyPermission is null, showDialog adds
                // no deny button.
                AppUtils.showDialog(activity, dialogTitle, dialogMessage, new GenericHandler() {
                    @Override
                    public void onHandle(Object result) {
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                    }
                }, onDenyPermission,
                        activity.getString(R.string.alert_dialog_button_grant_permission),
                        activity.getString(R.string.alert_dialog_deny_permission));
            } else {
                ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
            }
        } else {
            // When everything is already granted, the handler runs synchronously. Otherwise the
            // outcome arrives later in the activity's onRequestPermissionsResult.
            if(onNoPermissionNeeded != null)
                onNoPermissionNeeded.onHandle(null);
        }
    }

    public static String getCategoryValue(Context ctx, String value) {
        String res = value;
        // When ctx is null, value is returned untouched and never read. When ctx is given, value
        // must not be null. The comparison ignores case, and other values pass through unchanged.
        if(ctx != null && value.equalsIgnoreCase(Application.UNDERAGE_CATEGORY))
            res = ctx.getString(R.string.underage_category_value);
        return res;
    }
}
