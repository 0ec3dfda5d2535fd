/*
 * Checks the Google button: a successful pick shows the account's name on the main screen, and a
 * failed one brings the button back and toasts the error.
 */
package com.telvevik.touhoumusicplayer

import com.telvevik.touhoumusicplayer.stubs.GoogleStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class GoogleSignInTest : AppTest() {
    /**
     * Matches the label set on the Google button in showAuthDialog, spaces included.
     */
    private val google = "G     Continue with Google"

    @Test
    fun googleButtonSignsIn() {
        GoogleStandIn.install("sanae@example.com", "Sanae Kochiya")
        val screen = launch().window.decorView
        screen.click("Sign in")
        dialog().click(google)
        waitFor { "Sanae Kochiya" in texts(screen) }
    }

    @Test
    fun failedPickerRestoresTheButton() {
        GoogleStandIn.install("sanae@example.com", "Sanae Kochiya", "No Google account on this device")
        launch().window.decorView.click("Sign in")
        val button = dialog().find(google)
        button.performClick()
        // The button must be enabled again and show its label again, not please_wait.
        waitFor { button.isEnabled && button.text == google }
        assertEquals("No Google account on this device", ShadowToast.getTextOfLatestToast())
    }
}
