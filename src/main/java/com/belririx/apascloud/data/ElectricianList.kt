/*
 * Groups active electrician assignments with pending entries, and both lists default to empty.
 */
package com.belririx.apascloud.data

data class ElectricianList(
    val active: List<ElectricianAssignment> = emptyList(),
    val pending: List<PendingElectrician> = emptyList(),
)
