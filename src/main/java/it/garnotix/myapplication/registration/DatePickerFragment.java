/*
 * A dialog fragment whose host activity, if it implements the observer interface, has its date
 * field locked when the dialog is built and unlocked when the user cancels or confirms. The picker
 * opens on the device's current date. A confirmed date leaves as a broadcast carrying three int
 * extras, and the receiver reads them there.
 */
package it.garnotix.myapplication.registration;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Picks the birth date and broadcasts it with action "dateSelected"; while it is open the
 * observer's date field takes no typing.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * The host activity implements this. A host that does not implement it gets no calls and keeps
     * its field editable throughout.
     */
    public interface DatePickerFragmentObserver {
        void enableDateInput();
        void disableDateInput();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() instanceof DatePickerFragmentObserver)
            ((DatePickerFragmentObserver) getActivity()).disableDateInput();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no offset is applied to
        // the initial month.
        Calendar calendar = Calendar.getInstance();
        return new DatePickerDialog(requireContext(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Fires when the user dismisses the picker without a date. The field is unlocked here, because
     * no onDateSet call will follow.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof DatePickerFragmentObserver)
            ((DatePickerFragmentObserver) getActivity()).enableDateInput();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Taken first because requireContext throws if the fragment is no longer attached to a
        // context.
        Context context = requireContext();
        // The field must accept text again before the receiver writes the date into it.
        if (getActivity() instanceof DatePickerFragmentObserver)
            ((DatePickerFragmentObserver) getActivity()).enableDateInput();
        Intent intent = new Intent("dateSelected");
        intent.putExtra("BIRTHDATE_YEAR", year);
        // The month is zero-based as the picker reports it. Picking March sends 2, so a receiver
        // must add one to display it.
        intent.putExtra("BIRTHDATE_MONTH", month);
        intent.putExtra("BIRTHDATE_DAY", day);
        context.sendBroadcast(intent);
    }
}
