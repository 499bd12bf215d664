/*
 * Groups nine indicator flags, each nullable, so null stays distinct from false.
 */
package com.belririx.apascloud.data

data class StatusIndicators(
    val mains: Boolean?,
    val generator: Boolean?,
    val com: Boolean?,
    val wifi: Boolean?,
    val lora: Boolean?,
    val gsm: Boolean?,
    val rtc: Boolean?,
    val pzem: Boolean?,
    val loraGen: Boolean?
)
