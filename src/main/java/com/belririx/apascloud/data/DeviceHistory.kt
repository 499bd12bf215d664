/*
 * Bundles telemetry, fault, presence and communication history, each kind of entry in its own
 * list, with optional ranges.
 */
package com.belririx.apascloud.data

/**
 * Every field has a default, so callers can omit any part: lists start empty and ranges start
 * null.
 */
data class DeviceHistory(
    val telemetryRange: HistoryRange? = null,
    val telemetry: List<TelemetrySample> = emptyList(),
    val eventRange: HistoryRange? = null,
    val faults: List<FaultEvent> = emptyList(),
    val presence: List<PresenceEvent> = emptyList(),
    val communicationRange: HistoryRange? = null,
    val communications: List<CommunicationEvent> = emptyList()
)
