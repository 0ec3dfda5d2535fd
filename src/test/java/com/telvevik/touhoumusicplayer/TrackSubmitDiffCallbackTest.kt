/*
 * Checks how TrackSubmitDiffCallback lines up an old and a new track list when either may carry a
 * discovery row. That row takes position 0 and pushes every track down by one, and it matches only
 * another discovery row.
 */
package com.telvevik.touhoumusicplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackSubmitDiffCallbackTest {
    private fun track(id: String, title: String = id) = Track(id, title, "ZUN", "Game", "$id.mp3", "$id.png")
    private val a = track("a")
    private val b = track("b")

    @Test
    fun discoveryRowShiftsTracksAndMatchesOnlyItself() {
        // Here old track a at index 0 lines up with new index 1, because the new list gains the
        // row in front.
        val newOnly = TrackSubmitDiffCallback(listOf(a, b), false, listOf(a, b), true)
        assertEquals(2, newOnly.oldListSize)
        assertEquals(3, newOnly.newListSize)
        assertTrue(newOnly.areItemsTheSame(0, 1))
        assertFalse(newOnly.areItemsTheSame(0, 0))
        val oldOnly = TrackSubmitDiffCallback(listOf(a, b), true, listOf(a, b), false)
        assertTrue(oldOnly.areItemsTheSame(2, 1))
        assertFalse(oldOnly.areContentsTheSame(0, 0))
        val both = TrackSubmitDiffCallback(listOf(a), true, listOf(b, a), true)
        assertTrue(both.areItemsTheSame(0, 0) && both.areContentsTheSame(0, 0))
        assertTrue(both.areItemsTheSame(1, 2))
        assertFalse(both.areItemsTheSame(1, 1))
        // The same id with a new title counts as the same item with changed contents.
        val renamed = TrackSubmitDiffCallback(listOf(a), false, listOf(track("a", "New title")), false)
        assertTrue(renamed.areItemsTheSame(0, 0))
        assertFalse(renamed.areContentsTheSame(0, 0))
    }
}
