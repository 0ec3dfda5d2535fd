/*
 * Signs users in to Firebase Authentication over its REST API, keeps the session in
 * SharedPreferences, and reads and writes per-user playlists and per-track comments in Firestore
 * over HTTP. Every network call goes through request, which blocks until the response is read and
 * throws IllegalStateException with a readable message on any non-2xx status. The sign-in paths
 * pass their responses to saveAccount, which caches the tokens and an expiry time. Methods that
 * need a session call requireAccount or freshAccount, which refresh the ID token once it has
 * expired. Outgoing fields are wrapped by toFirestoreFields, and incoming ones are unwrapped by
 * fromFirestoreFields or by walking the typed JSON directly.
 */
package com.telvevik.touhoumusicplayer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale

class FirebaseBackend(context: Context) {
    /**
     * Holds uid, email, name, idToken, refreshToken and expiresAt. Only saveAccount writes these
     * keys, and signOut clears them.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("firebase_session", Context.MODE_PRIVATE)
    // The system properties point the app at another service, such as a local stand-in.
    private val apiKey = System.getProperty("firebase.apiKey") ?: BuildConfig.FIREBASE_API_KEY
    private val projectId = System.getProperty("firebase.projectId") ?: BuildConfig.FIREBASE_PROJECT_ID

    /**
     * A blank key makes this false. Nothing else here checks it, so requests would still be sent
     * with an empty key.
     */
    fun isConfigured() = apiKey.isNotBlank()

    /**
     * Returns the cached session without any network call or expiry check, so the idToken may be
     * stale. Callers that send it use freshAccount instead. Returns null when no uid is stored.
     */
    fun account(): NativeAccount? {
        val uid = prefs.getString("uid", null) ?: return null
        return NativeAccount(
            uid,
            prefs.getString("email", "").orEmpty(),
            prefs.getString("name", "").orEmpty(),
            prefs.getString("idToken", "").orEmpty(),
            prefs.getString("refreshToken", "").orEmpty()
        )
    }

    fun signIn(email: String, password: String): NativeAccount {
        val result = request(
            "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=$apiKey", "POST",
            json("email" to email, "password" to password, "returnSecureToken" to true)
        )
        return saveAccount(result)
    }

    fun signInWithGoogle(idToken: String): NativeAccount {
        // The Google token is URL-encoded so that any '&' or '=' in it cannot split the form-style
        // postBody into extra fields.
        val postBody = "id_token=${URLEncoder.encode(idToken, Charsets.UTF_8.name())}&providerId=google.com"
        val result = request(
            "https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp?key=$apiKey", "POST",
            JsonObject().apply {
                addProperty("postBody", postBody)
                addProperty("requestUri", "http://localhost")
                addProperty("returnIdpCredential", true)
                addProperty("returnSecureToken", true)
            }
        )
        return saveAccount(result)
    }

    fun register(name: String, email: String, password: String): NativeAccount {
        val created = request(
            "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=$apiKey", "POST",
            json("email" to email, "password" to password, "returnSecureToken" to true)
        )
        // The uid is taken from the signUp response and passed to saveAccount, which uses it when
        // the update response carries no localId.
        val uid = created.get("localId").asString
        val updated = request(
            "https://identitytoolkit.googleapis.com/v1/accounts:update?key=$apiKey", "POST",
            json("idToken" to created.get("idToken").asString, "displayName" to name, "returnSecureToken" to true)
        )
        val account = saveAccount(updated, uid, email, name)
        // This runs after saveAccount because it needs the new idToken. If this write fails, the
        // session is already stored and the exception still reaches the caller.
        request(
            "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/users/${segment(uid)}",
            "PATCH",
            JsonObject().apply {
                add("fields", toFirestoreFields(JsonObject().apply {
                    addProperty("uid", uid); addProperty("email", email)
                    addProperty("displayName", name); addProperty("username", name); add("createdAt", timestampNow())
                }))
            },
            account.idToken
        )
        return account
    }

    /**
     * apply writes asynchronously, but account() sees the cleared values at once.
     */
    fun signOut() = prefs.edit().clear().apply()

    fun playlists(): List<NativePlaylist> {
        val account = requireAccount()
        // Reads one page of at most 100 documents and follows no page token. A missing "documents"
        // array, which is what an empty collection returns, gives an empty list.
        return (request(
            "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/users/${segment(account.uid)}/playlists?pageSize=100",
            "GET", null, account.idToken
        ).getAsJsonArray("documents") ?: JsonArray()).mapNotNull { document ->
            try {
                val fields = document.asJsonObject["fields"].asJsonObject
                val tracks = (fields["tracks"]?.asJsonObject?.get("arrayValue")?.asJsonObject
                    ?.getAsJsonArray("values") ?: JsonArray()).mapNotNull { value ->
                        try {
                            value.asJsonObject["mapValue"]?.asJsonObject?.get("fields")?.asJsonObject
                                ?.get("file")?.asJsonObject?.get("stringValue")?.asString
                        } catch (e: Exception) { null }
                    }
                // The id is the last segment of the document's full resource name, for example
                // ".../playlists/abc" gives "abc".
                NativePlaylist(
                    document.asJsonObject["name"].asString.substringAfterLast('/'),
                    fields["name"]?.asJsonObject?.get("stringValue")?.asString?.takeIf { it.isNotBlank() } ?: "Untitled playlist",
                    tracks
                )
            } catch (e: Exception) { null }
        }.sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    fun addTrackToPlaylist(playlistId: String, track: Track): Boolean {
        val account = requireAccount()
        val documentUrl =
            "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/users/${segment(account.uid)}/playlists/${segment(playlistId)}"
        // If the document has no fields, this starts from an empty track list. A missing document
        // makes request throw.
        val fields = request(documentUrl, "GET", null, account.idToken)["fields"]?.asJsonObject ?: JsonObject()
        // deepCopy gives a separate array to append to before it is sent back.
        val tracks = fields["tracks"]?.asJsonObject?.get("arrayValue")?.asJsonObject
            ?.getAsJsonArray("values")?.deepCopy() ?: JsonArray()
        // Tracks are matched by file only. A duplicate returns false and nothing is written.
        if (tracks.any { value ->
                try {
                    value.asJsonObject["mapValue"].asJsonObject["fields"].asJsonObject["file"]
                        .asJsonObject["stringValue"].asString == track.file
                } catch (e: Exception) { false }
            }) return false
        tracks.add(JsonObject().apply {
            add("mapValue", JsonObject().apply {
                add("fields", toFirestoreFields(JsonObject().apply {
                    addProperty("title", track.title); addProperty("artist", track.artist)
                    addProperty("file", track.file); addProperty("cover", track.cover)
                    addProperty("duration", 0); add("addedAt", timestampNow())
                }))
            })
        })
        // The update mask limits the PATCH to tracks and updatedAt, so fields such as the playlist
        // name are kept.
        request(
            "$documentUrl?updateMask.fieldPaths=tracks&updateMask.fieldPaths=updatedAt",
            "PATCH",
            JsonObject().apply {
                add("fields", JsonObject().apply {
                    // tracks already holds Firestore-typed values, so it is added as-is rather
                    // than passed through toFirestoreFields.
                    add("tracks", JsonObject().apply { add("arrayValue", JsonObject().apply { add("values", tracks) }) })
                    add("updatedAt", timestampNow())
                })
            },
            account.idToken
        )
        return true
    }

    /**
     * Comments can be read signed out. In that case freshAccount gives null, and no Authorization
     * header is sent. The order is newest first, and at most 100 comments are returned.
     */
    fun comments(track: Track): List<NativeComment> = (request(
        "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/songComments/${segment(track.file)}/comments?pageSize=100&orderBy=createdAt%20desc",
        "GET", null, freshAccount()?.idToken
    ).getAsJsonArray("documents") ?: JsonArray()).mapNotNull { document ->
        try {
            val fields = fromFirestoreFields(document.asJsonObject["fields"].asJsonObject)
            NativeComment(
                document.asJsonObject["name"].asString.substringAfterLast('/'), fields["uid"]?.asString.orEmpty(),
                fields["displayName"]?.asString?.takeIf { it.isNotBlank() } ?: "Touhou listener",
                fields["text"]?.asString.orEmpty(), fields["createdAt"]?.asString.orEmpty(),
                fields.has("editedAt")
            )
        } catch (e: Exception) { null }
    }

    fun addComment(track: Track, text: String) {
        val account = requireAccount()
        request(
            "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/songComments/${segment(track.file)}/comments",
            "POST",
            JsonObject().apply {
                add("fields", toFirestoreFields(JsonObject().apply {
                    addProperty("uid", account.uid); addProperty("displayName", account.name.ifBlank { account.email.substringBefore('@') })
                    addProperty("text", text); add("createdAt", timestampNow())
                }))
            },
            account.idToken
        )
    }

    fun editComment(track: Track, comment: NativeComment, text: String) {
        val account = requireAccount()
        // This client-side check stops the request before any network call when the uid differs.
        if (account.uid != comment.uid) error("You can edit only your own comments.")
        request(
            "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/songComments/${segment(track.file)}/comments/${segment(comment.id)}?updateMask.fieldPaths=text&updateMask.fieldPaths=editedAt",
            "PATCH",
            JsonObject().apply {
                add("fields", toFirestoreFields(JsonObject().apply {
                    addProperty("text", text); add("editedAt", timestampNow())
                }))
            },
            account.idToken
        )
    }

    fun deleteComment(track: Track, comment: NativeComment) {
        val account = requireAccount()
        if (account.uid != comment.uid) error("You can delete only your own comments.")
        request(
            "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/songComments/${segment(track.file)}/comments/${segment(comment.id)}",
            "DELETE",
            token = account.idToken
        )
    }

    /**
     * Throws IllegalStateException("Sign in to continue.") when no session is stored. A failed
     * token refresh throws from request instead.
     */
    private fun requireAccount() = freshAccount() ?: error("Sign in to continue.")

    // An ID token lasts about an hour; once it has run out, the refresh token buys a new one.
    private fun freshAccount(): NativeAccount? {
        val account = account() ?: return null
        // A missing expiresAt reads as 0, so a session without one is always refreshed on first
        // use.
        if (System.currentTimeMillis() < prefs.getLong("expiresAt", 0)) return account
        val result = request(
            "https://securetoken.googleapis.com/v1/token?key=$apiKey", "POST",
            json("grant_type" to "refresh_token", "refresh_token" to account.refreshToken)
        )
        // The token endpoint answers with snake_case names, which are renamed here to the keys
        // saveAccount reads. It returns no localId, so the stored uid, email and name are passed
        // as fallbacks.
        return saveAccount(JsonObject().apply {
            add("idToken", result["id_token"]); add("refreshToken", result["refresh_token"]); add("expiresIn", result["expires_in"])
        }, account.uid, account.email, account.name)
    }

    private fun saveAccount(
        result: JsonObject,
        uidFallback: String? = null,
        emailFallback: String? = null,
        nameFallback: String? = null
    ): NativeAccount {
        val uid = result.get("localId")?.asString ?: uidFallback
        // error throws IllegalStateException. Nothing is saved in that case.
        if (uid == null) error("Firebase did not return a user ID.")

        val account = NativeAccount(
            uid = uid,
            email = result.get("email")?.asString ?: emailFallback.orEmpty(),
            name = result.get("displayName")?.asString ?: nameFallback.orEmpty(),
            idToken = result.get("idToken").asString,
            refreshToken = result.get("refreshToken").asString
        )

        prefs.edit()
            .putString("uid", account.uid)
            .putString("email", account.email)
            .putString("name", account.name)
            .putString("idToken", account.idToken)
            .putString("refreshToken", account.refreshToken)
            .putLong("expiresAt", System.currentTimeMillis() + (result["expiresIn"]?.asLong ?: 0) * 1000)
            .apply()

        return account
    }

    private fun request(url: String, method: String, body: JsonObject? = null, token: String? = null): JsonObject {
        val host = System.getProperty("firebase.host")
        val connection = URL(if (host == null) url else host + url.substringAfter(".com")).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 12000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Setting doOutput and writing the body must happen before responseCode is read,
                // because reading it sends the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Error responses come on errorStream, which can be null, and in that case the text is
            // empty.
            val stream =
                if (connection.responseCode in 200..299) connection.inputStream
                else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                // Turns an error code such as EMAIL_NOT_FOUND into "Email not found"
                error(
                    (try {
                        // A body that is not JSON, or that lacks error.message, falls back to the
                        // status text. For example, 404 ends up as "Request failed (404)" after
                        // the transform below.
                        JsonParser.parseString(text).asJsonObject.getAsJsonObject("error")["message"].asString
                    } catch (e: Exception) {
                        "Request failed (${connection.responseCode})"
                    }).replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar {
                        it.uppercase(Locale.ROOT)
                    }
                )
            }
            // A blank success body becomes an empty object, so callers can index it without a null
            // check.
            return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Values that are neither String nor Boolean are sent as their toString text, so 5 would
     * become "5".
     */
    private fun json(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        pairs.forEach { (key, value) ->
            when (value) {
                is String -> addProperty(key, value)
                is Boolean -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }
    }

    // Percent-encodes a value as one path segment, then escapes the percent signs once more.
    private fun segment(value: String) = Uri.encode(value).replace("%", "%25")

    /**
     * Instant.toString gives ISO-8601 UTC text ending in 'Z'. The wrapper object is already in
     * Firestore's typed form.
     */
    private fun timestampNow() = JsonObject().apply {
        addProperty("timestampValue", Instant.now().toString())
    }

    /**
     * Maps plain JSON onto Firestore's typed values. An object carrying timestampValue keeps it, a
     * number becomes integerValue, and everything else, booleans included, becomes stringValue.
     * For example, {"duration":0} becomes {"duration":{"integerValue":0}}.
     */
    private fun toFirestoreFields(source: JsonObject) = JsonObject().apply {
        source.entrySet().forEach { (key, value) ->
            add(key, when {
                value.isJsonObject && value.asJsonObject.has("timestampValue") -> JsonObject().apply {
                    add("timestampValue", value.asJsonObject["timestampValue"])
                }
                value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> JsonObject().apply { add("integerValue", value) }
                else -> JsonObject().apply { add("stringValue", value) }
            })
        }
    }

    /**
     * This does the reverse for string, timestamp and integer values. Any other type keeps its
     * wrapper object, and a wrapper that is not an object throws, which the caller in comments
     * catches.
     */
    private fun fromFirestoreFields(fields: JsonObject) = JsonObject().apply {
        fields.entrySet().forEach { (key, wrapper) ->
            val typed = wrapper.asJsonObject
            add(key, when {
                typed.has("stringValue") -> typed["stringValue"]
                typed.has("timestampValue") -> typed["timestampValue"]
                typed.has("integerValue") -> typed["integerValue"]
                else -> typed
            })
        }
    }
}
