// Part of the cloud stand-in (see CloudStandIn.kt): devices, their groups and the simulated field
// controllers behind them.
package standin

import java.time.Instant
import java.time.Duration
import java.time.LocalDate
import org.json.JSONObject

/** A controller's NVM as blocks of settings; block 0 asks for all of them. */
fun controllerSettings(sw1Mode: String, sw1ToDate: LocalDate, sw2Mode: String, sw2ToDate: LocalDate): Map<Int, Map<String, Any?>> {
    fun schedule(output: Int, mode: String, to: LocalDate) = (1..4).flatMap { slot ->
        listOf("onTime${output}_$slot" to if (slot == 1) "06:00" else "", "offTime${output}_$slot" to if (slot == 1) "09:30" else "")
    }.toMap() + mapOf("sw${output}SwtMode" to mode, "sw${output}FromDate" to to.minusMonths(3).toString(), "sw${output}ToDate" to to.toString())
    return mapOf(
        1 to mapOf("appSystemCtrl" to true, "appSchSwtCtrl" to true, "SW1_MODE" to "SCHEDULE"),
        2 to mapOf("messagesEnabled" to true, "callsEnabled" to true),
        3 to mapOf("audioLang" to "te"),
        4 to mapOf("motorCheckEnabled" to true, "noOfMotorsRunning" to 1),
        5 to mapOf("powerLostCall" to true, "scheduledSwtCall" to false, "WifiStatusMess" to true, "wifiLossCall" to false, "capacitorFaultCall" to true, "PFmessage" to false),
        6 to mapOf("mobileNumber1" to "+919000000001", "mobileNumber2" to "", "mobileNumber3" to ""),
        7 to mapOf("electricianNumber" to "+919000000003", "electricianCall" to true, "elecMotStop" to true, "elecLeak" to true, "elecSense" to 30),
        8 to mapOf("feedTimeMin" to 15, "ownerNumber" to "+919000000001"),
        9 to schedule(1, sw1Mode, sw1ToDate),
        10 to schedule(2, sw2Mode, sw2ToDate),
        11 to (1..5).associate { "pfCap$it" to 2.5 },
        12 to mapOf("meterId" to "M-1001", "currentSensorAmps" to 30, "setupMode" to false, "Fusefail_GenON" to false),
        13 to mapOf("historyUvVolt" to 180, "historyOvVolt" to 260),
        14 to listOf("buzzPwrLost", "buzzMotor", "buzzGenStart", "buzzGenStop", "buzzFuse", "buzzCap", "buzzWifi", "buzzGsm", "buzzLora", "buzzRtc").associateWith { true },
        15 to mapOf("network" to "GSM", "tx_id" to 11, "rx_id" to 12),
        16 to mapOf("fuelTankPct" to 80.0, "fuelTankKwh" to 40.0),
        17 to mapOf("generatorAvailable" to true),
    )
}

class Device(
    val id: String,
    val deviceId: String,
    var displayName: String,
    var ownerId: String?,
    val customerId: String,
    var online: Boolean,
    val claimCode: String,
    val blocks: Map<Int, Map<String, Any?>>,
) {
    /** The controller's own settings, as it holds them. */
    val nvm: MutableMap<String, Any?> = blocks.values.fold(mutableMapOf()) { all, block -> all.apply { putAll(block) } }

    /** What the cloud last received from the controller. */
    val reported = mutableMapOf<String, Any?>()
    var reportedAt: String? = null
    var fullReadbackComplete = false
    var sw1Label = "SW1"
    var sw2Label = "SW2"
    var sw1On: Boolean = false
    var sw2On: Boolean = false
    var feedActive = false
    var fuelPercent = 64.5
    var fuelResetAt: String? = null
    var lastSeenAt: String? = null
    var desiredRevision = 1L
    var reportedRevision = 1L
    var result = "APPLIED"
    var error: String? = null
    var write: Map<String, Any?>? = null
    var writePolls = 0
    var readbackBlock: Int? = null
    var readbackPolls = 0
    var fuelReset: Command? = null
    val commands = mutableMapOf<String, Command>()

    /** Samples kept per history kind, each with its observedAt. */
    val history = mutableMapOf<String, MutableList<JSONObject>>()

    fun toJson() = json(
        "id" to id, "deviceId" to deviceId, "customerId" to customerId, "displayName" to displayName,
        "online" to online, "firmwareVersion" to "4.2.0", "lastSeenAt" to lastSeenAt,
    )
}

/** A command published to a controller; it acts on the second status poll after publication. */
class Command(val id: String, val kind: String, val body: JSONObject) {
    var polls = 0
    var state = "PUBLISHED"
    var actualOn: Boolean? = null
    var actualActive: Boolean? = null
    var errorCode: Int? = null
}

class Group(val id: String, val ownerId: String, val name: String, val deviceIds: MutableList<String> = mutableListOf())

class Fleet(private val cloud: CloudStandIn) {
    val devices = mutableListOf<Device>()
    val groups = mutableListOf<Group>()

    init {
        val today = LocalDate.now()
        fun device(id: String, name: String, owner: String?, online: Boolean, settings: Map<Int, Map<String, Any?>>) =
            Device(id, "APAS-${id.uppercase()}", name, owner, "C-${owner ?: "unclaimed"}", online, "CLAIM-${id.uppercase()}", settings).also { devices += it }
        // The pump house's schedule ends tomorrow, but its configuration has not been read back yet.
        device("dev-1", "Pump House", "u-owner", true, controllerSettings("SEASON", today.plusDays(1), "DAILY", today.plusDays(40)))
            .apply { reported.putAll(blocks.getValue(1)) }
        device("dev-2", "Farm Well", "u-owner", true, controllerSettings("DAILY", today.plusDays(1), "SEASON", today.plusDays(10)))
            .apply { readBack(0) }
        // The orchard went offline with a season schedule that has already ended.
        device("dev-3", "Orchard", "u-owner", false, controllerSettings("SEASON", today.minusDays(1), "DAILY", today.plusDays(30)))
            .apply { readBack(0) }
        device("dev-9", "New Controller", null, true, controllerSettings("DAILY", today.plusDays(90), "DAILY", today.plusDays(90)))
            .apply { readBack(0) }
        groups += Group("grp-north", "u-owner", "North Field", mutableListOf("dev-1"))
        devices.forEach(::seedHistory)
    }

    fun register() {
        registerDevices()
        cloud.route("GET", "owner/fleet") { call ->
            call.requireRole("OWNER", "FIELD_WORKER")
            val visible = visibleDevices(call.user)
            val own = groups.filter { it.ownerId == call.user.id }
            json(
                "groups" to own.map { group -> json("id" to group.id, "name" to group.name, "devices" to visible.filter { it.id in group.deviceIds }.map { it.toJson() }) },
                "ungroupedDevices" to visible.filter { device -> own.none { device.id in it.deviceIds } }.map { it.toJson() },
            )
        }
    }

    fun registerDevices() {
        cloud.route("POST", "owner/groups") { call ->
            call.requireRole("OWNER")
            val name = call.body.getString("name").trim()
            if (name.isEmpty()) refuse(400, "GROUP_NAME_REQUIRED", "Give the group a name.")
            if (groups.any { it.ownerId == call.user.id && it.name.equals(name, true) }) refuse(409, "GROUP_EXISTS", "A group with this name exists.")
            Group(cloud.newId("grp"), call.user.id, name).also { groups += it }.let { json("id" to it.id, "name" to it.name) }
        }
        cloud.route("DELETE", "owner/groups/{group}") { call -> groups.remove(group(call)); null }
        cloud.route("POST", "owner/groups/{group}/devices") { call ->
            val group = group(call)
            val device = device(call, call.body.getString("deviceId"))
            if (device.ownerId != call.user.id) refuse(403, "NOT_DEVICE_OWNER", "Only the owner can group this device.")
            if (device.id in group.deviceIds) refuse(409, "ALREADY_IN_GROUP", "The device is already in this group.")
            group.deviceIds += device.id
            null
        }
        cloud.route("DELETE", "owner/groups/{group}/devices/{device}") { call ->
            if (!group(call).deviceIds.remove(call["device"])) refuse(404, "NOT_IN_GROUP", "The device is not in this group.")
            null
        }
        cloud.route("PUT", "devices/{device}/labels") { call ->
            val device = device(call)
            val labels = listOf("sw1Label", "sw2Label").map { call.body.getString(it).trim() }
            if (labels.any { it.isEmpty() || it.length > 24 }) refuse(400, "INVALID_LABEL", "Output names need 1 to 24 characters.")
            device.sw1Label = labels[0]
            device.sw2Label = labels[1]
            null
        }
        cloud.route("GET", "devices/{device}/status") { call -> status(device(call)) }
        cloud.route("GET", "devices/{device}/configuration") { call -> configuration(device(call)) }
        cloud.route("POST", "devices/{device}/configuration/readback") { call ->
            val device = online(device(call))
            device.readbackBlock = call.body.getInt("blockId")
            device.readbackPolls = 0
            null
        }
        cloud.route("PUT", "devices/{device}/configuration") { call ->
            val device = online(device(call))
            val changes = call.body.getJSONObject("changes").let { c -> c.keys().asSequence().associateWith { c.get(it).takeIf { v -> v != JSONObject.NULL } } }
            changes.keys.firstOrNull { it !in device.nvm }?.let { refuse(400, "UNKNOWN_SETTING", "The controller has no setting $it.") }
            val changed = changes.filter { (key, value) -> device.nvm[key].let { old -> if (old is Number && value is Number) old.toDouble() != value.toDouble() else old != value } }
            if (changed.isNotEmpty()) {
                device.write = (device.write ?: emptyMap()) + changed
                device.writePolls = 0
                device.desiredRevision++
                device.result = "PENDING"
            }
            json("changedKeys" to changed.keys.toList(), "noChanges" to changed.isEmpty())
        }
        cloud.route("POST", "devices/{device}/switch") { call -> publish(device(call), "SWITCH", call.body) }
        cloud.route("POST", "devices/{device}/feed") { call -> publish(device(call), "FEED", call.body) }
        cloud.route("POST", "devices/{device}/credentials") { call ->
            call.requireRole("OWNER")
            publish(online(device(call)), "CREDENTIALS", call.body)
        }
        cloud.route("POST", "devices/{device}/fuel-reset") { call ->
            val device = online(device(call))
            val command = publish(device, "FUEL_RESET", call.body)
            device.fuelReset = device.commands.getValue(command.getString("commandId"))
            json("commandId" to command.getString("commandId"), "fuelPercent" to device.nvm["fuelTankPct"], "tankKwh" to device.nvm["fuelTankKwh"])
        }
        cloud.route("GET", "devices/{device}/commands/{command}") { call ->
            val device = device(call)
            val command = device.commands[call["command"]] ?: refuse(404, "COMMAND_NOT_FOUND", "No such command.")
            if (command.state == "PUBLISHED" && device.online && ++command.polls >= 2) device.act(command)
            json("state" to command.state, "actualOn" to command.actualOn, "actualActive" to command.actualActive, "errorCode" to command.errorCode)
        }
        cloud.route("GET", "devices/{device}/history/{kind}") { call ->
            val from = Instant.parse(call.query.getValue("from"))
            val to = Instant.parse(call.query.getValue("to"))
            if (!to.isAfter(from)) refuse(400, "INVALID_RANGE", "The range must end after it starts.")
            val samples = device(call).history[call["kind"]] ?: refuse(404, "NOT_FOUND", "No such history.")
            samples.filter { Instant.parse(it.optString("observedAt").ifEmpty { it.getString("receivedAt") }).let { at -> !at.isBefore(from) && !at.isAfter(to) } }
        }
    }

    private fun group(call: Call) = groups.firstOrNull { it.id == call["group"] && it.ownerId == call.user.id }
        ?: refuse(404, "GROUP_NOT_FOUND", "No such device group.")

    /** A device that the signed-in user may see. */
    fun device(call: Call, id: String = call["device"]): Device = visibleDevices(call.user).firstOrNull { it.id == id }
        ?: refuse(404, "DEVICE_NOT_FOUND", "No such device on this account.")

    private fun online(device: Device) = device.also { if (!it.online) refuse(409, "DEVICE_OFFLINE", "The controller is offline.") }

    /** An offline controller receives nothing, so its command is never published. */
    private fun publish(device: Device, kind: String, body: JSONObject): JSONObject {
        val command = Command(cloud.newId("cmd"), kind, body)
        if (!device.online) command.state = "NOT_PUBLISHED"
        device.commands[command.id] = command
        return json("commandId" to command.id, "state" to command.state)
    }

    /** The controller carries out a command and acknowledges it. */
    private fun Device.act(command: Command) {
        val body = command.body
        when (command.kind) {
            "SWITCH" -> {
                val output = body.getInt("output")
                if (nvm[if (output == 1) "appSystemCtrl" else "appSchSwtCtrl"] != true) return reject(command, 1)
                if (output == 1) sw1On = body.getBoolean("on") else sw2On = body.getBoolean("on")
                command.actualOn = if (output == 1) sw1On else sw2On
            }
            "FEED" -> {
                if (body.getBoolean("active") && nvm["feedTimeMin"] == 0) return reject(command, 5)
                feedActive = body.getBoolean("active")
                command.actualActive = feedActive
            }
            "CREDENTIALS" -> if ((body.optString("wifiPassword").takeIf { body.has("wifiPassword") }?.length ?: 8) < 8) return reject(command, 2)
            "FUEL_RESET" -> {
                fuelPercent = (nvm["fuelTankPct"] as Number).toDouble()
                fuelResetAt = stamp(fuelResetAt)
                fuelReset = null
            }
        }
        command.state = "ACK_ACCEPTED"
    }

    private fun reject(command: Command, errorCode: Int) {
        command.state = "ACK_REJECTED"
        command.errorCode = errorCode
    }

    /** Each status or configuration poll lets the online controller work on what it was sent. */
    private fun Device.poll() {
        if (!online) return
        fuelReset?.let { if (++it.polls >= 2) act(it) }
        val pending = write
        if (pending != null && ++writePolls >= 2) {
            write = null
            fun kind(value: Any?) = when (value) { is Number -> "number"; is Boolean -> "flag"; else -> value?.javaClass }
            val wrongType = pending.entries.firstOrNull { (key, value) -> value == null || kind(nvm[key]) != kind(value) }
            if (wrongType != null) {
                result = "REJECTED"
                error = "Controller rejected ${wrongType.key}: wrong value type."
            } else {
                nvm.putAll(pending)
                reported.putAll(pending)
                reportedRevision = desiredRevision
                reportedAt = stamp(reportedAt)
                result = "APPLIED"
                error = null
            }
        }
        readbackBlock?.let { if (++readbackPolls >= 2) { readbackBlock = null; readBack(it) } }
    }

    private fun configuration(device: Device) = device.run {
        poll()
        json(
            "desiredRevision" to desiredRevision, "reportedRevision" to reportedRevision, "pending" to (write != null), "result" to result,
            "error" to error, "desired" to nvm + write.orEmpty(), "reported" to reported, "reportedAt" to reportedAt,
            "fullReadbackComplete" to fullReadbackComplete,
        )
    }

    private fun status(device: Device) = device.run {
        poll()
        val live = online
        val schedule = { json("dateMode" to null, "fromDate" to null, "toDate" to null, "windows" to emptyList<Any>()) }
        json(
            "device" to toJson(), "online" to online, "lastSeenAt" to lastSeenAt, "cloudLink" to if (live) "MQTT" else "OFFLINE",
            "voltageVolts" to if (live) 231.4 else null, "totalPowerWatts" to if (live) (if (sw1On) 3700.0 else 0.0) + (if (sw2On) 1500.0 else 0.0) else null,
            "powerFactor" to if (live) 0.93 else null, "powerSource" to if (live) "MAINS" else null,
            "indicators" to json("mains" to live, "generator" to false, "com" to live, "wifi" to false, "lora" to live, "gsm" to live, "rtc" to live, "pzem" to live, "loraGen" to false),
            "sw1On" to sw1On, "sw2On" to sw2On, "sw1Label" to sw1Label, "sw2Label" to sw2Label,
            "sw1AppControlEnabled" to null, "sw2AppControlEnabled" to null, "sw1ControlMode" to null, "sw2ControlMode" to null,
            "sw1Schedule" to schedule(), "sw2Schedule" to schedule(), "controlsAvailable" to live, "feedActive" to feedActive,
            "capacitors" to (1..5).map { json("number" to it, "configuredKvar" to nvm["pfCap$it"], "relayOn" to (live && it <= 2)) },
            "generatorState" to "STOPPED", "generatorRuntimeSeconds" to 5400, "fuelRemainingPercent" to fuelPercent,
            "fuelRemainingKwh" to fuelPercent / 100 * (nvm["fuelTankKwh"] as Number).toDouble(), "fuelResetAt" to fuelResetAt,
            "activeFaults" to emptyList<Any>(), "activeFaultsKnown" to live,
        )
    }

    /** Three days of readings every 15 minutes, and the events of the last ten days. */
    private fun seedHistory(device: Device) {
        val now = cloud.now()
        device.history["telemetry"] = (0 until 3 * 24 * 4).map { i ->
            json("observedAt" to now.minus(Duration.ofMinutes(15L * i)).toString(), "voltageVolts" to 225.0 + i % 10, "totalPowerWatts" to 3700.0, "powerFactor" to 0.93)
        }.reversed().toMutableList()
        device.history["faults"] = (1..5).map { day ->
            json("bit" to 3, "event" to "POWER_LOST", "severity" to "CRITICAL", "state" to if (day % 2 == 0) "CLEARED" else "ACTIVE", "observedAt" to now.minus(Duration.ofDays(day * 2L)).toString())
        }.toMutableList()
        device.history["presence"] = (1..5).map { day ->
            json("state" to if (day % 2 == 0) "ONLINE" else "OFFLINE", "observedAt" to now.minus(Duration.ofDays(day * 2L)).toString())
        }.toMutableList()
        device.history["communications"] = (1..5).map { day ->
            json(
                "id" to "com-${device.id}-$day", "kind" to "CALL", "result" to "ANSWERED", "reason" to "POWER_LOST", "phoneNumber" to "+919000000001",
                "message" to null, "startedAt" to now.minus(Duration.ofDays(day * 2L)).toString(), "answeredAt" to null, "endedAt" to null,
                "durationSeconds" to 20, "receivedAt" to now.minus(Duration.ofDays(day * 2L)).toString(),
            )
        }.toMutableList()
    }

    /** An owner sees the devices it owns; a field worker those it is assigned to. */
    fun visibleDevices(user: User): List<Device> = devices.filter {
        it.ownerId != null && (it.ownerId == user.id || cloud.services.fieldWorkers.any { a -> a.deviceId == it.id && a.userId == user.id })
    }

    /** A controller sends the settings of a block, or of all blocks for block 0. */
    fun Device.readBack(blockId: Int) {
        val keys = if (blockId == 0) nvm.keys else blocks[blockId]?.keys.orEmpty()
        keys.forEach { reported[it] = nvm[it] }
        if (blockId == 0) fullReadbackComplete = true
        reportedAt = stamp(reportedAt)
        lastSeenAt = reportedAt
    }

    /** A time stamp of the server's clock, later than the one given. */
    fun stamp(after: String?): String {
        val now = cloud.now()
        val previous = after?.let(Instant::parse)
        return (if (previous != null && !now.isAfter(previous)) previous.plusMillis(1) else now).toString()
    }
}
