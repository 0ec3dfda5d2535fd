/*
 * Checks comments through the comment dialog: newest-first order, editing and deleting one's own
 * comments, the signed-out prompt, refusal of others' comments and the load error. choose clicks a
 * More button and then picks an item from the latest AlertDialog.
 */
package com.telvevik.touhoumusicplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CommentsTest : AppTest() {
    /**
     * Its file, eosd_13.mp3, names the comments collection posted to below.
     */
    private val track = Track("eosd-13", "U.N. Owen Was Her?", "ZUN", "Embodiment of Scarlet Devil", "eosd_13.mp3", "eosd.png")

    private fun choose(more: TextView, item: Int) {
        more.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    @Test
    fun postedCommentsShowNewestFirst() {
        val activity = launch()
        activity.firebase.register("Marisa", "marisa@example.com", "secret1")
        // Marks both the test backend's tokens and the stored session as expired (expiresAt 0)
        // before posting.
        firebase.expireTokens()
        activity.getSharedPreferences("firebase_session", 0).edit().putLong("expiresAt", 0).apply()
        activity.buildScreen()
        activity.window.decorView.click("Comments")
        val comments = dialog()
        waitFor { "No comments yet" in texts(comments) }
        val input = views(comments).filterIsInstance<EditText>().single()
        for (text in listOf("First!", "Second")) {
            input.setText(text)
            comments.click("Post")
            // Each round waits for the input to be cleared, which postComment does only after a
            // successful post.
            waitFor { input.text.isEmpty() && text in texts(comments) }
        }
        assertTrue(texts(comments).indexOf("Second") < texts(comments).indexOf("First!"))
    }

    @Test
    fun ownCommentsCanBeEditedAndDeleted() {
        val activity = launch()
        activity.firebase.register("Marisa", "marisa@example.com", "secret1")
        activity.firebase.addComment(track, "Old text")
        activity.firebase.addComment(track, "Other")
        activity.window.decorView.click("Comments")
        val comments = dialog()
        waitFor { "Other" in texts(comments) }
        // With newest first, the last More belongs to "Old text"; item 0 is Edit.
        choose(views(comments).last { it.text == "More" }, 0)
        dialog().type("Write a comment", "New text")
        dialog().click("Save changes")
        waitFor { "New text" in texts(comments) && texts(comments).any { it.endsWith(" · edited") } }
        // The first More now belongs to "Other"; item 1 is Delete.
        choose(views(comments).first { it.text == "More" }, 1)
        waitFor { "Other" !in texts(comments) }
        // After the last delete the list is empty and the status line shows "No comments yet".
        choose(comments.find("More"), 1)
        waitFor { "No comments yet" in texts(comments) }
    }

    @Test
    fun signedOutReadersAreAskedToSignInAndOthersCommentsAreRefused() {
        val activity = launch()
        val backend = activity.firebase
        backend.register("Reimu", "reimu@example.com", "secret1")
        backend.addComment(track, "Mine")
        // A document with no proper fields is posted next to the real comment; comments() returns
        // only the real one.
        post("songComments/eosd_13.mp3/comments", """{"fields":{"text":"malformed"}}""", backend.account()!!.idToken)
        val mine = backend.comments(track).single()
        backend.register("Marisa", "marisa@example.com", "secret1")
        assertEquals("You can edit only your own comments.", runCatching { backend.editComment(track, mine, "x") }.exceptionOrNull()?.message)
        assertEquals("You can delete only your own comments.", runCatching { backend.deleteComment(track, mine) }.exceptionOrNull()?.message)
        backend.signOut()
        activity.buildScreen()
        activity.window.decorView.click("Comments")
        waitFor { "Mine" in texts(dialog()) }
        dialog().click("Sign in to comment")
        dialog().type("Email", "reimu@example.com")
        dialog().type("Password", "secret1")
        dialog().click("Sign in")
        // Signing in from the prompt reopens the dialog with Post, and with More on Reimu's own
        // comment.
        waitFor { "Post" in texts(dialog()) && "Mine" in texts(dialog()) && "More" in texts(dialog()) }
        // With the backend closed, loadComments fails and the status line shows the load error.
        firebase.close()
        activity.window.decorView.click("Comments")
        waitFor { "Could not load comments" in texts(dialog()) }
    }
}
