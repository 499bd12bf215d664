/*
 * Pairs active field-worker assignments with pending entries, and both lists default to empty.
 */
package com.belririx.apascloud.data

data class FieldWorkerList(
    val active: List<FieldWorkerAssignment> = emptyList(),
    val pending: List<PendingFieldWorker> = emptyList(),
)
