/*
 * Shows a login form pre-filled with the login and password stored in MainPrefs, and hands the
 * entered values to the host activity. onAttach requires the host to implement OnLoginListener and
 * throws otherwise. onDetach clears that reference, so button taps after detaching do nothing.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BaseAuthFragment : Fragment() {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BaseAuthFragment::class.java)
        /**
         * Starts with an empty arguments bundle; nothing here reads from it.
         */
        fun newInstance() = BaseAuthFragment().apply {
            arguments = Bundle()
        }
    }

    interface OnLoginListener {
        fun submitLogin(userName: String, password: String)
    }

    var mListener: OnLoginListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_base_auth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditText>(R.id.input_login).setText(MainPrefs.login)
        requireView().findViewById<EditText>(R.id.input_password).setText(MainPrefs.password)

        // The fields are read at tap time, so any edits made after the pre-fill are what gets
        // submitted.
        requireView().findViewById<AppCompatButton>(R.id.btn_login).setOnClickListener {
            mListener?.submitLogin(
                requireView().findViewById<EditText>(R.id.input_login).text.toString(),
                requireView().findViewById<EditText>(R.id.input_password).text.toString()
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLoginListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement BaseAuthFragment.OnLoginListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
