/*
 * On click, plays the board's sound, then dismisses the dialog passed in at construction.
 */
package com.lanreza

import android.app.Dialog
import android.view.View

internal class BackButtonListener(private val activity: TavlaActivity, private val messageAlert: Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        activity.board.play_sound()

        messageAlert.dismiss()
    }
}
