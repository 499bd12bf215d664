/*
 * Holds one electrician's assignment to a device, where email and customerId may be null.
 */
package com.belririx.apascloud.data

data class ElectricianAssignment(
    val assignmentId: String,
    val deviceId: String,
    val providerName: String,
    val email: String?,
    val deviceUid: String,
    val deviceName: String,
    val customerId: String?,
)
