package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * A spinning progress dialog with a message and a cancel button; cancelling it, by the button or
 * otherwise, runs the action given to newInstance.
 */
class ProgressDialogFragment : DialogFragment() {

    private var cancelAction: (() -> Unit)? = null

    /**
     * The negative button dismisses rather than cancels, so it runs the action itself; onCancel
     * covers the back key and taps outside.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setView(ProgressBar(requireContext()))
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelAction?.invoke() }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelAction?.invoke()
    }

    companion object {
        private const val ARG_MESSAGE = "message"

        fun newInstance(message: String, onCancel: () -> Unit): ProgressDialogFragment {
            return ProgressDialogFragment().also {
                // The message goes in the arguments so it survives the fragment being recreated.
                it.arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
                it.cancelAction = onCancel
            }
        }
    }
}
