// Part of the cloud stand-in (see CloudStandIn.kt): field workers, electricians, subscriptions,
// service providers and the administrative lists.
package standin

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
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

    val referrals = mutableListOf<JSONObject>()
    val banks = mutableMapOf<String, String>()
    val sitePlans = mutableListOf<JSONObject>()
    val calibrations = mutableMapOf<String, MutableMap<String, String>>()
    val calibrationChanges = mutableMapOf<String, MutableList<JSONObject>>()
    val callAuthorizations = mutableListOf<JSONObject>()

    /** Billing is not rebuilt: nothing here is paid until a test's own call says so. */
    fun markPaid(subscriptionId: String) {
        subscriptions.first { it.id == subscriptionId }.state = "ACTIVE"
    }

    fun register() {
        registerActions()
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
                "id" to call.user.id, "displayName" to call.user.displayName, "bankState" to banks[call.user.id]?.let { "PENDING_APPROVAL" }, "bankAccountLast4" to banks[call.user.id],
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

    private fun registerActions() {
        cloud.route("POST", "owner/field-workers") { call ->
            call.requireRole("OWNER")
            val device = ownDevice(call, call.body.getString("deviceId"))
            val email = email(call)
            if (fieldWorkers.any { it.deviceId == device.id && cloud.user(it.userId).email.equals(email, true) }) refuse(409, "ALREADY_ASSIGNED", "This Field Worker already has the device.")
            fieldWorkerInvitations += Invitation(cloud.newId("fwi"), device.id, email, cloud.now().plus(Duration.ofHours(24)).toString(), call.body.text("phone"))
            null
        }
        cloud.route("DELETE", "owner/field-workers/{device}/{user}") { call ->
            val device = ownDevice(call, call["device"])
            if (!fieldWorkers.removeIf { it.deviceId == device.id && it.userId == call["user"] }) refuse(404, "NOT_ASSIGNED", "No such Field Worker on this device.")
            null
        }
        cloud.route("DELETE", "owner/field-worker-invitations/{id}") { call -> cancel(call, fieldWorkerInvitations) }
        cloud.route("POST", "owner/electricians") { call ->
            call.requireRole("OWNER")
            val device = ownDevice(call, call.body.getString("deviceId"))
            electricianInvitations += Invitation(cloud.newId("ei"), device.id, email(call), cloud.now().plus(Duration.ofHours(48)).toString())
            null
        }
        cloud.route("DELETE", "owner/electricians/{id}") { call ->
            call.requireRole("OWNER")
            val own = ownDevices(call)
            if (!electricians.removeIf { it.id == call["id"] && it.deviceId in own }) refuse(404, "NOT_ASSIGNED", "No such Electrician responsibility.")
            null
        }
        cloud.route("DELETE", "owner/electrician-invitations/{id}") { call -> cancel(call, electricianInvitations) }
        cloud.route("POST", "subscriptions") { call ->
            call.requireRole("OWNER")
            val device = ownDevice(call, call.body.getString("deviceId"))
            if (subscriptions.any { device.id in it.deviceIds && it.state != "CANCELLED" }) refuse(409, "ALREADY_SUBSCRIBED", "This device already has a subscription.")
            val plan = plan(call)
            subscriptions += Subscription(cloud.newId("sub"), call.user.id, plan, "AUTHORIZATION_REQUIRED", listOf(device.id), cloud.now().toString())
            json("message" to "${plan.getString("title")} started for ${device.displayName}. Authorize the recurring payment to activate it.")
        }
        cloud.route("POST", "subscriptions/{id}/activate") { call ->
            json("authorizationUrl" to "${cloud.url}billing/authorize/${subscription(call).id}")
        }
        // The authorization page gives the same UNPAID answer for every id and changes no
        // subscription, unlike a working billing service, which would confirm the mandate. A
        // subscription therefore leaves AUTHORIZATION_REQUIRED only when a test calls markPaid.
        cloud.route("GET", "billing/authorize/{id}", public = true) { json("state" to "UNPAID", "message" to "Billing is not available on this machine.") }
        cloud.route("POST", "subscriptions/{id}/cancel") { call ->
            val subscription = subscription(call)
            if (call.body.getString("reason").isBlank()) refuse(400, "REASON_REQUIRED", "Give a reason for the cancellation.")
            if (subscription.state == "CANCELLATION_REQUESTED") refuse(409, "ALREADY_REQUESTED", "Cancellation is already requested.")
            subscription.stateBeforeCancellation = subscription.state
            subscription.state = "CANCELLATION_REQUESTED"
            subscription.cancellationEffectiveAt = cloud.now().plus(Duration.ofDays(30)).toString()
            json("message" to "Cancellation requested. It takes effect at the end of the billing period.")
        }
        cloud.route("POST", "subscriptions/{id}/withdraw-cancellation") { call ->
            val subscription = subscription(call)
            subscription.state = subscription.stateBeforeCancellation ?: refuse(409, "NO_CANCELLATION", "No cancellation is pending.")
            subscription.stateBeforeCancellation = null
            subscription.cancellationEffectiveAt = null
            json("message" to "Cancellation withdrawn. The subscription continues.")
        }
        cloud.route("POST", "subscriptions/{id}/change-plan") { call ->
            val subscription = subscription(call)
            val plan = plan(call)
            if (call.body.getString("offerCode").trim().uppercase() !in setOf("", "WELCOME10")) refuse(400, "INVALID_OFFER_CODE", "The offer code is not valid.")
            subscription.plan = plan
            // An authorized mandate covers the old amount only, so a paid subscription authorizes again,
            // also while its cancellation is pending.
            val url = if ((subscription.stateBeforeCancellation ?: subscription.state) == "ACTIVE") "${cloud.url}billing/authorize/${subscription.id}" else null
            if (url != null && subscription.stateBeforeCancellation != null) subscription.stateBeforeCancellation = "AUTHORIZATION_REQUIRED"
            else if (url != null) subscription.state = "AUTHORIZATION_REQUIRED"
            json("message" to "Plan changed to ${plan.getString("title")}.", "authorizationUrl" to url)
        }
        cloud.route("GET", "referrals") { call ->
            call.requireRole("OWNER")
            referrals.filter { it.getString("ownerId") == call.user.id }
        }
        cloud.route("POST", "referrals") { call ->
            call.requireRole("OWNER")
            val code = "APAS-" + cloud.newId("r").takeLast(6).uppercase()
            json(
                "id" to cloud.newId("ref"), "ownerId" to call.user.id, "code" to code, "state" to "ACTIVE", "benefitMinor" to 50000,
                "createdAt" to cloud.now().toString(), "expiresAt" to cloud.now().plus(Duration.ofDays(90)).toString(), "sharePath" to "/r/$code",
            ).also { referrals += it }
        }
        cloud.route("POST", "devices/claims") { call ->
            call.requireRole("OWNER")
            val id = call.body.getString("deviceId").trim()
            val device = cloud.fleet.devices.firstOrNull { it.id == id || it.deviceId.equals(id, true) } ?: refuse(404, "DEVICE_NOT_FOUND", "No controller has this device ID.")
            if (device.ownerId != null) refuse(409, "ALREADY_CLAIMED", "This controller is already on an account.")
            if (device.claimCode != call.body.getString("claimCode").trim()) refuse(409, "CLAIM_CODE_INVALID", "The claim code does not match this controller.")
            device.ownerId = call.user.id
            json("message" to "${device.displayName} (${device.deviceId}) was added to your account.")
        }
        cloud.route("POST", "provider/bank") { call ->
            call.requireRole("ELECTRICIAN", "TECHNICIAN")
            val number = call.body.getString("accountNumber").trim()
            if (!Regex("^\\d{9,18}$").matches(number)) refuse(400, "INVALID_ACCOUNT_NUMBER", "The account number needs 9 to 18 digits.")
            if (!Regex("^[A-Z]{4}0[A-Z0-9]{6}$").matches(call.body.getString("ifsc").trim().uppercase())) refuse(400, "INVALID_IFSC", "The IFSC code is not valid.")
            banks[call.user.id] = number.takeLast(4)
            null
        }
        cloud.route("POST", "technician/invitations") { call ->
            call.requireRole("TECHNICIAN")
            json("email" to email(call), "expiresAt" to cloud.now().plus(Duration.ofHours(72)).toString(), "setupToken" to cloud.newId("setup"))
        }
        cloud.route("GET", "site-plans") { call ->
            call.requireRole("TECHNICIAN", "IOT_ADMIN", "ADMIN")
            sitePlans.filter { call.user.role != "TECHNICIAN" || it.getString("technicianId") == call.user.id }
        }
        cloud.route("POST", "site-plans") { call ->
            call.requireRole("TECHNICIAN")
            val customer = call.body.getString("customerName").trim()
            if (customer.isEmpty()) refuse(400, "CUSTOMER_REQUIRED", "Give the customer's name.")
            json(
                "id" to cloud.newId("sp"), "technicianId" to call.user.id, "planNumber" to "SP-%d-%04d".format(cloud.now().atZone(ZoneOffset.UTC).year, sitePlans.size + 1),
                "customerName" to customer, "state" to "SUBMITTED", "createdAt" to cloud.now().toString(), "quotedTotalMinor" to null,
            ).also { sitePlans += it }
        }
        cloud.route("POST", "site-plans/{id}/review") { call ->
            val plan = sitePlan(call)
            if (plan.getString("state") != "SUBMITTED") refuse(409, "ALREADY_REVIEWED", "This site plan is already reviewed.")
            plan.put("state", "REVIEWED")
            null
        }
        cloud.route("POST", "site-plans/{id}/quotation") { call ->
            val plan = sitePlan(call)
            val items = call.body.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            if (items.isEmpty()) refuse(400, "ITEMS_REQUIRED", "A quotation needs at least one item.")
            val net = items.sumOf { it.getLong("quantity") * it.getLong("unitMinor") }
            plan.put("state", "QUOTED").put("quotedTotalMinor", net + net * call.body.getInt("taxBasisPoints") / 10_000)
            null
        }
        cloud.route("POST", "admin/users/{id}/password-reset") { call ->
            call.requireRole("DATA_ADMIN", "IOT_ADMIN", "ADMIN")
            // Only an audit entry named PASSWORD_RESET_SENT is written here, and no message goes
            // to the user. An unknown id is skipped without error, so the route answers the same
            // way whether or not the user exists.
            if (cloud.users.any { it.id == call["id"] }) record(call, "PASSWORD_RESET_SENT", "USER", call["id"])
            null
        }
        cloud.route("GET", "admin/calibration/{device}") { call -> calibration(call) }
        cloud.route("POST", "admin/calibration/{device}/call-authorizations") { call ->
            val device = calibrationDevice(call)
            val phone = call.body.getString("callerPhone").trim()
            val allowed = listOfNotNull(device.ownerId) + fieldWorkers.filter { it.deviceId == device.id }.map { it.userId }
            if (allowed.none { cloud.user(it).phone == phone }) refuse(403, "CALLER_NOT_AUTHORIZED", "The caller is not the Owner or an assigned Field Worker of this device.")
            if (call.body.getString("recordingReference").isBlank()) refuse(400, "RECORDING_REQUIRED", "Give the call recording reference.")
            record(call, "NVM_CALL_AUTHORIZED", "DEVICE", device.id)
            json("id" to cloud.newId("nvm"), "deviceId" to device.id, "expiresAt" to cloud.now().plus(Duration.ofMinutes(30)).toString(), "callerPhoneLast4" to phone.takeLast(4), "used" to false)
                .also { callAuthorizations += it }
        }
        cloud.route("POST", "admin/calibration/{device}/updates") { call ->
            val device = calibrationDevice(call)
            val authorization = callAuthorizations.firstOrNull {
                it.getString("id") == call.body.getString("authorizationId") && it.getString("deviceId") == device.id && !it.getBoolean("used") &&
                    cloud.now().isBefore(Instant.parse(it.getString("expiresAt")))
            } ?: refuse(409, "NVM_CALL_AUTHORIZATION_REQUIRED", "The call authorization is missing, used or expired. Verify the recorded customer call again.")
            val values = values(device.id)
            val parameter = call.body.getString("parameter")
            val old = values[parameter] ?: refuse(400, "UNKNOWN_PARAMETER", "The controller has no calibration value $parameter.")
            if (call.body.getString("reason").isBlank()) refuse(400, "REASON_REQUIRED", "Give a reason for the change.")
            authorization.put("used", true)
            values[parameter] = call.body.getString("value")
            calibrationChanges.getOrPut(device.id) { mutableListOf() } += json(
                "id" to cloud.newId("cal"), "parameter" to parameter, "oldValue" to old, "newValue" to values[parameter], "reason" to call.body.getString("reason"),
                "state" to "SENT", "actorName" to call.user.displayName, "createdAt" to cloud.now().toString(),
            )
            record(call, "NVM_CALIBRATION_UPDATED", "DEVICE", device.id)
            null
        }
    }

    private fun email(call: Call) = call.body.getString("email").trim().also {
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it)) refuse(400, "INVALID_EMAIL", "Enter a valid e-mail address.")
    }

    private fun ownDevice(call: Call, id: String) = ownDevices(call)[id] ?: refuse(404, "DEVICE_NOT_FOUND", "No such device on this account.")

    private fun cancel(call: Call, invitations: MutableList<Invitation>): Any? {
        call.requireRole("OWNER")
        val own = ownDevices(call)
        if (!invitations.removeIf { it.id == call["id"] && it.deviceId in own }) refuse(404, "INVITATION_NOT_FOUND", "No such pending invitation.")
        return null
    }

    private fun subscription(call: Call): Subscription {
        call.requireRole("OWNER")
        return subscriptions.firstOrNull { it.id == call["id"] && it.customerId == call.user.id } ?: refuse(404, "SUBSCRIPTION_NOT_FOUND", "No such subscription.")
    }

    private fun plan(call: Call) = plans.firstOrNull { it.getString("planCode") == call.body.getString("planCode") && it.getString("planVersion") == call.body.getString("planVersion") }
        ?: refuse(404, "PLAN_NOT_FOUND", "No such plan.")

    private fun sitePlan(call: Call): JSONObject {
        call.requireRole("IOT_ADMIN", "ADMIN")
        return sitePlans.firstOrNull { it.getString("id") == call["id"] } ?: refuse(404, "SITE_PLAN_NOT_FOUND", "No such site plan.")
    }

    private fun calibrationDevice(call: Call): Device {
        call.requireRole("IOT_ADMIN", "ADMIN")
        return cloud.fleet.devices.firstOrNull { it.id == call["device"] } ?: refuse(404, "DEVICE_NOT_FOUND", "No such device.")
    }

    private fun values(deviceId: String) = calibrations.getOrPut(deviceId) { mutableMapOf("voltageGain" to "1.000", "currentGain" to "1.000", "powerOffsetWatts" to "0") }

    private fun calibration(call: Call) = calibrationDevice(call).let { device ->
        json("deviceId" to device.id, "displayName" to device.displayName, "values" to values(device.id), "changes" to calibrationChanges[device.id].orEmpty())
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
