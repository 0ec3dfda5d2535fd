package com.telvevik.touhoumusicplayer

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * position is captured once; if the row moves later, showCommentMenu still gets this original value.
 */
class CommentMenuClickListener(
    val position: Int,
    val mainActivity: MainActivity,
    val track: Track,
    val nativeComment: NativeComment,
    val list: LinearLayout,
    val status: TextView,
    val itemView: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.showCommentMenu(position, mainActivity, track, nativeComment, list, status, itemView, view)
    }
}
