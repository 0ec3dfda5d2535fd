/*
 * Tells DiffUtil how an old track list maps onto a new one, each optionally led by a discovery
 * entry at position 0. Positions are shifted past that entry before indexing the tracks.
 */
package com.telvevik.touhoumusicplayer

import androidx.recyclerview.widget.DiffUtil

/**
 * Diff between the old and new track lists; when present, the discovery
 * entry sits at position 0 ahead of the tracks.
 */
class TrackSubmitDiffCallback internal constructor(
    private val oldItems: List<Track>,
    private val oldHasDiscovery: Boolean,
    private val items: List<Track>,
    private val showDiscovery: Boolean
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldItems.size + (if (oldHasDiscovery) 1 else 0)
    }

    override fun getNewListSize(): Int {
        return items.size + (if (showDiscovery) 1 else 0)
    }

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldIsDiscovery = oldHasDiscovery && oldPosition == 0
        val newIsDiscovery = showDiscovery && newPosition == 0
        if (!oldIsDiscovery && !newIsDiscovery) {
            // Example: with discovery only in the old list, old position 3 and new position 2 both
            // map to track index 2.
            val oldIndex = oldPosition - (if (oldHasDiscovery) 1 else 0)
            val newIndex = newPosition - (if (showDiscovery) 1 else 0)
            // Matching by id keeps a track with changed fields as the same item.
            return oldItems.getOrNull(oldIndex)?.id == items.getOrNull(newIndex)?.id
        }
        // The discovery entry only matches the discovery entry.
        return oldIsDiscovery && newIsDiscovery
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldIsDiscovery = oldHasDiscovery && oldPosition == 0
        val newIsDiscovery = showDiscovery && newPosition == 0
        if (!oldIsDiscovery && !newIsDiscovery) {
            val oldIndex = oldPosition - (if (oldHasDiscovery) 1 else 0)
            val newIndex = newPosition - (if (showDiscovery) 1 else 0)
            // Full equality decides whether an already matched row needs rebinding.
            return oldItems.getOrNull(oldIndex) == items.getOrNull(newIndex)
        }
        return oldIsDiscovery && newIsDiscovery
    }
}
