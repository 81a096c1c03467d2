package com.selrivio.trackingm.engine.ui.fragment

import android.os.Build
import androidx.fragment.app.DialogFragment

/**
 * Base of the date and time pickers.
 */
open class BaseDialogFragment : DialogFragment() {

    /**
     * Samsung's Android 5.0 and 5.1 crash in the Material date and time pickers, so those get the
     * Holo theme.
     */
    protected fun isBrokenSamsungDevice(): Boolean =
            Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
}
