/*
 * Renders one row of a friends dialog: the friend's name from the adapter's own string items, plus
 * Stats, Invite and Delete buttons and an online label. The adapter's strings and the friends list
 * are read at the same position, so both must stay in the same order; each button handler checks
 * friends.size before indexing. Clicks hand the chosen FireFriendShip to TavlaActivity for the
 * database work, while the online label is filled by an asynchronous one-time read per row.
 */
package com.lanreza

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.lanreza.FirebaseMultiplayer.FireFriendShip
import com.lanreza.Interface.TavlaButton

/**
 * The dialog is kept so Invite can close it and Delete can pass it on to the activity; resource
 * only goes to ArrayAdapter.
 */
internal class FriendsAdapter(
    private val activity: TavlaActivity,
    private val friends: ArrayList<FireFriendShip>,
    context: Context,
    resource: Int,
    private val messageAlert: Dialog
) :
    ArrayAdapter<String?>(context, resource) {
    /**
     * Builds or reuses a row view; the three listeners, text colors, background and label
     * visibility are set again on every call, so a recycled view keeps nothing from the row it
     * showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val v: View? = activity.getCurrentFocus()
        if (v != null) v.clearFocus()
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (convertView == null) {
            // No recycled view, inflate from XML
            convertView = inflater.inflate(R.layout.list_item_friends, parent, false)
        }

        var button: TavlaButton

        button = convertView.findViewById<View>(R.id.id_stats) as TavlaButton


        button.setText(TavlaApplication.getTavlaString(R.string.id_Stats))
        button.setFocusable(false)
        button.FontSize = 24
        // Scaled width, e.g. 150 times a width factor of 1.5 gives 225 pixels; the layout width
        // set below for Stats and Invite uses 170 instead.
        button.setWidth((150 * MainGamePanel.koef_width).toInt())
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Stats reloads the friendship by id; a null result or a position past the end of
                // friends shows nothing.
                if (friends.size > position) activity.firebaseGetFriendShipByID(
                    friends.get(position).friendship_id,
                    object : TavlaActivity.FriendShipFound {
                        override fun Found(result: FireFriendShip?) {
                            if (result != null) activity.show_friendship_status(
                                result,
                                activity.board.global_vid_game
                            )
                        }
                    }
                )
            }
        }
        )




        button = convertView.findViewById<View>(R.id.id_invite) as TavlaButton
        button.setText(TavlaApplication.getTavlaString(R.string.id_Invite))
        button.setFocusable(false)
        button.FontSize = 24
        button.setWidth((150 * MainGamePanel.koef_width).toInt())
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                messageAlert.dismiss()

                // Invite closes the dialog first; if the row is past the end of friends, the
                // friends list is fetched again instead of starting a game.
                if (friends.size > position) activity.starGamewithFriend(
                    (friends.get(
                        position
                    )!!)
                ) else activity.firebaseGetAllFriends()
            }
        }
        )


        button = convertView.findViewById<View>(R.id.id_delete) as TavlaButton
        button.setText(TavlaApplication.getTavlaString(R.string.id_delete))

        button.setFocusable(false)
        button.FontSize = 24
        button.setWidth((150 * MainGamePanel.koef_width).toInt())
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Delete leaves the dialog open and passes it to the activity along with the
                // friendship; a position past the end does nothing.
                if (friends.size > position) activity.firebaseDeleteFriendship(
                    messageAlert,
                    (friends.get(
                        position
                    )!!)
                )
            }
        }
        )

        // Only Stats and Invite get a fixed base size of 40 by 170 here; Delete's layout params
        // are not changed.
        button = convertView.findViewById<View>(R.id.id_stats) as TavlaButton

        var lp = button.getLayoutParams() as RelativeLayout.LayoutParams
        lp.height = (40 * MainGamePanel.koef_height).toInt()
        lp.width = (170 * MainGamePanel.koef_width).toInt()
        button.setLayoutParams(lp)

        button = convertView.findViewById<View>(R.id.id_invite) as TavlaButton

        lp = button.getLayoutParams() as RelativeLayout.LayoutParams
        lp.height = (40 * MainGamePanel.koef_height).toInt()
        lp.width = (170 * MainGamePanel.koef_width).toInt()
        button.setLayoutParams(lp)

        // Base font size: the online label is sized from 22 and the name from 26, each passed
        // through calctextsize.
        val fs = 24




        val onlineView = convertView.findViewById<View>(R.id.onlineView) as TextView

        onlineView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            activity.board.calctextsize(fs - 2).toFloat()
        )

        onlineView.setTextColor(Color.parseColor("#66CC00"))
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the friend is
        // online, and resets a recycled row before the new lookup.
        onlineView.setVisibility(View.INVISIBLE)
        onlineView.setTypeface(activity.board.font)
        // The row's position is kept on the label so that a late reply for a row since recycled is
        // ignored.
        onlineView.setTag(position)
        // With no friends reference or no matching friend the read is skipped and the label stays
        // hidden; the path is u, then the friend's id, then a.
        if (activity.friends_db_ref != null && friends.size > position) {
            val query: Query = activity.friends_db_ref!!
                .child("u")
                .child(friends.get(position).friend_id)
                .child("a")
            query.get()
                .addOnSuccessListener(object : OnSuccessListener<DataSnapshot> {
                    override fun onSuccess(snapshot: DataSnapshot) {
                        // Only the string 1, in any case, marks the friend online; a missing value
                        // leaves the label hidden.
                        if (onlineView.getTag() == position && snapshot.getValue() != null && (snapshot.getValue() as String).equals(
                                "1",
                                ignoreCase = true
                            )
                        ) {
                            onlineView.setVisibility(View.VISIBLE)
                            onlineView.setText(TavlaApplication.getTavlaString(R.string.id_online))
                        }
                    }
                })
        }


        val textView = convertView.findViewById<View>(R.id.textView) as TextView
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            activity.board.calctextsize(fs + 2).toFloat()
        )

        textView.setText(getItem(position))
        textView.setTextColor(activity.board.fill_font)
        textView.setHeight((30 * MainGamePanel.koef_height).toInt())

        // The color is set above on every call, so this gray does not stay on a recycled row.
        if (MainGamePanel.online == 1 && position == 10) {
            textView.setTextColor(Color.GRAY)
        }

        // Alternating shading: even rows (0, 2, ...) get alpha 40 and odd rows alpha 15 over the
        // same light gray.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(Color.argb(40, 200, 200, 200))
        } else {
            convertView.setBackgroundColor(Color.argb(15, 200, 200, 200))
        }

        textView.setPadding(0, 0, 0, 0)

        textView.setTypeface(activity.board.font)

        return convertView
    }
}
