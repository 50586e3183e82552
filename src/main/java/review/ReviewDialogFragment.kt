/*
 * Builds an alert dialog with a message and two buttons: the positive one opens a market details
 * URI for this app's own package, and the negative one only dismisses.
 */
package review

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.grice.ramcleaner.R

/** Asks for a rating: opens the app's store page, or closes. */
class ReviewDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.review_message)
            .setPositiveButton(R.string.rate) { _, _ ->
                val page = Uri.parse("market://details?id=${requireContext().packageName}")
                // The package name is read from the context at the time of the tap, and the view
                // intent is started in a new task.
                startActivity(Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .setNegativeButton(R.string.close, null)
            .create()

    companion object {
        fun newInstance() = ReviewDialogFragment()
    }
}
