/*
 * Clears the shared play-with-friend flag in TavlaExecParams whenever the dialog it listens to is
 * dismissed.
 */
package com.lanreza

import android.content.DialogInterface
import com.lanreza.Interface.TavlaExecParams

internal class FriendsDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        TavlaExecParams.__playWithFriend = false
    }
}
