// Part of the cloud stand-in (see CloudStandIn.kt): devices, their groups and the simulated field
// controllers behind them.
package standin

import java.time.Instant
import java.time.LocalDate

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

    fun toJson() = json(
        "id" to id, "deviceId" to deviceId, "customerId" to customerId, "displayName" to displayName,
        "online" to online, "firmwareVersion" to "4.2.0", "lastSeenAt" to lastSeenAt,
    )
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
    }

    fun register() {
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
