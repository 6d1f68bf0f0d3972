/*
 * Adapts the activity's suspending confirmDelete into a reusable suspend () -> Boolean function
 * object.
 */
package com.bradarel.app

internal class ConfirmDeleteFunction(private val activity: MainActivity) : suspend () -> Boolean {
    override suspend fun invoke() = activity.confirmDelete()
}
