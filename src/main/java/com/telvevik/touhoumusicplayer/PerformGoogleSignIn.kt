/*
 * Signs the user in with Google: Credential Manager shows an account picker, the returned
 * credential becomes a Google ID token, and the token is passed to the app's firebase sign-in on
 * the IO dispatcher. On success the dialog closes and the callback runs, or the screen is rebuilt
 * if there is none; on failure the button is restored and an error is toasted.
 */
package com.telvevik.touhoumusicplayer

import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Native Google sign-in through Android Credential Manager.
 */
internal suspend fun MainActivity.performGoogleSignIn(
    serverClientId: String,
    dialog: Dialog,
    afterSuccess: (() -> Unit)?,
    googleButton: TextView
) {
    try {
        // With filtering off, every Google account on the device is offered, not only ones already
        // authorized.
        val googleOption = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val credentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleOption)
            .build()
        val credentialManager = CredentialManager.create(this@performGoogleSignIn)
        val credentialResponse = credentialManager.getCredential(
            this@performGoogleSignIn,
            credentialRequest
        )
        val credential = credentialResponse.credential
        // Any other credential type throws IllegalStateException here, which the catch turns into
        // a toast.
        check(
            credential is CustomCredential &&
                credential.type ==
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) { "Google did not return a valid sign-in credential." }
        val googleToken = GoogleIdTokenCredential
            .createFrom(credential.data)
            .idToken
        // Execution resumes on the calling context afterward, so the dialog and toast calls run
        // where they started.
        withContext(Dispatchers.IO) { firebase.signInWithGoogle(googleToken) }
        dialog.dismiss()
        Toast.makeText(this@performGoogleSignIn, "Signed in with Google", Toast.LENGTH_SHORT).show()
        if (afterSuccess != null) afterSuccess() else buildScreen()
    } catch (error: Exception) {
        // Coroutine cancellation must propagate rather than show as an error; kotlinx's
        // CancellationException is this same class.
        if (error is CancellationException) throw error
        googleButton.isEnabled = true
        googleButton.text = "G     Continue with Google"
        Toast.makeText(
            this@performGoogleSignIn,
            friendlyFirebaseError(error.message),
            Toast.LENGTH_LONG
        ).show()
    }
}
