package com.belririx.apascloud.push

/**
 * How the phone alerts for a new fault; label is the text shown in the sound choice.
 */
enum class FaultNotificationMode(val label: String) {
    SILENT("Silent"),
    SMALL_BEEP("Small beep"),
    ALARM("Alarm"),
}

/**
 * The faults whose alert sound can be chosen, under the controller's event names.
 */
val configurableFaults = listOf(
    "POWER_LOST",
    "MOTOR_CHECK_FAIL",
    "GENERATOR_START_FAIL",
    "GENERATOR_STOP_FAIL",
    "FUSE_FAIL",
    "CURRENT_LEAKAGE",
    "GSM_FAIL",
    "LORA_FAIL",
    "RTC_FAIL",
    "CAPACITOR_FAIL",
)
