/*
 * Shows a time picker dialog that starts at the hour and minute given to newInstance and passes
 * the chosen time to the hosting activity. onAttach takes the activity as the listener, and the
 * dialog's callback forwards to it. The dialog theme and background depend on
 * isBrokenSamsungDevice and the API level.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat

import com.selrivio.trackingm.engine.R

class TimePickerFragment: BaseDialogFragment() {

    private var onTimeSetListener: TimePickerDialog.OnTimeSetListener? = null

    companion object {

        /**
         * Saves the start time under "hour" and "minute", the keys onCreateDialog reads back.
         */
        fun newInstance(hour: Int, minute: Int): TimePickerFragment {

            val bundle = Bundle()
            bundle.putInt("hour", hour)
            bundle.putInt("minute", minute)

            val fragment = TimePickerFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnTimeSetListener, or attaching fails with a
        // ClassCastException naming the activity.
        try {
            onTimeSetListener = activity as TimePickerDialog.OnTimeSetListener
        } catch(e: ClassCastException) {
            throw  ClassCastException("${activity.toString()} must implement TimePickerDialog.OnTimeSetListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Initial time of the picker comes from the arguments
        val hour: Int = arguments?.getInt("hour", 0) ?: 0
        val minute: Int = arguments?.getInt("minute", 0) ?: 0

        val dialog = TimePickerDialog(activity,
                if (isBrokenSamsungDevice()) {
                    android.R.style.Theme_Holo_Light_Dialog
                } else {
                    R.style.AppTheme_Dialog
                }, { timePicker, hourOfDay, minute ->
            try {
                // If the listener is null, the chosen time is dropped without error.
                onTimeSetListener!!.onTimeSet(timePicker, hourOfDay, minute)
            } catch(e: NullPointerException) {
                // Do nothing
            }
        }, hour, minute, DateFormat.is24HourFormat(activity))

        // The background is made transparent only below Lollipop or when isBrokenSamsungDevice
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !isBrokenSamsungDevice()) {
            // Do nothing
        } else {
            val dialogWindow = dialog.window
            dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return dialog
    }
}
