/*
 * Shows a modal dialog with one password field and an OK button, and passes the typed text to the
 * host when OK is pressed. onAttach captures the host as CheckPasswordListener, and onCreateDialog
 * inflates fragment_check_password and keeps the field for the button handler. It then builds an
 * AlertDialog with the app's dialog style. The dialog does no checking of its own and hands the
 * string over as typed.
 */
package com.selrivio.trackingm.engine.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selrivio.trackingm.engine.R;
import com.google.android.material.textfield.TextInputEditText;

public class CheckPasswordDialogFragment extends DialogFragment {

    private TextInputEditText password;
    CheckPasswordListener mListener;

    public interface CheckPasswordListener {
        void onCheckPassword(String password);
    }

    /**
     * Arguments are set to an empty Bundle, so the fragment carries no parameters.
     */
    public static CheckPasswordDialogFragment newInstance() {
        CheckPasswordDialogFragment fragment = new CheckPasswordDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement CheckPasswordListener; otherwise attaching throws
        // ClassCastException.
        try {
            mListener = (CheckPasswordListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CheckPasswordDialogFragment.CheckPasswordListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_check_password, null);
        password = view.findViewById(R.id.password);
        return new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                .setTitle(R.string.check_password)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK also dismisses the dialog, as AlertDialog buttons do by
                        // default. Closing the dialog any other way calls no listener, and an
                        // empty field passes an empty string.
                        mListener.onCheckPassword(password.getText().toString());
                    }
                })
                .create();
    }
}
