/*
 * Resumes a waiting coroutine with a nullable push token, ignoring calls once the continuation is
 * no longer active.
 */
package com.belririx.apascloud

import kotlin.coroutines.resume

private class PushTokenResumer(private val continuation: kotlinx.coroutines.CancellableContinuation<String?>) :
    (String?) -> Unit {
    override fun invoke(token: String?) {
        if (continuation.isActive)
            continuation.resume(token)
    }
}
