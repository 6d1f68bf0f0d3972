package com.bradarel.app

import android.content.DialogInterface

import kotlinx.coroutines.CancellableContinuation

/**
 * A DialogInterface.OnClickListener that resumes [cont] with `false` when fired.
 * Used by `MainActivity.confirmDelete` to resolve a declined confirmation.
 */
internal class ConfirmDeleteDenyListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Resuming an already resumed continuation throws, so only the first listener to fire sets
        // the answer.
        if (cont.isActive) cont.resumeWith(Result.success(false))
    }
}
