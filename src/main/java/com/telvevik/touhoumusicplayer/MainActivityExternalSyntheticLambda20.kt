package com.telvevik.touhoumusicplayer

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Each click passes the values fixed when this listener was built, plus the clicked view, to
 * handleClick20.
 */
class MainActivityExternalSyntheticLambda20(
    val editText: EditText,
    val mainActivity: MainActivity,
    val textView: TextView,
    val track: Track,
    val linearLayout: LinearLayout,
    val textView2: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.handleClick20(editText, mainActivity, textView, track, linearLayout, textView2, view)
    }
}
