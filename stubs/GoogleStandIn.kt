/*
 * Stand-in for Google's account picker, which Play services shows on a device and which can't be
 * had here: a fake `credential` system service, registered with Robolectric, that answers
 * getCredential with a Google ID token credential for one account, or with an error.
 */
package com.telvevik.touhoumusicplayer.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.JsonObject
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.util.Base64

object GoogleStandIn {
    /** Email and name as URL-safe Base64, '+', and its digest: what FirebaseStandIn reads. */
    fun idToken(email: String, name: String): String {
        val claims = JsonObject().apply { addProperty("email", email); addProperty("name", name) }
        val payload = Base64.getUrlEncoder().encodeToString(claims.toString().toByteArray())
        return payload + "+" + FirebaseStandIn.digest(payload)
    }

    /** Registers the service; with [error], getCredential fails with that message. */
    fun install(email: String, name: String, error: String? = null) {
        val google = GoogleIdTokenCredential.Builder()
            .setId(email).setDisplayName(name).setIdToken(idToken(email, name)).build()
        val service = Proxy.newProxyInstance(
            ICredentialManager::class.java.classLoader, arrayOf(ICredentialManager::class.java)
        ) { _, method, args ->
            when {
                method.name == "executeGetCredential" -> {
                    val callback = args[1] as IGetCredentialCallback
                    if (error != null) callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, error)
                    else callback.onResponse(GetCredentialResponse(Credential(google.type, google.data)))
                    null
                }
                method.returnType == Boolean::class.javaPrimitiveType -> true
                else -> null
            }
        } as ICredentialManager
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, service)
    }
}
