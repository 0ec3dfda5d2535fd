package com.telvevik.touhoumusicplayer

import android.view.View

/**
 * name, files, id and index are fixed at construction and go to openPlaylist with each click.
 */
class OpenPlaylistClickListener(
    val mainActivity: MainActivity,
    val name: String,
    val files: List<*>,
    val id: String,
    val index: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.openPlaylist(mainActivity, name, files, id, index, view)
    }
}
