/*
 * Combines grouped and ungrouped devices and derives one deduplicated device list.
 */
package com.belririx.apascloud.data

data class OwnerFleet(
    val groups: List<DeviceGroup>,
    val ungroupedDevices: List<OwnerDevice>,
) {
    /**
     * Recomputed on each access; distinctBy keeps the first device per id, so grouped copies win
     * over ungrouped ones.
     */
    val allDevices: List<OwnerDevice>
        get() = (groups.flatMap { it.devices } + ungroupedDevices).distinctBy { it.id }
}
