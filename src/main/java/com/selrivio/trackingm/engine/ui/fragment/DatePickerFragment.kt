/*
 * Shows a date picker dialog that opens at the year, month and day given to newInstance, and
 * reports the chosen date to the hosting activity. The values travel in the arguments bundle, so
 * they survive recreation of the fragment. onAttach requires the activity to implement
 * DatePickerDialog.OnDateSetListener.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle

import com.selrivio.trackingm.engine.R

class DatePickerFragment : BaseDialogFragment() {

    private var onDateSetListener: DatePickerDialog.OnDateSetListener? = null

    companion object {
        fun newInstance(year: Int, month: Int, day: Int): DatePickerFragment {
            val newFragment = DatePickerFragment()
            val bundle = Bundle()
            bundle.putInt("year", year)
            bundle.putInt("month", month)
            bundle.putInt("day", day)
            newFragment.arguments = bundle
            return newFragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onDateSetListener = try {
            // The activity, not the context argument, must implement the listener; if it does not,
            // a ClassCastException names it.
            this.activity as DatePickerDialog.OnDateSetListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement DatePickerDialog.OnDateSetListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments fall back to 0. month is passed to DatePickerDialog unchanged, so it
        // is zero-based: 0 means January.
        val year = arguments?.getInt("year", 0) ?: 0
        val month = arguments?.getInt("month", 0) ?: 0
        val day = arguments?.getInt("day", 0) ?: 0

        // isBrokenSamsungDevice selects the Holo light dialog theme in place of AppTheme_Dialog.
        val dialog = DatePickerDialog(
            requireContext(),
            if (isBrokenSamsungDevice()) android.R.style.Theme_Holo_Light_Dialog else R.style.AppTheme_Dialog,
            DatePickerDialog.OnDateSetListener { datePicker, year, month, dayOfMonth ->
                try {
                    // Forwards the picked date to the activity captured in onAttach.
                    onDateSetListener!!.onDateSet(datePicker, year, month, dayOfMonth)
                } catch (e: NullPointerException) {
                }
            }, year, month, day)

        // Applied below API level 21 as well as in the isBrokenSamsungDevice case.
        if ( Build.VERSION.SDK_INT < 21 || isBrokenSamsungDevice()) {
            // Transparent window background for the Holo-styled dialog
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        return dialog
    }
}
