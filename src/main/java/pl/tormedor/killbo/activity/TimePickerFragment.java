/*
 * Shows a time picker dialog preset to the current hour and minute in the device's 12- or 24-hour
 * format, and passes the chosen time, a TextView and an integer tag to a listener.
 * setTargetListener must be called before the user confirms; with no listener registered the
 * selection is dropped.
 */
package pl.tormedor.killbo.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface TimePickerFragmentListener {
        void timePickerDialogTimeSelected(int hour, int minute, TextView txAgeRestriction, int clientData);
    }

    private TimePickerFragmentListener listener_;
    private TextView tx_;
    private int clientData;

    /**
     * Stores the TextView and clientData only to hand them back unchanged in the callback.
     */
    public void setTargetListener(TimePickerFragmentListener listener, TextView txAgeRestriction, int clientData) {
        this.tx_ = txAgeRestriction;
        this.listener_ = listener;
        this.clientData = clientData;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Without a registered listener the chosen time is ignored.
        if (listener_ != null) {
            listener_.timePickerDialogTimeSelected(hourOfDay, minute, tx_, clientData);
        }
    }
}
