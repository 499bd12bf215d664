/*
 * A task failure listener that resumes a waiting coroutine with the task's exception.
 */
package com.belririx.apascloud

import kotlin.coroutines.resumeWithException

private class PushTokenFailureResumer(private val continuation: kotlinx.coroutines.CancellableContinuation<String?>) :
    com.google.android.gms.tasks.OnFailureListener {
    override fun onFailure(exception: Exception) {
        // Skips resuming if the continuation was already resumed or cancelled.
        if (continuation.isActive)
            continuation.resumeWithException(exception)
    }
}
