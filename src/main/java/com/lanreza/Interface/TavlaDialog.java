/*
 * Shows a modal list dialog over the game and keeps the game loop in step with it. Construction
 * drops queued board touches and can pause the game thread. Attach marks the board as showing a
 * dialog and registers the dialog with the activity, and dismiss undoes both and resumes the
 * thread. Callers set RL, lay, lv and title after construction and before show(). show() then adds
 * a title, a Back button at the top right and the list below it.
 */
package com.lanreza.Interface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanreza.MainThread;
import com.lanreza.R;
import com.lanreza.TavlaActivity;

public class TavlaDialog extends Dialog implements DialogInterface.OnShowListener{

    TavlaActivity act = null;
    /**
     * List row selected on attach; -1 means no scroll.
     */
    public int scroll_toid = -1;
    public TavlaListView lv = null;
    public backGroundView RL = null;
    public android.widget.RelativeLayout.LayoutParams lay = null;
    public String title = "";
    /**
     * Read by Init; when true, the game thread is set to state 2 as the dialog is created.
     */
    private boolean pausethread = false;

    @Override
    public void show() {

        // Content is built only when both RL and lay are set, and lv must be set too. Any
        // exception skips super.show(), so the dialog stays hidden and is dismissed, which lets
        // the game thread paused for it run again.
        try {

            if(RL != null && lay != null) {
                RL.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                RelativeLayout.LayoutParams l1 ;

                Point size = new Point();
                act.getWindowManager().getDefaultDisplay().getSize(size);

                // Caps the dialog at 82% of the display height and 90% of its width; on 1080x1920
                // that is at most 972 wide and 1574 tall.
                if(lay.height > 0.82f * size.y) lay.height = (int)(0.82f * size.y);
                if(lay.width > 0.9f * size.x) lay.width = (int)(0.9f * size.x);



                TextView tv = new TextView(act);
                tv.setTextDirection( View.TEXT_DIRECTION_LTR);
                tv.setGravity( Gravity.LEFT);
                tv.setBackgroundColor(Color.TRANSPARENT);
                // Title size is 21 plus the current font's size offset, scaled by koef_width, in
                // raw pixels.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((float)(21 + act.board.font_size[act.board.font_index]) * act.board.koef_width));
                l1 = new RelativeLayout.LayoutParams((int)(450*act.board.koef_width),  (int)(80*act.board.koef_height));
                tv.setText(TavlaActivity.fromHtml(title));
                tv.setPadding((int)(50* act.board.koef_width),(int)(27*act.board.koef_height),(int)(0* act.board.koef_width),(int)(0* act.board.koef_height));
                tv.setTextColor(act.board.fill_font);
                tv.setTypeface(act.board.font);
                RL.addView(tv, l1);


                TavlaButton btn = new TavlaButton(act);
                btn.FontSize = 28;
                btn.setId(View.generateViewId());
                btn.setText(act.getTavlaString(R.string.id_Back));
                btn.setWidth((int) (124.0 * act.board.koef_width));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (50.0 * act.board.koef_height));
                // The list is later placed BELOW this button's generated id, so the id must be set
                // first.
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RL.getId());
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RL.getId());
                lp.setMargins(0, (int) (17.0 * act.board.koef_height), (int) (45.0 * act.board.koef_width), 0);

                RL.addView(btn, lp);

                btn.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back plays the board sound and goes through the overridden dismiss, so
                        // the game thread resumes.
                        act.board.play_sound();
                        dismiss();
                    }


                });


                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                l.addRule(RelativeLayout.BELOW, btn.getId());
                l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                l.setMargins((int) (30.0 * act.board.koef_width), (int) (5.0 * act.board.koef_height), (int) (30.0 * act.board.koef_width), (int) (25.0 * act.board.koef_height));
                RL.addView(lv, l);
                addContentView(RL, lay);

            }
            super.show();


        } catch (Exception e) {
            dismiss();
        }

    }

    public TavlaDialog(Context c) {
        super(c);

        pausethread = false;
        // The window feature must be requested before content is added; pausethread becomes true
        // just before Init, so this constructor always pauses the game thread.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        pausethread = true;

        // Forces left-to-right layout regardless of locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        Init((TavlaActivity)c);
        setOnShowListener(this);
    }

    /**
     * Lets the caller choose whether creating the dialog pauses the game thread.
     */
    public TavlaDialog(Context c, boolean ispausethread) {
        super(c);
        pausethread = ispausethread;
        Init((TavlaActivity)c);
        setOnShowListener(this);
    }

    public void Init( TavlaActivity _act) {
        scroll_toid = -1;
        // lv is reset here, so it must be assigned after construction.
        lv = null;
        act = _act;
        // Drops touch events already queued on the board.
        if (act != null && act.board != null)  act.board.TouchEvents.clear();
        if(pausethread) act.set_threadstate(2);
    }

    @Override
    public void dismiss() {
        try {
            // While the activity is finishing, nothing happens. Otherwise it clears the board's
            // dialog flag, leaves act.Dialogs, sets the thread to RUNNING and sets DrawIT to 2
            // before the real dismiss. Any throw, including a null act, falls back to a plain
            // dismiss.
            if (!act.isFinishing()) {
                act.board.isDialogShown = 0;
                try{act.Dialogs.remove(this);} catch (Exception e) {}
                act.set_threadstate(MainThread.RUNNING);
                act.board.DrawIT = 2;
                super.dismiss();
            }
        } catch (Throwable e){
            super.dismiss();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Records the title as a Crashlytics custom key; failures are ignored.
        try {FirebaseCrashlytics.getInstance().setCustomKey("last-dialog-shown", (this.title));} catch(Exception e){ }


        // Pairs with dismiss, which resets the flag to 0 and removes this dialog from act.Dialogs.
        act.board.isDialogShown = 1 ;
        try{act.Dialogs.add(this);} catch (Exception e) {}


        // With a list and a non-negative scroll_toid, it jumps to that row and clears any focused
        // view once a touch scroll starts.
        if(lv != null && scroll_toid>-1) {
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                        View currentFocus = getCurrentFocus();
                        if (currentFocus != null) {
                            currentFocus.clearFocus();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }

            });
            lv.setSelection(scroll_toid);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    public void onShow(DialogInterface dialog) {
    }

}
