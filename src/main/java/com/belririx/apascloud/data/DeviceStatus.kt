/*
 * Holds one immutable snapshot of a device's state: its connection, electrical readings, two
 * switched outputs with their labels, modes and schedules, capacitor steps, generator and fuel
 * figures, and active faults.
 */
package com.belririx.apascloud.data

/**
 * As a data class it gets generated equality, copy and toString over every field, so two snapshots
 * are equal only when all values match, including both lists.
 */
data class DeviceStatus(
    val device: OwnerDevice,
    val online: Boolean,
    val lastSeenAt: String?,
    val cloudLink: String,
    val voltageVolts: Double?,
    val totalPowerWatts: Double?,
    val powerFactor: Double?,
    val powerSource: String?,
    val indicators: StatusIndicators,
    val sw1On: Boolean?,
    val sw2On: Boolean?,
    val sw1Label: String,
    val sw2Label: String,
    val sw1AppControlEnabled: Boolean?,
    val sw2AppControlEnabled: Boolean?,
    val sw1ControlMode: String?,
    val sw2ControlMode: String?,
    val sw1Schedule: OutputSchedule,
    val sw2Schedule: OutputSchedule,
    val controlsAvailable: Boolean,
    val feedActive: Boolean?,
    val capacitors: List<CapacitorStep>,
    val generatorState: String?,
    val generatorRuntimeSeconds: Long?,
    val fuelRemainingPercent: Double?,
    val fuelRemainingKwh: Double?,
    val fuelResetAt: String?,
    val activeFaults: List<ActiveFault>,
    val activeFaultsKnown: Boolean
)
