/*
 * Adapts the activity's pushFix into a (String) -> Unit function object that forwards its
 * argument.
 */
package com.bradarel.app

internal class PushFixFunction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(json: String) = activity.pushFix(json)
}
