/*
 * Base for fragments that hold a presenter of type P and a host activity that shows and hides a
 * progress dialog. onAttach casts the host to ProgressDialogListener and fails with a
 * ClassCastException if it does not implement it. The helpers then forward to the host and do
 * nothing while listener is null.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.lorvizo.trackingm.core.mvp.presenter.Presenter

open class BaseFragment<P : Presenter> : Fragment() {

    /**
     * Left null here; onDestroyView stops it only if it has been assigned.
     */
    protected var presenter: P? = null

    interface ProgressDialogListener {
        fun showProgressDialog()
        fun hideProgressDialog()
    }

    protected var listener: ProgressDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = try {
            context as ProgressDialogListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement ProgressDialogListener")
        }

    }

    /**
     * Ties stopping the presenter to the teardown of the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (presenter != null)
            presenter!!.onStop()
    }

    protected fun makeToast(text: String) {
        val toast = Toast.makeText(context, text, Toast.LENGTH_LONG)
        toast.show()
    }

    protected fun showProgressDialog() {
        if (listener != null)
            listener!!.showProgressDialog()
    }

    protected fun hideProgressDialog() {
        if (listener != null)
            listener!!.hideProgressDialog()
    }
}
