package com.telvevik.touhoumusicplayer

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * flagRef is a mutable holder passed by reference, so a write to its element is seen by every
 * holder and by later clicks.
 */
class MainActivityExternalSyntheticLambda35(
    val flagRef: Ref.BooleanRef,
    val editText: EditText,
    val textView: TextView,
    val textView2: TextView,
    val mainActivity: MainActivity,
    val textView3: TextView,
    val textView4: TextView,
    val textView5: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.handleClick35(
            flagRef, editText, textView, textView2, mainActivity, textView3, textView4, textView5, view
        )
    }
}
