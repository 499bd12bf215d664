// Stand-in for the APAS Cloud server, which is not rebuilt here: a small HTTP server on this
// machine (the JDK's com.sun.net.httpserver on 127.0.0.1 and a free port) that answers the paths
// that the app's ApasApi calls. Its state is kept in memory and every reply is computed from what
// it is sent: seeded accounts with passwords, expiring access tokens renewed with rotating refresh
// tokens, push registrations per installation, and simulated field controllers. Tests and the run
// command start it in their own JVM and point the app at it with the system property apas.api.url.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** An error reply: the HTTP status and the JSON body {code, message}. */
class Refusal(val status: Int, val code: String, message: String) : Exception(message)

fun refuse(status: Int, code: String, message: String): Nothing = throw Refusal(status, code, message)

/** A JSON object from pairs; a null value is written as JSON null, a list as a JSON array. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, wrap(v)) } }

fun wrap(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(wrap(it)) } }
    is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), wrap(v)) } }
    else -> value
}

fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

class User(val id: String, val displayName: String, val role: String, val email: String, val phone: String?, val password: String) {
    fun toJson() = json("id" to id, "displayName" to displayName, "role" to role, "email" to email, "phone" to phone)
}

class Session(val user: User, var accessToken: String, var refreshToken: String, var accessExpiresAt: Instant)

/** One request: its path parameters, query, JSON body and the signed-in user. */
class Call(val params: Map<String, String>, val query: Map<String, String>, val body: JSONObject, private val signedIn: User?) {
    val user: User get() = signedIn!!
    operator fun get(name: String): String = params.getValue(name)

    fun requireRole(vararg roles: String) {
        if (user.role !in roles) refuse(403, "ROLE_NOT_ALLOWED", "This account may not use this function.")
    }
}

class CloudStandIn : AutoCloseable {
    private class Route(val method: String, val pattern: List<String>, val public: Boolean, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var clockOffset = Duration.ZERO
    private val sessions = mutableListOf<Session>()

    val users = listOf(
        User("u-owner", "Ravi Owner", "OWNER", "owner@apas.test", "+919000000001", "owner-pass"),
        User("u-worker", "Sita Field Worker", "FIELD_WORKER", "worker@apas.test", "+919000000002", "worker-pass"),
        User("u-electrician", "Anil Electrician", "ELECTRICIAN", "electrician@apas.test", "+919000000003", "electrician-pass"),
        User("u-technician", "Kiran Technician", "TECHNICIAN", "technician@apas.test", "+919000000004", "technician-pass"),
        User("u-data-admin", "Deepa Data Admin", "DATA_ADMIN", "data.admin@apas.test", null, "data-admin-pass"),
        User("u-iot-admin", "Imran IoT Admin", "IOT_ADMIN", "iot.admin@apas.test", null, "iot-admin-pass"),
        User("u-admin", "Asha Admin", "ADMIN", "admin@apas.test", null, "admin-pass"),
    )

    /** Push registrations: installation id to the user and the push token registered there. */
    val pushRegistrations = mutableMapOf<String, Pair<String, String>>()

    /** While false, the push delivery service refuses new registrations, as when it is down. */
    @Volatile
    var pushServiceAvailable = true

    val accessTokenLifetime: Duration = Duration.ofMinutes(15)
    val fleet = Fleet(this)
    val services = Services(this)

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        route("POST", "auth/login", public = true) { call -> login(call.body.getString("identifier"), call.body.getString("password")) }
        route("POST", "auth/refresh", public = true) { call -> refresh(call.body.getString("refreshToken")) }
        route("POST", "auth/logout", public = true) { call ->
            sessions.removeAll { it.refreshToken == call.body.getString("refreshToken") }
            null
        }
        route("GET", "account") { call -> call.user.toJson() }
        route("POST", "push/registrations") { call ->
            call.requireRole("OWNER", "FIELD_WORKER")
            val token = call.body.getString("token")
            if (!pushServiceAvailable) refuse(503, "PUSH_UNAVAILABLE", "The push delivery service is not reachable.")
            if (token.isBlank()) refuse(400, "PUSH_TOKEN_REQUIRED", "A push token is required.")
            pushRegistrations[call.body.getString("installationId")] = call.user.id to token
            null
        }
        route("DELETE", "push/registrations/{installation}") { call ->
            if (pushRegistrations[call["installation"]]?.first == call.user.id) pushRegistrations.remove(call["installation"])
            null
        }
        fleet.register()
        services.register()
        server.createContext("/api/v1/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "cloud-stand-in").apply { isDaemon = true } }
        server.start()
    }

    fun now(): Instant = Instant.now().plus(clockOffset)

    /** Moves the server's clock forward, so tokens and authorizations expire. */
    fun advanceClock(by: Duration) {
        clockOffset = clockOffset.plus(by)
    }

    fun user(id: String): User = users.firstOrNull { it.id == id } ?: refuse(404, "USER_NOT_FOUND", "No such user.")

    fun newId(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(8)}"

    fun route(method: String, pattern: String, public: Boolean = false, handler: (Call) -> Any?) {
        routes += Route(method, pattern.split('/'), public, handler)
    }

    override fun close() = server.stop(0)

    private fun login(identifier: String, password: String): JSONObject {
        val user = users.firstOrNull { (it.email.equals(identifier.trim(), ignoreCase = true) || it.phone == identifier.trim()) && it.password == password }
            ?: refuse(401, "INVALID_CREDENTIALS", "The identifier or password is wrong.")
        val session = Session(user, token(), token(), now().plus(accessTokenLifetime))
        sessions += session
        return tokens(session)
    }

    private fun refresh(refreshToken: String): JSONObject {
        val session = sessions.firstOrNull { it.refreshToken == refreshToken }
            ?: refuse(401, "INVALID_REFRESH_TOKEN", "The session has ended. Sign in again.")
        session.accessToken = token()
        session.refreshToken = token()
        session.accessExpiresAt = now().plus(accessTokenLifetime)
        return tokens(session)
    }

    private fun tokens(session: Session) = json("accessToken" to session.accessToken, "refreshToken" to session.refreshToken)

    private fun token() = UUID.randomUUID().toString() + UUID.randomUUID().toString()

    private fun signedIn(exchange: HttpExchange): User {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: refuse(401, "UNAUTHENTICATED", "Sign in first.")
        val session = sessions.firstOrNull { it.accessToken == token }
            ?: refuse(401, "INVALID_ACCESS_TOKEN", "The access token is not known.")
        if (!now().isBefore(session.accessExpiresAt)) refuse(401, "ACCESS_TOKEN_EXPIRED", "The access token has expired.")
        return session.user
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val segments = exchange.requestURI.path.removePrefix("/api/v1/").trimEnd('/').split('/')
            val candidates = routes.filter { it.pattern.size == segments.size && it.pattern.indices.all { i -> it.pattern[i].startsWith("{") || it.pattern[i] == segments[i] } }
            val route = candidates.firstOrNull { it.method == exchange.requestMethod }
                ?: refuse(if (candidates.isEmpty()) 404 else 405, "NOT_FOUND", "No such path.")
            val params = route.pattern.indices.filter { route.pattern[it].startsWith("{") }.associate { route.pattern[it].trim('{', '}') to segments[it] }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { refuse(400, "BAD_JSON", "The body is not a JSON object.") }
            // One request at a time: the handlers share the stand-in's state.
            200 to synchronized(this) { route.handler(Call(params, query, body, if (route.public) null else signedIn(exchange))) }
        } catch (refusal: Refusal) {
            refusal.status to json("code" to refusal.code, "message" to refusal.message)
        } catch (error: Exception) {
            400 to json("code" to "BAD_REQUEST", "message" to (error.message ?: "The request could not be read."))
        }
        val bytes = (if (reply == null) "" else wrap(reply).toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (bytes.isEmpty() && status == 200) 204 else status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
