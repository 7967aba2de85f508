/*
 * A RelativeLayout used as a dialog root; it paints the board's bg_diag bitmap stretched over its
 * whole area, behind its children, and takes the fixed id R.id.BG_id.
 */
package com.lanreza.Interface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.lanreza.R;
import com.lanreza.TavlaActivity;

public class backGroundView extends RelativeLayout {

    private TavlaActivity act = null;
    private final Rect rct = new Rect();


    public backGroundView(Context context, TavlaActivity _act) {
        super(context);

        act = _act;

            setId(R.id.BG_id);
            // ViewGroups skip onDraw by default; this turns it on.
            setWillNotDraw(false);
            invalidate();
    }

    @Override
    public void onAttachedToWindow() {
            super.onAttachedToWindow();
            invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        act = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // After detach act is null, and this or any other failure is caught, so the view draws
        // without a background.
        try {

            Bitmap bg_diag = act.board.bg_diag;
            if (bg_diag != null && !bg_diag.isRecycled()) {
                rct.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(act.board.bg_diag, null, rct, null);
            }

        } catch (Throwable e) {}
    }
}
