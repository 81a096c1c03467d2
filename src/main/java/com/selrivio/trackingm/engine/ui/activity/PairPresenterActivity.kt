/*
 * Base activity for screens driven by two presenters, one of each generic type, which subclasses
 * assign after calling onCreate. It creates one progress dialog in onCreate and reuses it for
 * every show and hide. In onDestroy it stops both presenters and dismisses the dialog.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lorvizo.trackingm.core.mvp.presenter.Presenter
import com.lorvizo.trackingm.push.core.mvp.presenter.PushPresenter
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.BaseFragment

open class PairPresenterActivity<P1 : Presenter, P2 : PushPresenter>
    : AppCompatActivity(), BaseFragment.ProgressDialogListener {

    //<editor-fold desc="Variables" defaultstate="collapsed">
    protected var presenter: P1? = null
    protected var pushPresenter: P2? = null
    var progressDialog: ProgressDialog? = null
    //</editor-fold>

    //<editor-fold desc="Lifecycle" defaultstate="collapsed">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(getString(R.string.wait))
    }

    override fun onDestroy() {
        // Null-safe calls skip a presenter the subclass never assigned.
        presenter?.onStop()
        pushPresenter?.onStop()
        progressDialog?.dismiss()
        super.onDestroy()
    }
    //</editor-fold>

    //<editor-fold desc="Public methods" defaultstate="collapsed">
    protected fun makeToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    override fun showProgressDialog() {
        // Dereferences the dialog with !!, so this may be called only after onCreate. A dialog
        // that is already showing is hidden and shown again, leaving one visible.
        if (progressDialog!!.isShowing) {
            progressDialog?.hide()
        }
        progressDialog?.show()
    }

    override fun hideProgressDialog() {
        // hide keeps the instance for reuse; it is dismissed only in onDestroy.
        if (progressDialog!!.isShowing) {
            progressDialog?.hide()
        }
    }
    //</editor-fold>
}
