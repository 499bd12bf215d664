/*
 * Holds one field worker's link to a device, where email and displayName are required but
 * customerId and contactPhone are nullable.
 */
package com.belririx.apascloud.data

data class FieldWorkerAssignment(
    val userId: String,
    val email: String,
    val displayName: String,
    val deviceId: String,
    val deviceUid: String,
    val deviceName: String,
    val customerId: String?,
    val contactPhone: String?,
)
