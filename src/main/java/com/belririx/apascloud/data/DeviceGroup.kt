/*
 * Named group, identified by id, holding a list of OwnerDevice entries.
 */
package com.belririx.apascloud.data

data class DeviceGroup(
    val id: String,
    val name: String,
    val devices: List<OwnerDevice>
)
