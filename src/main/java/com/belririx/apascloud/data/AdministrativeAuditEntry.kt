/*
 * Audit record with the action, target, optional actor, creation time and request id.
 */
package com.belririx.apascloud.data

data class AdministrativeAuditEntry(
    val id: String,
    val action: String,
    val targetType: String,
    val targetId: String?,
    val actorName: String?,
    val actorRole: String?,
    val createdAt: String,
    val requestId: String?
)
