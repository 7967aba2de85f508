/*
 * Shows a name-entry panel with a single-line text box and two buttons, drawing a shared
 * background bitmap behind them. The caller supplies two callbacks, a minimum and maximum length
 * and a force flag. The right-hand button passes the typed text to the first callback. The
 * left-hand button passes it to the second callback. When forced, both buttons require the trimmed
 * text to reach the minimum length; the text handed on is never trimmed.
 */
package com.lanreza.Interface;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreza.MainGamePanel;
import com.lanreza.R;
import com.lanreza.TavlaActivity;
import com.lanreza.TavlaApplication;

import androidx.core.content.ContextCompat;

public class ChooseName extends RelativeLayout implements View.OnClickListener {

    public TavlaActivity act=null;
    public EditText et=null;

    public TavlaButton b_send=null;

    public TavlaButton b_OK=null;

    public Bitmap bg;
    public Rect rct = new Rect();
    
    public interface ReturnString {
        void result(Dialog dlg,String value);
    }

    private ReturnString _exec=null;
    private ReturnString _exec2=null;
    public int _min_length=0;
    public Boolean _force=false;
    public Dialog _dlg;

    public ChooseName(TavlaActivity c, String hint, String lastname, Dialog dlg, ReturnString exec, ReturnString exec2, Integer max_length, Integer min_length, Boolean forced) {
        super(c);
        _min_length=min_length;
        _exec=exec;
        _exec2=exec2;
        act = c;
        // RelativeLayout is a ViewGroup and skips onDraw by default; without this the background
        // bitmap would never be painted.
        setWillNotDraw(false);
        _dlg=dlg;
        _force=forced;

        // The bitmap belongs to the board and is only referenced here, so this view never recycles
        // it.
        bg= c.board.bg_diag;

        // Padding is in design units scaled by the panel's width and height factors, so the layout
        // keeps its proportions on any screen.
        setPadding((int)(25*MainGamePanel.koef_width),(int)(25*MainGamePanel.koef_height),(int)(25*MainGamePanel.koef_width),(int)(10*MainGamePanel.koef_height));

        et=new EditText(c);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.board.calctextsize(18));
        et.setText(lastname);
        et.setHint(hint);
        et.setPadding((int)(3*MainGamePanel.koef_width), (int)(5*MainGamePanel.koef_height), (int)(3*MainGamePanel.koef_width), (int)(5*MainGamePanel.koef_height));
        et.setBackgroundColor(Color.WHITE);
        et.setBackground(ContextCompat.getDrawable(c , R.drawable.edit_text_border));

        et.setTextColor(Color.BLACK);
        // The filter cuts typed or pasted input at max_length characters; max_length is unboxed
        // here, so callers must pass a non-null value.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max_length)});

        RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams((int)(375*MainGamePanel.koef_width), RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(et,layout_params);

        b_send = new TavlaButton(c);
        b_send.setText(act.getTavlaString(R.string.id_OK));
        layout_params = new RelativeLayout.LayoutParams((int)(130*MainGamePanel.koef_width),(int)(70*MainGamePanel.koef_height));
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(b_send,layout_params);
        b_send.setOnClickListener(this);

        b_OK=new TavlaButton(c);
        b_OK.setText(act.getTavlaString(R.string.id_Back));
        b_OK.setWidth(((int)(100*MainGamePanel.koef_width)));
        layout_params = new RelativeLayout.LayoutParams((int)(130*MainGamePanel.koef_width),(int)(70*MainGamePanel.koef_height));
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(b_OK,layout_params);
        b_OK.setOnClickListener(this);

        setVisibility(VISIBLE);

        // The background is stretched into a fixed 450 by 180 design-unit box, not the view's
        // measured size.
        rct.set(0,0,(int)(450*MainGamePanel.koef_width),(int)(180*MainGamePanel.koef_height));
        this.invalidate();
    }

    @Override
    public void onClick(View v) {
        // act is cleared on detach, so clicks arriving after the panel leaves the window do
        // nothing.
        if (act==null) return;
        if (v == b_OK) {
            // Only a forced panel checks the length on this button; otherwise any text, even
            // empty, reaches the second callback.
            if (_force) {
                // With a minimum of 3, input " ab " trims to "ab", length 2, so the message shows
                // the minimum-length text followed by 3 and no callback runs.
                if (et.getText().toString().trim().length()<_min_length) {
                    act.show_message("", TavlaApplication.getTavlaString(R.string.id_min_length)+_min_length,null);
                    return;
                }
            }
            if (_exec2!=null) _exec2.result(_dlg,et.getText().toString());
        }
        if ((v == b_send) && (et.getText()!=null)) {
            // Same check as above: trimmed length at or above _min_length calls the first callback
            // with the untrimmed text; a null callback makes the click a no-op.
            if (et.getText().toString().trim().length()>=_min_length) {
                if (_exec!=null) _exec.result(_dlg, et.getText().toString());
            }
            else act.show_message("",TavlaApplication.getTavlaString(R.string.id_min_length)+_min_length,null);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping both references ends drawing and clicks without recycling the board-owned
        // bitmap.
        bg=null;
        act=null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (act==null) return;
        if ((bg!=null) && !bg.isRecycled()) canvas.drawBitmap(bg,null,rct,null);

    }
}
