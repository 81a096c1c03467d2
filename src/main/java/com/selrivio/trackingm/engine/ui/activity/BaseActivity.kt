/*
 * Gives activities a shared progress dialog, a nullable presenter slot and a toast helper. The
 * dialog is built in onCreate, so showProgressDialog and hideProgressDialog, which assert it is
 * non-null, may only run after onCreate. onDestroy dismisses the dialog and stops the presenter
 * before the framework teardown.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lorvizo.trackingm.core.mvp.presenter.Presenter
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.BaseFragment

open class BaseActivity<P : Presenter> : AppCompatActivity(), BaseFragment.ProgressDialogListener {

    var progressDialog: ProgressDialog? = null
    var presenter: P? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage(getString(R.string.wait))
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        presenter?.onStop()
        super.onDestroy()
    }

    /**
     * runOnUiThread lets callers on any thread post a toast.
     */
    protected fun makeToast(text: String)  = runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }

    override fun showProgressDialog() {
        // A dialog that is already visible is hidden first and then shown again.
        if (progressDialog!!.isShowing) progressDialog?.hide()
        progressDialog?.show()
    }

    override fun hideProgressDialog() {
        if (progressDialog!!.isShowing) progressDialog?.hide()
    }
}
