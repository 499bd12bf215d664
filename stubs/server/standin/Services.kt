// Part of the cloud stand-in (see CloudStandIn.kt): field workers, electricians, subscriptions,
// service providers and the administrative lists.
package standin

import org.json.JSONObject

class FieldWorkerAssignment(val deviceId: String, val userId: String, val contactPhone: String?)

class Invitation(val id: String, val deviceId: String, val email: String, val expiresAt: String, val phone: String? = null)

class ElectricianAssignment(val id: String, val deviceId: String, val userId: String)

class Subscription(val id: String, val customerId: String, var plan: JSONObject, var state: String, val deviceIds: List<String>, val updatedAt: String) {
    var cancellationEffectiveAt: String? = null
    var stateBeforeCancellation: String? = null
}

class Services(private val cloud: CloudStandIn) {
    val fieldWorkers = mutableListOf(FieldWorkerAssignment("dev-1", "u-worker", "+919000000002"))
    val fieldWorkerInvitations = mutableListOf<Invitation>()
    val electricians = mutableListOf(ElectricianAssignment("ea-1", "dev-2", "u-electrician"))
    val electricianInvitations = mutableListOf<Invitation>()
    val subscriptions = mutableListOf<Subscription>()
    val audit = mutableListOf<JSONObject>()
    val plans = listOf(plan("BASIC", 1, 19900, 12), plan("PLUS", 2, 29900, 24))
    val models = listOf(
        json("modelCode" to "APAS-2SW", "title" to "APAS two-output controller", "availability" to "AVAILABLE"),
        json("modelCode" to "APAS-GEN", "title" to "APAS generator controller", "availability" to "COMING_SOON"),
    )

    fun register() {
        cloud.route("GET", "owner/field-workers") { call ->
            call.requireRole("OWNER")
            val own = ownDevices(call)
            json(
                "active" to fieldWorkers.filter { it.deviceId in own.keys }.map {
                    val worker = cloud.user(it.userId)
                    val device = own.getValue(it.deviceId)
                    json(
                        "userId" to worker.id, "email" to worker.email, "displayName" to worker.displayName, "deviceId" to device.id,
                        "deviceUid" to device.deviceId, "deviceName" to device.displayName, "customerId" to device.customerId, "contactPhone" to it.contactPhone,
                    )
                },
                "pending" to fieldWorkerInvitations.filter { it.deviceId in own.keys }.map {
                    val device = own.getValue(it.deviceId)
                    json(
                        "id" to it.id, "email" to it.email, "expiresAt" to it.expiresAt, "deviceId" to device.id,
                        "deviceUid" to device.deviceId, "deviceName" to device.displayName, "contactPhone" to it.phone,
                    )
                },
            )
        }
        cloud.route("GET", "owner/electricians") { call ->
            call.requireRole("OWNER")
            val own = ownDevices(call)
            json(
                "active" to electricians.filter { it.deviceId in own.keys }.map {
                    val electrician = cloud.user(it.userId)
                    val device = own.getValue(it.deviceId)
                    json(
                        "assignmentId" to it.id, "deviceId" to device.id, "providerName" to electrician.displayName, "email" to electrician.email,
                        "deviceUid" to device.deviceId, "deviceName" to device.displayName, "customerId" to device.customerId,
                    )
                },
                "pending" to electricianInvitations.filter { it.deviceId in own.keys }.map {
                    val device = own.getValue(it.deviceId)
                    json(
                        "id" to it.id, "deviceId" to device.id, "email" to it.email, "expiresAt" to it.expiresAt,
                        "deviceUid" to device.deviceId, "deviceName" to device.displayName, "customerId" to device.customerId,
                    )
                },
            )
        }
        cloud.route("GET", "subscriptions") { call ->
            call.requireRole("OWNER")
            subscriptions.filter { it.customerId == call.user.id }.map { subscription(it) }
        }
        cloud.route("GET", "subscriptions/plans") { call ->
            call.requireRole("OWNER")
            json("plans" to plans, "models" to models)
        }
        cloud.route("GET", "provider/account") { call ->
            call.requireRole("ELECTRICIAN", "TECHNICIAN")
            json(
                "id" to call.user.id, "displayName" to call.user.displayName, "bankState" to null, "bankAccountLast4" to null,
                "assignments" to electricians.filter { it.userId == call.user.id }.map {
                    val device = cloud.fleet.devices.first { d -> d.id == it.deviceId }
                    json(
                        "id" to it.id, "deviceId" to device.id, "displayName" to device.displayName, "customerId" to device.customerId,
                        "online" to device.online, "lastSeenAt" to device.lastSeenAt,
                    )
                },
                "payouts" to emptyList<Any>(),
            )
        }
        cloud.route("GET", "admin/devices") { call ->
            call.requireRole("DATA_ADMIN", "IOT_ADMIN", "ADMIN")
            val search = call.query["search"].orEmpty().trim()
            cloud.fleet.devices.filter { search.isEmpty() || it.displayName.contains(search, true) || it.deviceId.contains(search, true) }.map {
                json(
                    "id" to it.id, "deviceId" to it.deviceId, "displayName" to it.displayName, "customerId" to it.customerId,
                    "online" to it.online, "lastSeenAt" to it.lastSeenAt,
                )
            }
        }
        cloud.route("GET", "admin/users") { call ->
            call.requireRole("DATA_ADMIN", "IOT_ADMIN", "ADMIN")
            cloud.users.map { it.toJson() }
        }
        cloud.route("GET", "admin/audit") { call ->
            call.requireRole("DATA_ADMIN", "IOT_ADMIN", "ADMIN")
            val actor = call.query["actor"].orEmpty().trim()
            val action = call.query["action"].orEmpty().trim()
            audit.filter {
                (actor.isEmpty() || it.getString("actorName").contains(actor, true)) && (action.isEmpty() || it.getString("action") == action)
            }.reversed()
        }
    }

    /** Records an administrative action for the audit list. */
    fun record(call: Call, action: String, targetType: String, targetId: String?) {
        audit += json(
            "id" to cloud.newId("audit"), "action" to action, "targetType" to targetType, "targetId" to targetId,
            "actorName" to call.user.displayName, "actorRole" to call.user.role, "createdAt" to cloud.now().toString(), "requestId" to cloud.newId("req"),
        )
    }

    private fun ownDevices(call: Call) = cloud.fleet.devices.filter { it.ownerId == call.user.id }.associateBy { it.id }

    private fun subscription(it: Subscription) = json(
        "id" to it.id, "externalId" to "ext-${it.id}", "customerId" to it.customerId, "planCode" to it.plan.getString("planCode"),
        "planVersion" to it.plan.getString("planVersion"), "planName" to it.plan.getString("title"), "state" to it.state,
        "activationUrl" to if (it.state == "AUTHORIZATION_REQUIRED") "${cloud.url}billing/authorize/${it.id}" else null,
        "managementUrl" to null, "effectiveFrom" to null, "effectiveUntil" to null, "cancellationEffectiveAt" to it.cancellationEffectiveAt,
        "nextBillingAt" to null, "updatedAt" to it.updatedAt,
        "devices" to it.deviceIds.map { id -> json("deviceId" to id, "displayName" to cloud.fleet.devices.first { d -> d.id == id }.displayName) },
        "safetyNotice" to "Billing never switches a controller off.",
    )

    private fun plan(code: String, version: Int, amountMinor: Int, months: Int) = json(
        "planVersion" to "$code-v$version", "planCode" to code, "version" to version, "modelCode" to "APAS-2SW", "agreementVersion" to "2026-01",
        "agreementHash" to "sha256-$code-$version", "title" to "APAS $code", "durationMonths" to months, "billingInterval" to "MONTHLY",
        "amountMinor" to amountMinor, "currency" to "INR", "gstRate" to 0.18, "deviceLimit" to 1, "trialDays" to 0,
        "features" to listOf("Cloud monitoring", "Push alerts"), "securityDepositMinor" to 0, "installationMinor" to 0,
        "contractValueMinor" to amountMinor * months, "customerResponsibilities" to listOf("Keep the controller powered"),
        "belririxResponsibilities" to listOf("Keep the cloud service running"),
    )
}
