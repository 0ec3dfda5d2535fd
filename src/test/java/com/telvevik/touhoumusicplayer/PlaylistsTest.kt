/*
 * Checks playlists: opening one from the discovery row, the chip back to the catalogue, adding a
 * track twice, and the sorting and naming of playlists. signedInWith registers Marisa, posts a
 * "Boss themes" playlist holding the given files, and rebuilds the screen.
 */
package com.telvevik.touhoumusicplayer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class PlaylistsTest : AppTest() {
    private lateinit var activity: MainActivity

    private fun signedInWith(vararg files: String): NativeAccount {
        activity = launch()
        val account = activity.firebase.register("Marisa", "marisa@example.com", "secret1")
        // Each file becomes a map value with one file field, joined by commas inside the array.
        val tracks = files.joinToString { """{"mapValue":{"fields":{"file":{"stringValue":"$it"}}}}""" }
        post("users/${account.uid}/playlists", """{"fields":{"name":{"stringValue":"Boss themes"},"tracks":{"arrayValue":{"values":[$tracks]}}}}""", account.idToken)
        activity.buildScreen()
        return account
    }

    /**
     * A title is the text just before an artist line beginning with "ZUN ·".
     */
    private fun titles() = texts(activity.window.decorView).zipWithNext().filter { it.second.startsWith("ZUN ·") }.map { it.first }

    @Test
    fun playlistRowShowsItsTracksAndTheChipLeadsBack() {
        signedInWith("pcb_12.mp3", "eosd_13.mp3")
        val screen = activity.window.decorView
        waitFor { "Boss themes · 2 songs" in texts(screen) }
        screen.click("Boss themes · 2 songs")
        waitFor { "Playlist: Boss themes ✕" in texts(screen) }
        // The order follows the playlist's files, pcb_12 then eosd_13, not the catalogue order.
        assertEquals(listOf("Necrofantasia", "U.N. Owen Was Her?"), titles())
        screen.click("Playlist: Boss themes ✕")
        waitFor { "My playlists" in texts(screen) }
        // Back on the catalogue, all five tracks are listed again.
        assertEquals(5, titles().size)
    }

    @Test
    fun addingATrackTwiceSaysItIsAlreadyThere() {
        signedInWith("pcb_12.mp3")
        val screen = activity.window.decorView
        waitFor { "Boss themes · 1 songs" in texts(screen) }
        for (expected in listOf("Added to Boss themes", "Already in Boss themes")) {
            screen.click("Add")
            waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            waitFor { ShadowToast.getTextOfLatestToast() == expected }
            // Resetting makes the next round wait for a new AlertDialog instead of the one already
            // shown.
            ShadowAlertDialog.reset()
        }
        // loadPlaylists after the add updates the row's count to 2.
        waitFor { "Boss themes · 2 songs" in texts(screen) }
    }

    @Test
    fun playlistsAreSortedIgnoringCaseAndNamedWhenBlank() {
        val account = signedInWith()
        // Adds "beta", "Alpha" and a blank name; the blank one is listed as "Untitled playlist".
        for (name in listOf("beta", "Alpha", "")) post("users/${account.uid}/playlists", """{"fields":{"name":{"stringValue":"$name"}}}""", account.idToken)
        // A playlist whose name is not a string value is left out of the list.
        post("users/${account.uid}/playlists", """{"fields":{"name":"malformed"}}""", account.idToken)
        assertEquals(listOf("Alpha", "beta", "Boss themes", "Untitled playlist"), activity.firebase.playlists().map { it.name })
    }
}
