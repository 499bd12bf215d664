/*
 * Turns each API call into one HTTP request through the private send, then maps the parsed JSON
 * reply into the app's data classes. Public methods build a route and an optional JSONObject body
 * and pass the access token. They then cast the reply with obj() or array() and read fields either
 * strictly with getString, getInt and the like, or leniently with the nullable helpers text, flag,
 * number and whole. The history and command status routes share the private history and
 * commandStatus helpers, while path and query percent-encode identifiers and filter values. Each
 * call opens and closes its own connection, and the only state the class holds is baseUrl.
 */
package com.belririx.apascloud.data

import com.belririx.apascloud.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking client of the APAS Cloud API: JSON over HTTP, the access token as a bearer header.
 * A reply outside 2xx is thrown as ApiException with the code and message of its JSON body.
 * Callers run it off the main thread. The system property apas.api.url replaces the built-in
 * base URL, so runs and tests can point it at this machine.
 */
class ApasApi(
    private val baseUrl: String = System.getProperty("apas.api.url") ?: BuildConfig.APAS_API_BASE_URL
) {
    /**
     * No bearer token is sent because none exists before login; the reply must carry both
     * accessToken and refreshToken, or tokens throws a JSONException.
     */
    fun login(identifier: String, password: String): SessionTokens =
        tokens(send("POST", "auth/login", null, JSONObject().put("identifier", identifier).put("password", password)))

    /**
     * Also sent without a bearer header; the refresh token itself is the credential, and the reply
     * is parsed into a new token pair just as login's is.
     */
    fun refresh(refreshToken: String): SessionTokens =
        tokens(send("POST", "auth/refresh", null, JSONObject().put("refreshToken", refreshToken)))

    /**
     * The reply body is ignored; only a non-2xx status has an effect, by throwing ApiException
     * from send.
     */
    fun logout(refreshToken: String) {
        send("POST", "auth/logout", null, JSONObject().put("refreshToken", refreshToken))
    }

    /**
     * The role string must equal an AccountRole constant name exactly, or valueOf throws
     * IllegalArgumentException; email and phone become null when missing or JSON null.
     */
    fun account(token: String): Account = send("GET", "account", token).obj().let {
        Account(it.getString("id"), it.getString("displayName"), AccountRole.valueOf(it.getString("role")), it.text("email"), it.text("phone"))
    }

    /**
     * The body pairs this phone's installation id with its push token, and the bearer token ties
     * the registration to the signed-in account.
     */
    fun registerPush(token: String, installationId: String, pushToken: String) {
        send("POST", "push/registrations", token, JSONObject().put("installationId", installationId).put("token", pushToken))
    }

    /**
     * The installation id is a path segment, so it goes through path to keep any reserved
     * characters from changing the route.
     */
    fun unregisterPush(token: String, installationId: String) {
        send("DELETE", "push/registrations/${path(installationId)}", token)
    }

    /**
     * Groups and ungrouped devices are both parsed by ownerDevice, so each device entry needs the
     * same fields; a missing groups or ungroupedDevices array throws.
     */
    fun ownerFleet(token: String): OwnerFleet = send("GET", "owner/fleet", token).obj().let { fleet ->
        OwnerFleet(
            fleet.getJSONArray("groups").objects().map { DeviceGroup(it.getString("id"), it.getString("name"), it.getJSONArray("devices").objects().map(::ownerDevice)) },
            fleet.getJSONArray("ungroupedDevices").objects().map(::ownerDevice),
        )
    }

    fun createDeviceGroup(token: String, name: String) {
        send("POST", "owner/groups", token, JSONObject().put("name", name))
    }

    /**
     * Group and device ids here and in the next two methods are path-encoded, so an id holding a
     * slash stays one segment.
     */
    fun deleteDeviceGroup(token: String, groupId: String) {
        send("DELETE", "owner/groups/${path(groupId)}", token)
    }

    fun addDeviceToGroup(token: String, groupId: String, deviceId: String) {
        send("POST", "owner/groups/${path(groupId)}/devices", token, JSONObject().put("deviceId", deviceId))
    }

    fun removeDeviceFromGroup(token: String, groupId: String, deviceId: String) {
        send("DELETE", "owner/groups/${path(groupId)}/devices/${path(deviceId)}", token)
    }

    /**
     * Both labels are always sent together, even if only one of them changed.
     */
    fun updateOutputLabels(token: String, deviceId: String, sw1Label: String, sw2Label: String) {
        send("PUT", "devices/${path(deviceId)}/labels", token, JSONObject().put("sw1Label", sw1Label).put("sw2Label", sw2Label))
    }

    /**
     * Fields read with getString, getBoolean or getJSONObject must be present and non-null or a
     * JSONException is thrown; fields read through text, flag, number or whole turn into null when
     * the key is missing or holds JSON null.
     */
    fun deviceStatus(token: String, deviceId: String): DeviceStatus = send("GET", "devices/${path(deviceId)}/status", token).obj().let { s ->
        val indicators = s.getJSONObject("indicators")
        DeviceStatus(
            device = ownerDevice(s.getJSONObject("device")),
            online = s.getBoolean("online"),
            lastSeenAt = s.text("lastSeenAt"),
            cloudLink = s.getString("cloudLink"),
            voltageVolts = s.number("voltageVolts"),
            totalPowerWatts = s.number("totalPowerWatts"),
            powerFactor = s.number("powerFactor"),
            powerSource = s.text("powerSource"),
            indicators = StatusIndicators(
                indicators.flag("mains"), indicators.flag("generator"), indicators.flag("com"), indicators.flag("wifi"),
                indicators.flag("lora"), indicators.flag("gsm"), indicators.flag("rtc"), indicators.flag("pzem"), indicators.flag("loraGen"),
            ),
            sw1On = s.flag("sw1On"),
            sw2On = s.flag("sw2On"),
            sw1Label = s.getString("sw1Label"),
            sw2Label = s.getString("sw2Label"),
            sw1AppControlEnabled = s.flag("sw1AppControlEnabled"),
            sw2AppControlEnabled = s.flag("sw2AppControlEnabled"),
            sw1ControlMode = s.text("sw1ControlMode"),
            sw2ControlMode = s.text("sw2ControlMode"),
            sw1Schedule = schedule(s.getJSONObject("sw1Schedule")),
            sw2Schedule = schedule(s.getJSONObject("sw2Schedule")),
            controlsAvailable = s.getBoolean("controlsAvailable"),
            feedActive = s.flag("feedActive"),
            capacitors = s.getJSONArray("capacitors").objects().map { CapacitorStep(it.getInt("number"), it.number("configuredKvar"), it.flag("relayOn")) },
            generatorState = s.text("generatorState"),
            generatorRuntimeSeconds = s.whole("generatorRuntimeSeconds"),
            fuelRemainingPercent = s.number("fuelRemainingPercent"),
            fuelRemainingKwh = s.number("fuelRemainingKwh"),
            fuelResetAt = s.text("fuelResetAt"),
            activeFaults = s.getJSONArray("activeFaults").objects().map { ActiveFault(it.getString("event"), it.getString("severity"), it.getString("raisedAt")) },
            activeFaultsKnown = s.getBoolean("activeFaultsKnown"),
        )
    }

    /**
     * desiredRevision and reportedRevision are required longs; desired and reported go through
     * toMap, so JSON null values become Kotlin null and nested objects or arrays stay as org.json
     * values.
     */
    fun configurationStatus(token: String, deviceId: String): ConfigurationStatus =
        send("GET", "devices/${path(deviceId)}/configuration", token).obj().let {
            ConfigurationStatus(
                it.getLong("desiredRevision"), it.getLong("reportedRevision"), it.getBoolean("pending"), it.getString("result"), it.text("error"),
                it.getJSONObject("desired").toMap(), it.getJSONObject("reported").toMap(), it.text("reportedAt"), it.getBoolean("fullReadbackComplete"),
            )
        }

    /**
     * Only the block number is sent; the reply body is not read.
     */
    fun requestConfigurationReadback(token: String, deviceId: String, blockId: Int) {
        send("POST", "devices/${path(deviceId)}/configuration/readback", token, JSONObject().put("blockId", blockId))
    }

    fun updateConfiguration(token: String, deviceId: String, changes: Map<String, Any?>): ConfigurationSaveResult {
        // A null value is sent as JSONObject.NULL so the key stays in the body as an explicit
        // null; a plain put with null would drop the key. For example, a map with "a" to null is
        // sent as {"changes":{"a":null}}.
        val body = JSONObject().put("changes", JSONObject().also { json -> changes.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) } })
        return send("PUT", "devices/${path(deviceId)}/configuration", token, body).obj().let {
            ConfigurationSaveResult(it.getJSONArray("changedKeys").strings(), it.getBoolean("noChanges"))
        }
    }

    /**
     * The reply carries a commandId, which switchCommandStatus takes to poll the command's
     * progress.
     */
    fun requestSwitch(token: String, deviceId: String, output: Int, on: Boolean): PublishedCommand =
        published(send("POST", "devices/${path(deviceId)}/switch", token, JSONObject().put("output", output).put("on", on)))

    /**
     * state is required, while actualOn may be null.
     */
    fun switchCommandStatus(token: String, deviceId: String, commandId: String): SwitchCommandStatus =
        commandStatus(token, deviceId, commandId).let { SwitchCommandStatus(it.getString("state"), it.flag("actualOn")) }

    fun requestFeed(token: String, deviceId: String, active: Boolean): PublishedCommand =
        published(send("POST", "devices/${path(deviceId)}/feed", token, JSONObject().put("active", active)))

    /**
     * errorCode is read as a Long through whole and then narrowed to Int, and it is null when
     * missing.
     */
    fun feedCommandStatus(token: String, deviceId: String, commandId: String): FeedCommandStatus =
        commandStatus(token, deviceId, commandId).let { FeedCommandStatus(it.getString("state"), it.flag("actualActive"), it.whole("errorCode")?.toInt()) }

    /**
     * An empty JSONObject is posted, so the request still carries a "{}" body and a JSON content
     * type; fuelPercent and tankKwh are required doubles.
     */
    fun resetFuel(token: String, deviceId: String): FuelResetCommand =
        send("POST", "devices/${path(deviceId)}/fuel-reset", token, JSONObject()).obj().let {
            FuelResetCommand(it.getString("commandId"), it.getDouble("fuelPercent"), it.getDouble("tankKwh"))
        }

    fun updateCredentials(token: String, deviceId: String, wifiSsid: String?, wifiPassword: String?, blaName: String?, blaPassword: String?): PublishedCommand {
        // JSONObject.put with a null value removes the key, so each null argument is left out of
        // the body altogether instead of being sent as JSON null.
        val body = JSONObject().put("wifiSsid", wifiSsid).put("wifiPassword", wifiPassword).put("blaName", blaName).put("blaPassword", blaPassword)
        return published(send("POST", "devices/${path(deviceId)}/credentials", token, body))
    }

    fun credentialCommandStatus(token: String, deviceId: String, commandId: String): CredentialCommandStatus =
        commandStatus(token, deviceId, commandId).let { CredentialCommandStatus(it.getString("state"), it.whole("errorCode")?.toInt()) }

    /**
     * from and to are passed through unchanged as query values; each of the three readings may be
     * null in a sample.
     */
    fun telemetryHistory(token: String, deviceId: String, from: String, to: String): List<TelemetrySample> =
        history(token, deviceId, "telemetry", from, to).map {
            TelemetrySample(it.getString("observedAt"), it.number("voltageVolts"), it.number("totalPowerWatts"), it.number("powerFactor"))
        }

    /**
     * bit, event, severity, state and observedAt are all required in every fault entry.
     */
    fun faultHistory(token: String, deviceId: String, from: String, to: String): List<FaultEvent> =
        history(token, deviceId, "faults", from, to).map {
            FaultEvent(it.getInt("bit"), it.getString("event"), it.getString("severity"), it.getString("state"), it.getString("observedAt"))
        }

    fun presenceHistory(token: String, deviceId: String, from: String, to: String): List<PresenceEvent> =
        history(token, deviceId, "presence", from, to).map { PresenceEvent(it.getString("state"), it.getString("observedAt")) }

    /**
     * Nine of the eleven fields are required or parsed by position, so their order must match the
     * CommunicationEvent constructor; durationSeconds is read as a nullable Long.
     */
    fun communicationHistory(token: String, deviceId: String, from: String, to: String): List<CommunicationEvent> =
        history(token, deviceId, "communications", from, to).map {
            CommunicationEvent(
                it.getString("id"), it.getString("kind"), it.getString("result"), it.getString("reason"), it.getString("phoneNumber"), it.text("message"),
                it.text("startedAt"), it.text("answeredAt"), it.text("endedAt"), it.whole("durationSeconds"), it.getString("receivedAt"),
            )
        }

    /**
     * Both the active and pending arrays must be present, though either may be empty.
     */
    fun fieldWorkers(token: String): FieldWorkerList = send("GET", "owner/field-workers", token).obj().let { list ->
        FieldWorkerList(
            list.getJSONArray("active").objects().map {
                FieldWorkerAssignment(
                    it.getString("userId"), it.getString("email"), it.getString("displayName"), it.getString("deviceId"),
                    it.getString("deviceUid"), it.getString("deviceName"), it.text("customerId"), it.text("contactPhone"),
                )
            },
            list.getJSONArray("pending").objects().map {
                PendingFieldWorker(
                    it.getString("id"), it.getString("email"), it.getString("expiresAt"), it.getString("deviceId"),
                    it.getString("deviceUid"), it.getString("deviceName"), it.text("contactPhone"),
                )
            },
        )
    }

    fun inviteFieldWorker(token: String, deviceId: String, email: String, phone: String?) {
        // A missing phone is sent as an explicit JSON null, unlike updateCredentials, where null
        // fields are left out.
        send("POST", "owner/field-workers", token, JSONObject().put("deviceId", deviceId).put("email", email).put("phone", phone ?: JSONObject.NULL))
    }

    fun removeFieldWorker(token: String, deviceId: String, userId: String) {
        // Both the device id and the user id are path-encoded segments of one route.
        send("DELETE", "owner/field-workers/${path(deviceId)}/${path(userId)}", token)
    }

    fun cancelFieldWorkerInvitation(token: String, invitationId: String) {
        send("DELETE", "owner/field-worker-invitations/${path(invitationId)}", token)
    }

    /**
     * In active entries only email and customerId may be null; in pending entries only customerId
     * may be null.
     */
    fun electricians(token: String): ElectricianList = send("GET", "owner/electricians", token).obj().let { list ->
        ElectricianList(
            list.getJSONArray("active").objects().map {
                ElectricianAssignment(
                    it.getString("assignmentId"), it.getString("deviceId"), it.getString("providerName"), it.text("email"),
                    it.getString("deviceUid"), it.getString("deviceName"), it.text("customerId"),
                )
            },
            list.getJSONArray("pending").objects().map {
                PendingElectrician(
                    it.getString("id"), it.getString("deviceId"), it.getString("email"), it.getString("expiresAt"),
                    it.getString("deviceUid"), it.getString("deviceName"), it.text("customerId"),
                )
            },
        )
    }

    fun inviteElectrician(token: String, deviceId: String, email: String) {
        send("POST", "owner/electricians", token, JSONObject().put("deviceId", deviceId).put("email", email))
    }

    fun removeElectrician(token: String, assignmentId: String) {
        send("DELETE", "owner/electricians/${path(assignmentId)}", token)
    }

    fun cancelElectricianInvitation(token: String, invitationId: String) {
        send("DELETE", "owner/electrician-invitations/${path(invitationId)}", token)
    }

    /**
     * The reply must be a top-level JSON array; an object or an empty body makes the array() cast
     * throw.
     */
    fun subscriptions(token: String): List<CommercialSubscription> = send("GET", "subscriptions", token).array().objects().map {
        CommercialSubscription(
            it.getString("id"), it.getString("externalId"), it.getString("customerId"), it.getString("planCode"), it.getString("planVersion"),
            it.getString("planName"), it.getString("state"), it.text("activationUrl"), it.text("managementUrl"), it.text("effectiveFrom"),
            it.text("effectiveUntil"), it.text("cancellationEffectiveAt"), it.text("nextBillingAt"), it.getString("updatedAt"),
            it.getJSONArray("devices").objects().map { device -> SubscriptionDevice(device.getString("deviceId"), device.getString("displayName")) },
            it.getString("safetyNotice"),
        )
    }

    /**
     * Prices are read as integer minor units through getInt, while gstRate is a double.
     */
    fun subscriptionPlans(token: String): CommercialCatalogue = send("GET", "subscriptions/plans", token).obj().let { catalogue ->
        CommercialCatalogue(
            catalogue.getJSONArray("plans").objects().map {
                CommercialPlan(
                    it.getString("planVersion"), it.getString("planCode"), it.getInt("version"), it.getString("modelCode"),
                    it.getString("agreementVersion"), it.getString("agreementHash"), it.getString("title"), it.getInt("durationMonths"),
                    it.getString("billingInterval"), it.getInt("amountMinor"), it.getString("currency"), it.getDouble("gstRate"),
                    it.getInt("deviceLimit"), it.getInt("trialDays"), it.getJSONArray("features").strings(), it.getInt("securityDepositMinor"),
                    it.getInt("installationMinor"), it.getInt("contractValueMinor"), it.getJSONArray("customerResponsibilities").strings(),
                    it.getJSONArray("belririxResponsibilities").strings(),
                )
            },
            catalogue.getJSONArray("models").objects().map { CommercialModel(it.getString("modelCode"), it.getString("title"), it.getString("availability")) },
        )
    }

    /**
     * planBody supplies only planCode and planVersion, and the device id is added to that same
     * body; the server's message string is returned.
     */
    fun startSubscription(token: String, deviceId: String, plan: CommercialPlan): String =
        message(send("POST", "subscriptions", token, planBody(plan).put("deviceId", deviceId)))

    /**
     * Returns the authorizationUrl from the reply; the body is an empty object.
     */
    fun activateSubscription(token: String, id: String): String =
        send("POST", "subscriptions/${path(id)}/activate", token, JSONObject()).obj().getString("authorizationUrl")

    /**
     * The cancellation reason is sent as given, and the server's message string is returned.
     */
    fun cancelSubscription(token: String, id: String, reason: String): String =
        message(send("POST", "subscriptions/${path(id)}/cancel", token, JSONObject().put("reason", reason)))

    fun withdrawSubscriptionCancellation(token: String, id: String): String =
        message(send("POST", "subscriptions/${path(id)}/withdraw-cancellation", token, JSONObject()))

    /** The server's whole reply: a message, and an authorizationUrl when the change needs one. */
    fun changeSubscriptionPlan(token: String, id: String, plan: CommercialPlan, offerCode: String): JSONObject =
        send("POST", "subscriptions/${path(id)}/change-plan", token, planBody(plan).put("offerCode", offerCode)).obj()

    /**
     * The list and the single-item create call share the referral mapper, so both replies carry
     * the same fields.
     */
    fun referrals(token: String): List<OwnerReferral> = send("GET", "referrals", token).array().objects().map(::referral)

    fun createReferral(token: String): OwnerReferral = referral(send("POST", "referrals", token, JSONObject()).obj())

    /**
     * The claim route is not under a device id; the id and claim code travel in the body instead.
     */
    fun submitDeviceClaim(token: String, deviceId: String, claimCode: String): String =
        message(send("POST", "devices/claims", token, JSONObject().put("deviceId", deviceId).put("claimCode", claimCode)))

    /**
     * bankState and bankAccountLast4 may be null; assignments and payouts are required arrays, and
     * netMinor is read as a Long.
     */
    fun serviceProviderAccount(token: String): ServiceProviderAccount = send("GET", "provider/account", token).obj().let { account ->
        ServiceProviderAccount(
            account.getString("id"), account.getString("displayName"), account.text("bankState"), account.text("bankAccountLast4"),
            account.getJSONArray("assignments").objects().map {
                ProviderAssignment(it.getString("id"), it.getString("deviceId"), it.getString("displayName"), it.text("customerId"), it.getBoolean("online"), it.text("lastSeenAt"))
            },
            account.getJSONArray("payouts").objects().map {
                ProviderPayout(
                    it.getString("statementId"), it.getString("paymentMonth"), it.getInt("eligibleDeviceCount"), it.getLong("netMinor"),
                    it.getString("currency"), it.getString("state"), it.text("paymentReference"),
                )
            },
        )
    }

    fun submitProviderBank(token: String, accountHolder: String, bankName: String, accountNumber: String, ifsc: String, branch: String, accountType: String) {
        // Every bank field is a required String, so every key is always present in the body.
        val body = JSONObject().put("accountHolder", accountHolder).put("bankName", bankName).put("accountNumber", accountNumber)
            .put("ifsc", ifsc).put("branch", branch).put("accountType", accountType)
        send("POST", "provider/bank", token, body)
    }

    /**
     * The reply echoes the email and adds expiresAt and setupToken, all required.
     */
    fun inviteOwner(token: String, email: String): TechnicianInvitation =
        send("POST", "technician/invitations", token, JSONObject().put("email", email)).obj().let {
            TechnicianInvitation(it.getString("email"), it.getString("expiresAt"), it.getString("setupToken"))
        }

    fun sitePlans(token: String): List<SitePlan> = send("GET", "site-plans", token).array().objects().map(::sitePlan)

    /**
     * Optional googleMapsUrl and generatorModulePowerSource are sent as explicit JSON null when
     * absent; the reply is mapped by the same sitePlan helper as the list.
     */
    fun createSitePlan(token: String, draft: SitePlanDraft): SitePlan {
        // Each board becomes an object with its name, motor count and horsepower, in draft order.
        val boards = JSONArray(draft.boards.map { JSONObject().put("name", it.name).put("motorCount", it.motorCount).put("motorHorsePower", it.motorHorsePower) })
        val body = JSONObject().put("customerName", draft.customerName).put("address", draft.address).put("phone", draft.phone)
            .put("email", draft.email).put("googleMapsUrl", draft.googleMapsUrl ?: JSONObject.NULL).put("boards", boards)
            .put("generatorCount", draft.generatorCount).put("wifiAvailable", draft.wifiAvailable).put("mobileProvider", draft.mobileProvider)
            .put("generatorModuleRequired", draft.generatorModuleRequired)
            .put("generatorModulePowerSource", draft.generatorModulePowerSource ?: JSONObject.NULL).put("wireMeters", draft.wireMeters)
        return sitePlan(send("POST", "site-plans", token, body).obj())
    }

    fun reviewSitePlan(token: String, id: String) {
        send("POST", "site-plans/${path(id)}/review", token, JSONObject())
    }

    /** Each item is its description, quantity and unit price in minor units. */
    fun sendSitePlanQuotation(token: String, id: String, items: List<Triple<String, Int, Int>>, taxBasisPoints: Int, validUntil: String, notes: String) {
        // A Triple of ("Cable", 3, 1500) becomes
        // {"description":"Cable","quantity":3,"unitMinor":1500}.
        val lines = JSONArray(items.map { (description, quantity, unitMinor) -> JSONObject().put("description", description).put("quantity", quantity).put("unitMinor", unitMinor) })
        // Tax is sent in basis points, so 1800 stands for 18.00 percent.
        val body = JSONObject().put("items", lines).put("taxBasisPoints", taxBasisPoints).put("validUntil", validUntil).put("notes", notes)
        send("POST", "site-plans/${path(id)}/quotation", token, body)
    }

    /**
     * An empty search is still sent, as "search=" with no value; query form-encodes, so "pump 2"
     * is sent as "pump+2".
     */
    fun administrativeDevices(token: String, search: String = ""): List<AdministrativeDevice> =
        send("GET", "admin/devices?search=${query(search)}", token).array().objects().map {
            AdministrativeDevice(it.getString("id"), it.getString("deviceId"), it.getString("displayName"), it.text("customerId"), it.getBoolean("online"), it.text("lastSeenAt"))
        }

    fun administrativeUsers(token: String): List<AdministrativeUser> = send("GET", "admin/users", token).array().objects().map {
        AdministrativeUser(it.getString("id"), it.getString("displayName"), it.getString("role"), it.text("email"), it.text("phone"))
    }

    /**
     * Both filters are always present in the query string, each empty when not given.
     */
    fun administrativeAudit(token: String, actor: String = "", action: String = ""): List<AdministrativeAuditEntry> =
        send("GET", "admin/audit?actor=${query(actor)}&action=${query(action)}", token).array().objects().map {
            AdministrativeAuditEntry(
                it.getString("id"), it.getString("action"), it.getString("targetType"), it.text("targetId"), it.text("actorName"),
                it.text("actorRole"), it.getString("createdAt"), it.text("requestId"),
            )
        }

    /**
     * An empty JSON object is posted; the target user is named only in the path.
     */
    fun sendPasswordReset(token: String, userId: String) {
        send("POST", "admin/users/${path(userId)}/password-reset", token, JSONObject())
    }

    /**
     * Each entry of the values object is read with getString into a map keyed by parameter name;
     * every field of a change entry is required.
     */
    fun administrativeCalibration(token: String, deviceId: String): AdministrativeCalibration =
        send("GET", "admin/calibration/${path(deviceId)}", token).obj().let { calibration ->
            val values = calibration.getJSONObject("values")
            AdministrativeCalibration(
                calibration.getString("deviceId"), calibration.getString("displayName"),
                values.keys().asSequence().associateWith { values.getString(it) },
                calibration.getJSONArray("changes").objects().map {
                    CalibrationChange(
                        it.getString("id"), it.getString("parameter"), it.getString("oldValue"), it.getString("newValue"),
                        it.getString("reason"), it.getString("state"), it.getString("actorName"), it.getString("createdAt"),
                    )
                },
            )
        }

    /**
     * Posted under the same admin/calibration route as updateAdministrativeCalibration; the
     * reply's id, expiresAt and callerPhoneLast4 are all required.
     */
    fun authorizeNvmCall(token: String, deviceId: String, callerPhone: String, recordingReference: String): NvmCallAuthorization {
        val body = JSONObject().put("callerPhone", callerPhone).put("recordingReference", recordingReference)
        return send("POST", "admin/calibration/${path(deviceId)}/call-authorizations", token, body).obj().let {
            NvmCallAuthorization(it.getString("id"), it.getString("expiresAt"), it.getString("callerPhoneLast4"))
        }
    }

    /**
     * All four body fields are required Strings, so every key is always sent.
     */
    fun updateAdministrativeCalibration(token: String, deviceId: String, parameter: String, value: String, reason: String, authorizationId: String) {
        val body = JSONObject().put("parameter", parameter).put("value", value).put("reason", reason).put("authorizationId", authorizationId)
        send("POST", "admin/calibration/${path(deviceId)}/updates", token, body)
    }

    /**
     * Shared by the switch, feed and credential status calls, which differ only in the fields they
     * read from the returned object.
     */
    private fun commandStatus(token: String, deviceId: String, commandId: String): JSONObject =
        send("GET", "devices/${path(deviceId)}/commands/${path(commandId)}", token).obj()

    /**
     * kind is inserted without encoding, and the only values passed here are fixed literals from
     * this class; from and to are query-encoded.
     */
    private fun history(token: String, deviceId: String, kind: String, from: String, to: String): List<JSONObject> =
        send("GET", "devices/${path(deviceId)}/history/$kind?from=${query(from)}&to=${query(to)}", token).array().objects()

    /**
     * Returns a JSONObject, a JSONArray, or null for an empty 2xx body; a non-2xx status throws
     * ApiException, while network failures propagate as IOException.
     */
    private fun send(method: String, route: String, token: String?, body: JSONObject? = null): Any? {
        // trimEnd removes any trailing slashes, so the base and the route are always joined by
        // exactly one slash.
        val connection = URL(baseUrl.trimEnd('/') + "/" + route).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connecting may take 15 seconds and each read 30; a timeout raises
            // SocketTimeoutException, not ApiException.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            // Without a token no Authorization header is set, which login, refresh and logout rely
            // on.
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // doOutput must be set before outputStream is opened, and the content type is only
                // declared when a body is sent.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8 by default, which matches the charset in
                // the header.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            // Error replies come from errorStream, which can be null when there is no body; the
            // safe call then leaves the text empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // A body that is not JSON parses to null here, so the code and message fall back
                // below.
                val error = runCatching { JSONObject(text) }.getOrNull()
                // optString returns an empty string for a missing key, and takeIf turns that into
                // a fallback. A bare 404 therefore gives code "HTTP_404" and the status line's
                // message, or "HTTP 404" when that is null.
                throw ApiException(
                    status,
                    error?.optString("code")?.takeIf { it.isNotEmpty() } ?: "HTTP_$status",
                    error?.optString("message")?.takeIf { it.isNotEmpty() } ?: connection.responseMessage ?: "HTTP $status",
                )
            }
            // Surrounding whitespace is trimmed before parsing, so a body of only spaces counts as
            // empty.
            val trimmed = text.trim()
            return when {
                // Methods that ignore the reply accept this null; any method that calls obj() or
                // array() on it throws.
                trimmed.isEmpty() -> null
                // A leading bracket selects an array; anything else must parse as an object, or a
                // JSONException is thrown.
                trimmed.startsWith("[") -> JSONArray(trimmed)
                else -> JSONObject(trimmed)
            }
        } finally {
            // Runs after errors too, so the connection is released whether the call returns or
            // throws.
            connection.disconnect()
        }
    }

    /**
     * Both tokens must be present in the reply.
     */
    private fun tokens(reply: Any?): SessionTokens = reply.obj().let { SessionTokens(it.getString("accessToken"), it.getString("refreshToken")) }

    /**
     * Every command-starting call returns the commandId and initial state through this helper.
     */
    private fun published(reply: Any?): PublishedCommand = reply.obj().let { PublishedCommand(it.getString("commandId"), it.getString("state")) }

    private fun message(reply: Any?): String = reply.obj().getString("message")

    /**
     * Only the plan's code and version identify it to the server; price fields are never sent.
     */
    private fun planBody(plan: CommercialPlan): JSONObject = JSONObject().put("planCode", plan.planCode).put("planVersion", plan.planVersion)

    /**
     * Arguments are positional, so this order must match the OwnerDevice constructor; customerId,
     * firmwareVersion and lastSeenAt may be null.
     */
    private fun ownerDevice(it: JSONObject) = OwnerDevice(
        it.getString("id"), it.getString("deviceId"), it.text("customerId"), it.getString("displayName"),
        it.getBoolean("online"), it.text("firmwareVersion"), it.text("lastSeenAt"),
    )

    /**
     * Date mode and dates may be null, and each window's on and off times may be null while its
     * slot is required.
     */
    private fun schedule(it: JSONObject) = OutputSchedule(
        it.text("dateMode"), it.text("fromDate"), it.text("toDate"),
        it.getJSONArray("windows").objects().map { window -> ScheduleWindow(window.getInt("slot"), window.text("on"), window.text("off")) },
    )

    /**
     * benefitMinor is a required Long and sharePath may be null.
     */
    private fun referral(it: JSONObject) = OwnerReferral(
        it.getString("id"), it.getString("code"), it.getString("state"), it.getLong("benefitMinor"),
        it.getString("createdAt"), it.getString("expiresAt"), it.text("sharePath"),
    )

    /**
     * quotedTotalMinor is read through whole, so it stays null while the server reports none.
     */
    private fun sitePlan(it: JSONObject) = SitePlan(
        it.getString("id"), it.getString("planNumber"), it.getString("customerName"), it.getString("state"),
        it.getString("createdAt"), it.whole("quotedTotalMinor"),
    )

    /**
     * URLEncoder form-encodes, turning a space into "+", which a path would keep as a literal
     * plus, so it is swapped for %20: "a b" becomes "a%20b". A real plus is already encoded as %2B
     * and is unaffected.
     */
    private fun path(segment: String) = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    /**
     * Unlike path, this keeps "+" for spaces, which form-style query strings read as a space.
     */
    private fun query(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * An unchecked cast: a null or array reply throws here, not at the call site.
     */
    private fun Any?.obj() = this as JSONObject

    private fun Any?.array() = this as JSONArray

    /**
     * Every element must be an object, or getJSONObject throws.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

    /**
     * isNull is true both for a missing key and for JSON null, so both become Kotlin null.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

    private fun JSONObject.flag(key: String): Boolean? = if (isNull(key)) null else getBoolean(key)

    private fun JSONObject.number(key: String): Double? = if (isNull(key)) null else getDouble(key)

    private fun JSONObject.whole(key: String): Long? = if (isNull(key)) null else getLong(key)

    /**
     * JSONObject.NULL is turned into Kotlin null so callers can test values with plain null
     * checks.
     */
    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> get(key).takeIf { it != JSONObject.NULL } }
}
