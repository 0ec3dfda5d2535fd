package com.telvevik.touhoumusicplayer

import android.view.View

/**
 * str, list, str2 and index are fixed at construction and go to handleClick50 with each click.
 */
class MainActivityExternalSyntheticLambda50(
    val mainActivity: MainActivity,
    val str: String,
    val list: List<*>,
    val str2: String,
    val index: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.handleClick50(mainActivity, str, list, str2, index, view)
    }
}
