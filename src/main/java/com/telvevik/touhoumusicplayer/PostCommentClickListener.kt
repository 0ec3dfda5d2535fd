package com.telvevik.touhoumusicplayer

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Each click passes the values fixed when this listener was built, plus the clicked view, to
 * postComment.
 */
class PostCommentClickListener(
    val input: EditText,
    val mainActivity: MainActivity,
    val post: TextView,
    val track: Track,
    val list: LinearLayout,
    val status: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.postComment(input, mainActivity, post, track, list, status, view)
    }
}
