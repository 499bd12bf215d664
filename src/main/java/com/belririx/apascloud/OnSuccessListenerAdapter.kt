/*
 * Adapts a Kotlin function into a Play services task success listener.
 */
package com.belririx.apascloud

private class OnSuccessListenerAdapter(private val function: (Any?) -> Unit) :
    com.google.android.gms.tasks.OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = function(result)
}
