/*
 * Shows the chat history with the current opponent in a dialog and lets the user send a line or
 * block that opponent. The history is read from a local database in two steps. get_msg_id picks
 * the conversation from the opponent name and the current connection mode. RefreshData loads that
 * conversation's lines into an HTML-rendering adapter. Sending hands the text to the board instead
 * of writing to the list. Detaching restarts the board timer.
 */
package com.lanreza.Interface;

import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreza.DatabaseManager;
import com.lanreza.MainGamePanel;
import com.lanreza.R;
import com.lanreza.TavlaActivity;

import androidx.core.content.ContextCompat;

import java.sql.Date;

public class MessageView extends RelativeLayout implements View.OnClickListener {

    public TavlaActivity act=null;
    public EditText et=null;
    public TavlaButton b_send=null;
    public TavlaButton b_OK=null;
    public TavlaListView lv_chat=null;
    public int message_id = -1;
    public ArrayAdapter<String> adapter=null;

    public Rect rct = new Rect();
    public Bitmap bg;

    Dialog _dlg;

    public MessageView(TavlaActivity c, Dialog dlg) {
        super(c);
        act=c;
        _dlg=dlg;
        setWillNotDraw(false);

        // Each item is HTML, so rows are rendered through fromHtml and styled with the board's
        // text colour, font and scaled size.
        adapter=new ArrayAdapter<String>(act,R.layout.list_item) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView mTextView = (TextView) row.findViewById(R.id.textitem);
                mTextView.setText(TavlaActivity.fromHtml(adapter.getItem(position)));
                mTextView.setTextColor(act.board.text_font);
                mTextView.setTypeface(act.board.font);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.board.calctextsize(24));
                return row;
            }
        };

        // The board's dialog background is referenced, not copied, and is drawn stretched over the
        // whole view.
        bg= act.board.bg_diag;

        setPadding((int)(25*MainGamePanel.koef_width),(int)(25*MainGamePanel.koef_height),(int)(25*MainGamePanel.koef_width),(int)(30*MainGamePanel.koef_height));

        et=new EditText(c);
        et.setBackgroundColor(Color.WHITE);
        et.setTextColor(Color.BLACK);
        et.setTextSize(16);
        et.setBackground(ContextCompat.getDrawable(c , R.drawable.edit_text_border));
        et.setId(ViewIdGenerator.generateViewId());
        RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams((int)(440*MainGamePanel.koef_width), RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(et,layout_params);

        b_send = new TavlaButton(c);
        b_send.setText(act.getTavlaString(R.string.id_send));
        layout_params = new RelativeLayout.LayoutParams((int)(130*MainGamePanel.koef_width),(int)(65*MainGamePanel.koef_height));
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout_params.setMargins(0,0,0,(int)(1*MainGamePanel.koef_height));
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(b_send,layout_params);
        b_send.setOnClickListener(this);

        b_OK=new TavlaButton(c);
        b_OK.setText(act.getTavlaString(R.string.id_Back));
        b_OK.setId(View.generateViewId());
        layout_params = new RelativeLayout.LayoutParams((int)(100*MainGamePanel.koef_width),(int)(65*MainGamePanel.koef_height));
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(b_OK,layout_params);
        b_OK.setOnClickListener(this);

        // Marks the opponent as blocked in the activity's comma-separated list and closes the
        // dialog.
        final TavlaButton b_mute=new TavlaButton(c);
        b_mute.setText("BLOCK");
        b_mute.setId(View.generateViewId());
        layout_params = new RelativeLayout.LayoutParams((int)(100*MainGamePanel.koef_width),(int)(65*MainGamePanel.koef_height));
        layout_params.setMargins(0,(int)(20*MainGamePanel.koef_height),0,0);
        layout_params.addRule(RelativeLayout.BELOW, b_OK.getId());
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(b_mute,layout_params);
        b_mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wrapping the fixed-up name in pipes makes the check match whole entries only:
                // "|Ann|" is not found inside "|Anna|", so no entry is added twice.
                if (!act.BlockedUsers.contains("|"+act.fixPlayername(act.board.opponent_name)+"|")) {
                    act.BlockedUsers=act.BlockedUsers+",|"+act.fixPlayername(act.board.opponent_name)+"|";
                }
                _dlg.dismiss();
            }
        });

        // The list sits at the top left at 500 by 290 design units, above the input row.
        lv_chat = new TavlaListView(c);
        lv_chat.setBackgroundColor(Color.TRANSPARENT);
        lv_chat.setCacheColorHint(Color.TRANSPARENT);
        layout_params = new RelativeLayout.LayoutParams((int)(500*MainGamePanel.koef_width), (int)(290*MainGamePanel.koef_height));
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(lv_chat,layout_params);

        // The adapter is attached to the list only inside RefreshData, and only when a
        // conversation exists.
        RefreshData();

        // Width and height are zero until layout, so the background rectangle is sized after the
        // first layout pass, when this runnable runs.
        post(new Runnable() {
            @Override
            public void run() {
                rct.set(0, 0, getWidth(), getHeight());
                MessageView.this.invalidate();
            }
        });

        this.invalidate();
     }

    public void RefreshData() {
        message_id=get_msg_id();
        // With no conversation found, the list keeps no adapter and shows nothing.
        if (message_id==-1) return;
        adapter.clear();
        Cursor c;
        // Rows are ordered oldest first, so the newest message ends up last in the list.
        String sqLStatement = "SELECT PLAYER,MSG,date_time FROM MSG_TEXT WHERE MSG_ID=" + message_id + " order by date_time asc";
        c=DatabaseManager.getInstance().openSelect(sqLStatement);
        if (c.moveToFirst()) {
            while(!c.isAfterLast()) {
                String name=c.getString(0);
                String text=c.getString(1);
                // java.sql.Date prints only the year, month and day, so the header shows the day
                // but not the time.
                Date date=new Date(c.getLong(2));
                text="<font color='#BFDB38'>"+date+" <b>"+name+":</b><br></font>"+text;
                adapter.add(text);
                c.moveToNext();
            }
        }
        c.close();
        lv_chat.setAdapter(adapter);
        // Selecting the last row scrolls the list to the most recent message.
        lv_chat.setSelection(adapter.getCount()-1);
    }

    /**
     * Returns the MSG_ID of the first MSG_HEAD row for the current opponent, or -1 when none is
     * found or the query fails.
     */
    public int get_msg_id() {
        Cursor c;
        int game_mode=0;
        int msg_id=-1;

        // the mode stays 0 if it cannot be determined completely
        try {
            // Later checks override earlier ones: online and signed in gives 2, lan_multi of 1
            // gives 3. For example, online with lan_multi 1 ends as 3.
            int mode=act.board.bluetooth_lan_status>-1?1:0;
            if ((MainGamePanel.online==1) && act.isSignedIn()) mode=2;
            if (act.board.lan_multi==1) mode=3;
            game_mode=mode;
        } catch (Exception e) {}

        try {
            String sqLStatement;
            // sqlEscapeString quotes the name and doubles any single quotes inside it before it is
            // joined into the SQL text.
            String otherPlayer = DatabaseUtils.sqlEscapeString(act.fixPlayername(act.board.opponent_name));
            // Mode 0 matches the opponent's conversation of any type; other modes also require
            // TYPE to equal the mode.
            if (game_mode==0) sqLStatement = "SELECT MSG_ID FROM MSG_HEAD WHERE OTHERPLAYER="+otherPlayer;
            else sqLStatement = "SELECT MSG_ID FROM MSG_HEAD WHERE OTHERPLAYER="+otherPlayer+" and TYPE="+game_mode;
            c=DatabaseManager.getInstance().openSelect(sqLStatement);
            if (c.moveToFirst()) msg_id=c.getInt(c.getColumnIndex("MSG_ID"));
            c.close();
        } catch (Exception e) {}

        return msg_id;
    }

    @Override
    public void onClick(View v) {
        // Back only dismisses; detaching then runs the cleanup below.
        if (v == b_OK) _dlg.dismiss();
        if ((v == b_send) && (et.getText()!=null)) {
            String msg=et.getText().toString();
            // Only an empty string is skipped; text made only of spaces is still sent.
            if (!msg.isEmpty()) {
                // The text goes to the board prefixed with "###:" and is not added to the list
                // here, so it appears only after RefreshData runs again.
                act.board.SendData("###:"+msg,true,true);
                et.setText("");
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if ((bg!=null) && (act!=null)) canvas.drawBitmap(bg,null,rct,null);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (act!=null) {
            if (act.board!=null) {
                // The board timer is restarted when the chat closes, before act is cleared.
                act.board.show_timer();
            }
        }
        bg=null;
        act=null;
    }
}
