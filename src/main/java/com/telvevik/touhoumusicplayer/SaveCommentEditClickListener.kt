package com.telvevik.touhoumusicplayer

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * This listener keeps its dialog and reload callback reachable for as long as the view holds it.
 */
class SaveCommentEditClickListener(
    val input: EditText,
    val save: TextView,
    val mainActivity: MainActivity,
    val track: Track,
    val nativeComment: NativeComment,
    val dialog: Dialog,
    val reload: Function0<*>
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.saveCommentEdit(input, save, mainActivity, track, nativeComment, dialog, reload, view)
    }
}
