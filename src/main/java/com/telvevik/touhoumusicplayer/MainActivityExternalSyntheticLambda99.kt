package com.telvevik.touhoumusicplayer

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * position is captured once; if the row moves later, handleClick99 still gets this original value.
 */
class MainActivityExternalSyntheticLambda99(
    val position: Int,
    val mainActivity: MainActivity,
    val track: Track,
    val nativeComment: NativeComment,
    val linearLayout: LinearLayout,
    val textView: TextView,
    val itemView: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.handleClick99(position, mainActivity, track, nativeComment, linearLayout, textView, itemView, view)
    }
}
