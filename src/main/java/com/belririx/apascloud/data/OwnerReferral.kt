/*
 * Referral record; sharePath defaults to null, so callers may omit it when constructing.
 */
package com.belririx.apascloud.data

data class OwnerReferral(
    val id: String,
    val code: String,
    val state: String,
    val benefitMinor: Long,
    val createdAt: String,
    val expiresAt: String,
    val sharePath: String? = null,
)
