/*
 * Stand-in for the app's Firebase project, which can't be had here. An in-memory HTTP server on
 * 127.0.0.1 serves, for real, the Identity Toolkit, token and Firestore REST calls that
 * FirebaseBackend makes; start() points the app at it through the firebase.* system properties.
 */
package com.telvevik.touhoumusicplayer.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseStandIn private constructor() : AutoCloseable {
    private class User(val uid: String, val email: String, val password: String, var name: String)
    private class Failure(val status: Int, message: String) : Exception(message)

    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, User>()
    private val refreshTokens = ConcurrentHashMap<String, User>()
    private val documents = ConcurrentHashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val host = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    /** Lets every ID token run out, as an hour does. */
    fun expireTokens() = sessions.clear()

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val query = form(exchange.requestURI.rawQuery)
        val path = exchange.requestURI.path
        val (status, answer) = try {
            200 to if (path.startsWith("/v1/accounts:") || path == "/v1/token") {
                if (query["key"]?.firstOrNull() != API_KEY) throw Failure(400, "API_KEY_INVALID")
                accounts(path.substringAfter(':'), body)
            } else {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val user = token?.let { sessions[it] ?: throw Failure(401, "UNAUTHENTICATED") }
                // Requests without a token may read any document, and any signed-in user may write
                // anywhere, while real Firestore decides access by the project's security rules.
                if (exchange.requestMethod != "GET" && user == null) throw Failure(403, "PERMISSION_DENIED")
                firestore(exchange.requestMethod, path.substringAfter("/documents/"), query, body)
            }
        } catch (failure: Failure) {
            failure.status to JsonObject().apply {
                add("error", JsonObject().apply { addProperty("code", failure.status); addProperty("message", failure.message) })
            }
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun accounts(call: String, body: JsonObject): JsonObject {
        val email = body["email"]?.asString.orEmpty()
        val password = body["password"]?.asString.orEmpty()
        val user = when (call) {
            "signUp" -> {
                // Any password is taken here, even an empty one, while the real signUp rejects
                // passwords shorter than six characters with WEAK_PASSWORD.
                if (users.containsKey(email)) throw Failure(400, "EMAIL_EXISTS")
                User(newId(), email, password, "").also { users[email] = it }
            }
            "signInWithPassword" -> {
                val user = users[email] ?: throw Failure(400, "EMAIL_NOT_FOUND")
                if (user.password != password) throw Failure(400, "INVALID_PASSWORD")
                user
            }
            "update" -> (sessions[body["idToken"]?.asString] ?: throw Failure(400, "INVALID_ID_TOKEN"))
                .also { it.name = body["displayName"]?.asString ?: it.name }
            "signInWithIdp" -> {
                val google = googleUser(form(body["postBody"]?.asString)["id_token"]?.firstOrNull().orEmpty())
                val googleEmail = google["email"].asString
                users.getOrPut(googleEmail) { User(newId(), googleEmail, "", google["name"].asString) }
            }
            "/v1/token" -> refreshTokens[body["refresh_token"]?.asString] ?: throw Failure(400, "INVALID_REFRESH_TOKEN")
            else -> throw Failure(404, "NOT_FOUND")
        }
        // These ID tokens are random hex strings rather than the signed JWTs the real service
        // issues. They stay valid until expireTokens clears them, whatever expiresIn says.
        val idToken = newId()
        val refreshToken = newId()
        sessions[idToken] = user
        refreshTokens[refreshToken] = user
        return JsonObject().apply {
            // securetoken answers in snake case.
            if (call == "/v1/token") return apply { addProperty("id_token", idToken); addProperty("refresh_token", refreshToken); addProperty("expires_in", "3600") }
            addProperty("localId", user.uid); addProperty("email", user.email); addProperty("displayName", user.name)
            addProperty("idToken", idToken); addProperty("refreshToken", refreshToken); addProperty("expiresIn", "3600")
        }
    }

    /** Reads a token made by [GoogleStandIn.idToken]. */
    private fun googleUser(token: String): JsonObject {
        val payload = token.substringBefore('+')
        if (token.substringAfter('+', "") != digest(payload)) throw Failure(400, "INVALID_IDP_RESPONSE")
        return JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload))).asJsonObject
    }

    private fun firestore(method: String, path: String, query: Map<String, List<String>>, body: JsonObject): JsonObject {
        val fields = body["fields"]?.asJsonObject ?: JsonObject()
        return when (method) {
            "GET" -> if (path.split('/').size % 2 == 0) documents[path] ?: throw Failure(404, "NOT_FOUND") else {
                // Listing orders only by a timestampValue field, whereas real Firestore orders by
                // other field types as well. It cuts the list at pageSize without giving a
                // nextPageToken, so later pages can't be asked for.
                val (field, direction) = (query["orderBy"]?.firstOrNull() ?: "").split(' ') + "asc"
                val listed = documents.filterKeys { it.substringBeforeLast('/') == path }.values
                    .sortedBy { it["fields"].asJsonObject[field]?.asJsonObject?.get("timestampValue")?.asString?.let(Instant::parse) }
                    .let { if (direction == "desc") it.reversed() else it }
                    .take(query["pageSize"]?.firstOrNull()?.toInt() ?: Int.MAX_VALUE)
                JsonObject().apply { if (listed.isNotEmpty()) add("documents", JsonArray().apply { listed.forEach(::add) }) }
            }
            "POST" -> write("$path/${newId()}", fields)
            "PATCH" -> {
                val mask = query["updateMask.fieldPaths"]
                write(path, if (mask == null) fields else (documents[path]?.get("fields")?.asJsonObject?.deepCopy() ?: JsonObject()).apply {
                    mask.forEach { name -> remove(name); fields[name]?.let { add(name, it) } }
                })
            }
            else -> JsonObject().also { documents.remove(path) }
        }
    }

    private fun write(path: String, fields: JsonObject) = JsonObject().apply {
        addProperty("name", "projects/$PROJECT_ID/databases/(default)/documents/$path")
        add("fields", fields)
        documents[path] = this
    }

    companion object {
        const val API_KEY = "stand-in-key"
        const val PROJECT_ID = "stand-in"

        /** Starts a new, empty stand-in and points FirebaseBackend at it. */
        fun start() = FirebaseStandIn().apply {
            // Android's HTTP stack sends PATCH; the JVM's refuses it unless it is in its list of
            // methods, where it takes the place of TRACE (surefire opens java.net for this).
            val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            (methods.get(null) as Array<String>).let { it[it.indexOf("TRACE").coerceAtLeast(it.indexOf("PATCH"))] = "PATCH" }
            server.createContext("/", ::handle)
            server.start()
            System.setProperty("firebase.apiKey", API_KEY)
            System.setProperty("firebase.projectId", PROJECT_ID)
            System.setProperty("firebase.host", host)
        }

        fun digest(payload: String): String =
            Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()))

        private fun newId() = UUID.randomUUID().toString().replace("-", "")

        private fun form(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .groupBy({ URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") })
    }
}
