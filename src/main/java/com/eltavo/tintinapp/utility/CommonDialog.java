/*
 * Shows AlertDialogs with fixed Chinese texts. Each call creates its own builder, so the methods
 * keep no state between calls and must run on the main thread because they show UI.
 */
package com.eltavo.tintinapp.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialogs used from several screens; the context must be an Activity.
 */
public class CommonDialog {

    private static final String TAG = CommonDialog.class.getSimpleName();

    /**
     * Asks the user to turn on location and opens the location settings.
     */
    public void showLocationSettingsAlert(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("定位服務未開啟");
        builder.setMessage("請開啟定位服務, 以便找尋最近的分店");
        builder.setPositiveButton("設定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The settings screen is started from the given context, so it opens on top of the
                // caller's screen; nothing reports back whether location was then turned on.
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() also fires a cancel listener if one is set; none is set here, so it
                // only closes the dialog.
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows the message exactly as passed, with one button that only closes the dialog and gives
     * no callback to the caller.
     */
    public void showErrorDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("發生錯誤");
        builder.setMessage(message);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
