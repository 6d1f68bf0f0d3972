package com.bradarel.app

import android.content.DialogInterface

import kotlinx.coroutines.CancellableContinuation

/**
 * A DialogInterface.OnClickListener that resumes [cont] with `true` when fired.
 * Used by `MainActivity.confirmDelete` to resolve an accepted confirmation.
 */
internal class ConfirmDeleteAcceptListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Skipped if the dialog's deny or cancel listener already resumed, or the caller was
        // cancelled.
        if (cont.isActive) cont.resumeWith(Result.success(true))
    }
}
