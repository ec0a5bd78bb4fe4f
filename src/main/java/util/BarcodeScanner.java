/*
 * Launches an external scanning app for a result; the caller's onActivityResult receives it under
 * the request code.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Starts the barcode scanner app; its answer comes back to the activity in the SCAN_RESULT extra. */
public class BarcodeScanner {

    private final Activity activity;

    public BarcodeScanner(Activity activity) {
        this.activity = activity;
    }

    public void startScan(View view, int requestCode) {
        // If no installed app handles this action, Android throws ActivityNotFoundException.
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), requestCode);
    }
}
