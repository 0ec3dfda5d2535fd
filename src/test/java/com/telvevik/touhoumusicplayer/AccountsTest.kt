/*
 * Drives the sign-in dialog as a user would, checking registration, sign-out and sign-in again,
 * and the wording of backend errors. signIn types into the latest dialog and clicks a button,
 * which by default is "Sign in" but "Create account" while registering.
 */
package com.telvevik.touhoumusicplayer

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress

class AccountsTest : AppTest() {
    private fun signIn(email: String, password: String, button: String = "Sign in") = dialog().run {
        type("Email", email)
        type("Password", password)
        click(button)
    }

    @Test
    fun registerSignOutAndSignInAgain() {
        val screen = launch().window.decorView
        screen.click("Sign in")
        dialog().click("New here? Create an account")
        dialog().type("Name", "Marisa")
        signIn("marisa@example.com", "secret1", "Create account")
        waitFor { "Marisa" in texts(screen) }
        // A newly launched activity also shows the name, so the session outlives the activity that
        // signed in.
        assertTrue("Marisa" in texts(launch().window.decorView))
        screen.click("Marisa")
        dialog().click("Sign out")
        waitFor { "Marisa" !in texts(screen) }
        screen.click("Sign in")
        signIn("marisa@example.com", "secret1")
        waitFor { "Marisa" in texts(screen) }
    }

    @Test
    fun serviceErrorsAreShownAsShortSentences() {
        val activity = launch()
        // The account is made straight through the backend and then signed out, so the dialog can
        // be tried with a wrong password.
        activity.firebase.register("Reimu", "reimu@example.com", "secret1")
        activity.firebase.signOut()
        activity.window.decorView.click("Sign in")
        signIn("reimu@example.com", "wrong-password")
        waitFor { "Invalid password" in texts(dialog()) }
        // The backend's own exception messages, not only the reworded codes, are checked here.
        assertEquals("Email not found", runCatching { activity.firebase.signIn("nobody@example.com", "secret1") }.exceptionOrNull()?.message)
        assertEquals("Weak password", activity.friendlyFirebaseError("WEAK_PASSWORD : Password should be at least 6 characters"))
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        down.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        down.start()
        // Points the backend at a server that answers 503 to every request.
        System.setProperty("firebase.host", "http://127.0.0.1:${down.address.port}")
        assertEquals("Request failed (503)", runCatching { activity.firebase.signIn("reimu@example.com", "secret1") }.exceptionOrNull()?.message)
        down.stop(0)
        // After firebase.apiKey is cleared, a newly launched activity's submit shows
        // NOT_CONFIGURED and sends no request.
        System.clearProperty("firebase.apiKey")
        launch().window.decorView.click("Sign in")
        dialog().click("Sign in")
        assertTrue(MainActivity.NOT_CONFIGURED in texts(dialog()))
    }
}
