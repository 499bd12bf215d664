/*
 * Holds one commercial plan's terms as an immutable value: pricing, GST rate, device and trial
 * limits, features and responsibility lists, with equality and copy generated by the data class.
 */
package com.belririx.apascloud.data

/**
 * Fields ending in Minor are integer minor currency units; nothing here validates or derives
 * values, so contractValueMinor is stored exactly as supplied.
 */
data class CommercialPlan(
    val planVersion: String,
    val planCode: String,
    val version: Int,
    val modelCode: String,
    val agreementVersion: String,
    val agreementHash: String,
    val title: String,
    val durationMonths: Int,
    val billingInterval: String,
    val amountMinor: Int,
    val currency: String,
    val gstRate: Double,
    val deviceLimit: Int,
    val trialDays: Int,
    val features: List<String>,
    val securityDepositMinor: Int,
    val installationMinor: Int,
    val contractValueMinor: Int,
    val customerResponsibilities: List<String>,
    val belririxResponsibilities: List<String>,
)
