/*
 * Checks the first screen when signed out: the discovery row, then the five catalogue tracks.
 */
package com.telvevik.touhoumusicplayer

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTest : AppTest() {
    @Test
    fun startShowsDiscoveryRowThenCatalogue() {
        val activity = launch()
        val screen = activity.window.decorView
        waitFor { "U.N. Owen Was Her?" in texts(screen) }
        val list = allViews(screen).filterIsInstance<RecyclerView>().single()
        // 6 items are the discovery row plus five tracks.
        assertEquals(6, list.adapter!!.itemCount)
        assertEquals("My playlists", texts(list.getChildAt(0)).first())
        // Child 3 is the third track, one place after the row.
        assertEquals(listOf("Necrofantasia", "ZUN · Perfect Cherry Blossom"), texts(list.getChildAt(3)).take(2))
        assertTrue("Faith Is for the Transient People" in texts(screen))
    }
}
