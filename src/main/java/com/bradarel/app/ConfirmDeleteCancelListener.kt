package com.bradarel.app

import android.content.DialogInterface

import kotlinx.coroutines.CancellableContinuation

/**
 * A DialogInterface.OnCancelListener that resumes [cont] with `false` when fired.
 * Used by `MainActivity.confirmDelete` to resolve a cancelled confirm dialog.
 */
internal class ConfirmDeleteCancelListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // A cancel after a button click would otherwise resume twice and throw.
        if (cont.isActive) cont.resumeWith(Result.success(false))
    }
}
