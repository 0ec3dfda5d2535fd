package com.telvevik.touhoumusicplayer

import com.telvevik.touhoumusicplayer.stubs.GoogleStandIn
import org.junit.Test

/**
 * Starts the app in its host, Robolectric, against the stand-ins, and prints what the screen
 * shows. Not named like a test, so only `mvn test -Dtest=AppStart` runs it.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        GoogleStandIn.install("reimu@example.com", "Reimu Hakurei")
        val screen = launch().window.decorView
        waitFor { true }
        println("---- screen ----\n" + texts(screen).joinToString("\n") + "\n----------------")
    }
}
