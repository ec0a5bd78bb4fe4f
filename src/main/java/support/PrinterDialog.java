/*
 * Dialog fragment that shows a list of printers. The caller builds it with a listener, sets title
 * and items, then shows it. onCreateDialog turns each item into a two-line label, and a tap
 * reports the item at that index together with this dialog.
 */
package support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Dialog listing printers (name and address); a tap hands the chosen item to the listener. */
public class PrinterDialog extends DialogFragment {

    public interface PrinterSelectListener {
        void onPrinterSelected(PrinterItem item, PrinterDialog dialog);
    }

    public String title;
    private PrinterSelectListener listener;
    private List<PrinterItem> items = new ArrayList<PrinterItem>();

    /** For the framework, which recreates fragments with it; such a copy has no items. */
    public PrinterDialog() {
    }

    public PrinterDialog(PrinterSelectListener listener) {
        this.listener = listener;
    }

    /** The rows to show; the context is not kept (the dialog uses its activity). */
    public void setItems(List<PrinterItem> items, Context context) {
        // Copied, so later changes to the caller's list do not affect the rows shown.
        this.items = new ArrayList<PrinterItem>(items);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = items.get(i).name + "\n" + items.get(i).address;
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A recreated copy has no listener, so its taps do nothing; the list
                        // dialog closes itself after a tap either way.
                        if (listener != null)
                            listener.onPrinterSelected(items.get(which), PrinterDialog.this);
                    }
                })
                .create();
    }
}
