/*
 * Builds and shows a dialog listing pending game requests, one row per request, with the sender's
 * name, the game type, and Reject and Play buttons. The adapter is filled with friend_name values
 * in the same order as requests, so a row's position indexes both; Reject keeps the two in step by
 * removing the entry from each. Reject deletes the request under pr_r in Firebase and updates the
 * list only after the write succeeds, while Play closes the dialog and hands the request to the
 * activity. Exec also lays out the background, title and Back button, clears the shared
 * see-invitation flag and then shows the dialog.
 */
package com.lanreza

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.FirebaseDatabase
import com.lanreza.FirebaseMultiplayer.GameRequest
import com.lanreza.Interface.TavlaButton
import com.lanreza.Interface.TavlaDialog
import com.lanreza.Interface.TavlaExecParams
import com.lanreza.Interface.TavlaListView
import com.lanreza.Interface.backGroundView

/**
 * Rejecting removes entries from requests in place, so the list object the caller passed in
 * shrinks as well.
 */
internal class InvitationExec(
    private val activity: TavlaActivity,
    private val requests: ArrayList<GameRequest>
) : MainGamePanel.ExecCode {
    override fun Exec() {
        val messageAlert: TavlaDialog = TavlaDialog(activity)

        messageAlert.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface) {
            }
        }
        )

        // Dialog size is base units times the scale factors; with a width factor of 1.5 the width
        // is 1035 pixels.
        val width: Int = (690 * MainGamePanel.koef_width).toInt()
        val height: Int = (400 * MainGamePanel.koef_height).toInt()

        val params: ViewGroup.LayoutParams =
            RelativeLayout.LayoutParams(width, height)
        val vg: ViewGroup = RelativeLayout(activity)

        val fs = 24

        messageAlert.addContentView(vg, params)

        val thebg: backGroundView = backGroundView(activity,activity)
        // The id is needed by the Back button's ALIGN_TOP and ALIGN_RIGHT rules, which anchor to
        // this view inside the same RelativeLayout.
        thebg.setId(R.id.BG_id)

        var params2: ViewGroup.LayoutParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        vg.addView(thebg, params2)

        val listView: TavlaListView = TavlaListView(activity)

        // Builds the request list on the friends row layout, with the id_stats and id_invite
        // buttons relabelled as Reject and Play; the run block keeps adapter and lp local.
        run {
            val theLayout = R.layout.list_item_friends

            val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(activity, theLayout) {
                // Each listener, text and color set here is set again on every call, so a recycled
                // row shows only its current request.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    var convertView = convertView
                    // Kept under its own name because inside the listener objects below, this
                    // refers to the listener, not the adapter.
                    val adapterTemp: ArrayAdapter<String> = this

                    val v: View? = activity.getCurrentFocus()
                    if (v != null) v.clearFocus()

                    val mInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    if (convertView == null) convertView = mInflater.inflate(theLayout, parent, false)

                    var button: TavlaButton

                    button = convertView.findViewById<View>(R.id.id_stats) as TavlaButton
                    button.setText(TavlaApplication.getTavlaString(R.string.id_reject))
                    button.setFocusable(false)
                    button.FontSize = 24
                    button.setWidth((150 * MainGamePanel.koef_width).toInt())
                    button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val request = requests.get(position)
                            val db = FirebaseDatabase.getInstance()
                            db.goOnline()
                            // Setting the value to null deletes the node pr_r followed by the
                            // request id.
                            db.getReference()
                                .child("pr_r")
                                .child(request.request_id!!)
                                .setValue(null)
                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                    override fun onSuccess(aVoid: Void?) {
                                        // The request's row is looked up again, as an earlier
                                        // Reject may have shifted it. The adapter entry goes
                                        // first because its name is read from requests at the
                                        // same index, before removeAt drops it. Both removals
                                        // check the index so a request already gone is skipped.
                                        val index = requests.indexOf(request)
                                        if (index >= 0 && adapterTemp.getCount() > index) adapterTemp.remove(
                                            requests.get(
                                                index
                                            ).friend_name
                                        )
                                        if (index >= 0) requests.removeAt(index)

                                        adapterTemp.notifyDataSetChanged()
                                        // Setting the adapter again rebuilds the rows, so the
                                        // position each row's listeners capture matches the
                                        // shortened lists.
                                        listView.setAdapter(adapterTemp)

                                        // db.goOffline() runs on success, failure and cancellation
                                        // alike, matching the db.goOnline() call before the write.
                                        db.goOffline()
                                    }
                                })
                                .addOnFailureListener(object : OnFailureListener {
                                    override fun onFailure(e: Exception) {
                                        db.goOffline()
                                    }
                                })
                                .addOnCanceledListener(object : OnCanceledListener {
                                    override fun onCanceled() {
                                        db.goOffline()
                                    }
                                })
                        }
                    }
                    )

                    button = convertView.findViewById<View>(R.id.id_invite) as TavlaButton
                    button.setText(TavlaApplication.getTavlaString(R.string.id_play))
                    button.setFocusable(false)
                    button.FontSize = 24
                    button.setWidth((150 * MainGamePanel.koef_width).toInt())
                    button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Play closes the dialog before starting the game; nothing is removed
                            // from requests or the database here.
                            messageAlert.dismiss()

                            activity.starGameFromRequest(requests.get(position))
                        }
                    }
                    )

                    // Reject and Play get a fixed base size of 40 high by 170 wide, e.g. 68 by 255
                    // pixels with height and width factors of 1.7 and 1.5.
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

                    val onlineView = convertView.findViewById<View>(R.id.onlineView) as TextView

                    onlineView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.board.calctextsize(fs - 2).toFloat()
                    )
                    onlineView.setTextColor(Color.parseColor("#66CC00"))
                    // Always visible here, as the label shows the request's game type rather than
                    // online status; vg is used as an index into vid_game_names, so it must lie
                    // within that array.
                    onlineView.setVisibility(View.VISIBLE)
                    onlineView.setText(
                        MainGamePanel.vid_game_names[requests.get(position).vg
                            .toInt()]
                    )
                    onlineView.setTypeface(activity.board.font)

                    val textView = convertView.findViewById<View>(R.id.textView) as TextView
                    textView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.board.calctextsize(fs + 2).toFloat()
                    )

                    // The name is the adapter item, filled from friend_name in request order.
                    textView.setText(getItem(position))
                    textView.setTextColor(activity.board.fill_font)
                    textView.setHeight((30 * MainGamePanel.koef_height).toInt())

                    // The color is reset to fill_font above on every call, so this gray does not
                    // carry over to recycled rows.
                    if (MainGamePanel.online == 1 && position == 10) {
                        textView.setTextColor(Color.GRAY)
                    }

                    // Even rows get alpha 40 and odd rows alpha 15; after a Reject the shading
                    // follows the new positions.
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

            // Names are added in request order, which is what lets a row position index requests
            // directly; with no requests the list has no rows.
            var i = 0
            while (i < requests.size) {
                adapter.add(requests.get(i).friend_name)
                i++
            }

            listView.setAdapter(adapter)

            // The list takes 600 by 296 base units, offset 50 from the left and 67 from the top of
            // the container.
            var lp = RelativeLayout.LayoutParams((600 * MainGamePanel.koef_width).toInt(), (296 * MainGamePanel.koef_height).toInt()
            )
            lp.setMargins(
                (50 * MainGamePanel.koef_width).toInt(), (67 * MainGamePanel.koef_height).toInt(),
                (0 * MainGamePanel.koef_width).toInt(), (10 * MainGamePanel.koef_height).toInt()
            )

            vg.addView(listView, lp)
        }

        run {
            val title = TextView(activity)
            title.setBackgroundColor(Color.TRANSPARENT)
            title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ((22 + activity.board.font_size[activity.board.font_index]) * MainGamePanel.koef_width).toInt()
                    .toFloat()
            )

            var lp = RelativeLayout.LayoutParams(
                (350 * MainGamePanel.koef_width).toInt(),
                (70 * MainGamePanel.koef_height).toInt()
            )

            title.setText(activity.getTavlaString(R.string.id_Invitation))
            title.setPadding(
                (50 * MainGamePanel.koef_width).toInt(), (27 * MainGamePanel.koef_height).toInt(),
                (0 * MainGamePanel.koef_width).toInt(), (0 * MainGamePanel.koef_height).toInt()
            )

            title.setTextColor(activity.board.fill_font)
            title.setTypeface(activity.board.font)

            vg.addView(title, lp)
        }
        run {
            val backButton = TavlaButton(activity)

            var lp: RelativeLayout.LayoutParams?

            backButton.FontSize = 28
            backButton.setText(activity.getTavlaString(R.string.id_Back))
            backButton.setWidth((124 * MainGamePanel.koef_width).toInt())

            lp =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, (50 * MainGamePanel.koef_height).toInt()
                )

            // Pinned to the background's top right corner, then moved 17 scaled units down and 45
            // in from the right edge.
            lp.addRule(RelativeLayout.ALIGN_TOP, thebg.getId())

            lp.addRule(RelativeLayout.ALIGN_RIGHT, thebg.getId())
            lp.setMargins(
                0,
                (17 * MainGamePanel.koef_height).toInt(),
                (45 * MainGamePanel.koef_width).toInt(),
                0
            )
            vg.addView(backButton, lp)
            backButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Back only plays the click sound and closes the dialog; pending requests are
                    // left as they are.
                    activity.board.play_sound()

                    messageAlert.dismiss()
                }
            }
            )
        }

        messageAlert.lv = listView
        // The see-invitation flag is reset on every Exec, even when requests is empty and the list
        // shows no rows.
        TavlaExecParams.__seeInvitation = false
        messageAlert.show() // showing the alert dialog
    }
}
