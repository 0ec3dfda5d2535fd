package com.telvevik.touhoumusicplayer

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * This listener keeps its dialog and function0 reachable for as long as the view holds it.
 */
class MainActivityExternalSyntheticLambda74(
    val editText: EditText,
    val textView: TextView,
    val mainActivity: MainActivity,
    val track: Track,
    val nativeComment: NativeComment,
    val dialog: Dialog,
    val function0: Function0<*>
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.handleClick74(editText, textView, mainActivity, track, nativeComment, dialog, function0, view)
    }
}
