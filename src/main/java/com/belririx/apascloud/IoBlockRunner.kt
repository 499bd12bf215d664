/*
 * Runs the wrapped blocking function on the IO dispatcher and returns its result.
 */
package com.belririx.apascloud

private class IoBlockRunner<T>(private val block: () -> T) {
    suspend operator fun invoke(): T = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.IO
    ) { block() }
}
