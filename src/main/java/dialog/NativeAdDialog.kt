/*
 * A DialogFragment that builds an AlertDialog with a title, a message, an optional ad view and up
 * to two buttons, each button reporting to onResult.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.nativead.NativeAd

/** A message dialog that also shows [nativeAd] when one loaded; [onResult] gets true for the positive button. */
class NativeAdDialog(
    private val nativeAd: NativeAd? = null,
    private val title: String = "",
    private val message: String = "",
    private val negativeText: String? = null,
    private val positiveText: String? = null,
    private val onResult: (Boolean) -> Unit = {},
) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
        nativeAd?.let { builder.setView(it.createView(requireContext())) }
        // A null button text leaves that button out, so with neither set the dialog has no
        // buttons; dismissing without a button never calls onResult.
        positiveText?.let { builder.setPositiveButton(it) { _, _ -> onResult(true) } }
        negativeText?.let { builder.setNegativeButton(it) { _, _ -> onResult(false) } }
        return builder.create()
    }
}
