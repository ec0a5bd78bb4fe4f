/*
 * Dialog fragment for picking a date into a text field. The caller sets the target view and an
 * optional range before showing it. onCreateDialog opens the picker at the field's current date,
 * and onDateSet writes the picked date back into the same field.
 */
package pickers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker that starts at the dd/MM/yyyy date in its target view (today when that does not
 * parse), is limited to the given range, and writes the chosen date back as dd/MM/yyyy.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private TextView targetView;
    private Calendar minDate;
    private Calendar maxDate;

    public void setTargetView(TextView view) {
        targetView = view;
    }

    public void setDateRange(Calendar min, Calendar max) {
        minDate = min;
        maxDate = max;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        if (targetView != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                // Strict parsing: a day 31 in a 30-day month fails instead of rolling over. Any
                // failure, empty text included, falls back to today.
                sdf.setLenient(false);
                c.setTime(sdf.parse(targetView.getText().toString()));
            } catch (Exception e) {
                c = Calendar.getInstance();
            }
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        DatePicker picker = dialog.getDatePicker();
        // A null bound leaves that side of the range open.
        if (minDate != null)
            picker.setMinDate(minDate.getTimeInMillis());
        if (maxDate != null)
            picker.setMaxDate(maxDate.getTimeInMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (targetView != null)
            targetView.setText(String.format(Locale.US, "%02d/%02d/%04d", dayOfMonth, month + 1, year));
    }
}
