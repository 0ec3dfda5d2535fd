/*
 * Helpers that read and drive the screen like a user, plus the base class for the Robolectric
 * tests. Views are found by their shown text or hint, and waitFor advances the main looper while
 * IO threads run, so every action is followed by waitFor before checking. AppTest starts
 * FirebaseStandIn before each test and closes it after, and post writes documents to it over REST.
 */
package com.telvevik.touhoumusicplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.telvevik.touhoumusicplayer.stubs.FirebaseStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Reads and drives the screen as a person would, for the tests and the start. */
fun allViews(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

/**
 * Only TextViews that are shown count, which includes Buttons and EditTexts.
 */
fun views(view: View) = allViews(view).filterIsInstance<TextView>().filter { it.isShown }

fun texts(view: View) = views(view).map { it.text.toString() }

fun View.find(text: String) = views(this).firstOrNull { it.text.toString() == text } ?: error("No '$text' in ${texts(this)}")

/**
 * Takes the first shown EditText with that hint; with none, first throws.
 */
fun View.type(hint: String, value: String) = views(this).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)

/** Clicks the view showing [text], once it shows. */
fun View.click(text: String) {
    // A timeout is swallowed here, so find reports the failure with the texts on screen.
    runCatching { waitFor { views(this).any { it.text.toString() == text } } }
    find(text).performClick()
}

/**
 * The most recent dialog, which after a dismiss may no longer be showing.
 */
fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Lets the main looper and the IO threads run until [condition] holds. */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        // Each round moves the main looper clock on by 10 ms and then sleeps 5 ms of real time, so
        // IO threads can finish; after 1000 rounds the test fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        Thread.sleep(5)
    }
    error("Timed out")
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var firebase: FirebaseStandIn

    @Before
    fun startFirebase() {
        firebase = FirebaseStandIn.start()
    }

    @After
    fun stopFirebase() = firebase.close()

    /**
     * setup takes the activity through create, start and resume, so onCreate and buildScreen have
     * run.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Adds a document to a collection of the stand-in over REST, as another client would. */
    fun post(collection: String, json: String, token: String) {
        // The path follows the Firestore REST layout for documents.
        val url = "${firebase.host}/v1/projects/${FirebaseStandIn.PROJECT_ID}/databases/(default)/documents/$collection"
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.outputStream.use { it.write(json.toByteArray()) }
        // Any status other than 200 fails the test here.
        check(connection.responseCode == 200)
    }
}
