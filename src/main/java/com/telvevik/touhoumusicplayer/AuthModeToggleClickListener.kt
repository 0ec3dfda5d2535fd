package com.telvevik.touhoumusicplayer

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * register is a mutable holder passed by reference, so a write to its element is seen by every
 * holder and by later clicks.
 */
class AuthModeToggleClickListener(
    val register: Ref.BooleanRef,
    val name: EditText,
    val title: TextView,
    val subtitle: TextView,
    val mainActivity: MainActivity,
    val submit: TextView,
    val toggle: TextView,
    val status: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.toggleAuthMode(
            register, name, title, subtitle, mainActivity, submit, toggle, status, view
        )
    }
}
