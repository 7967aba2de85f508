/*
 * Draws text with an outline. The view draws the filled text first, then redraws the same text as
 * a stroke in the outline colour. Paint style and text colour are restored afterwards. In
 * high-contrast mode the outline is skipped and the text is forced to white. Each constructor sets
 * the outline from the board's foreground colour and switches to right-to-left layout for locale
 * 10.
 */
package com.lanreza.Interface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.lanreza.MainGamePanel;
import com.lanreza.TavlaActivity;
import com.lanreza.util.LocaleHelper;

public class StrokeTextView extends AppCompatTextView {

    private Integer strokeColor;
    private float strokeWidth;

    public void init(Context context) {
        // The context must be a TavlaActivity with a board; otherwise the cast or the field access
        // throws.
        TavlaActivity act = (TavlaActivity) context;
        // The width is truncated to whole pixels, so a width factor below 1 gives a zero-width
        // stroke.
        setStroke((int) (1 * MainGamePanel.koef_width), act.board.fg_font);
        if (LocaleHelper.locale==10) {
            setTextDirection(TEXT_DIRECTION_RTL);
            setLayoutDirection(LAYOUT_DIRECTION_RTL);
            setGravity(Gravity.RIGHT);
        }
    }

    public StrokeTextView(Context context) {
        super(context, null);
        init(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void onDraw(Canvas canvas){
        // The forced white colour is not restored, so the text stays white after this mode ends.
        if (TavlaActivity.HighTextContrast) {
            setTextColor(Color.WHITE);
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
        // The fill colour is saved so it can be put back after the outline pass reuses the same
        // Paint.
        int textColor = getCurrentTextColor();
        if (strokeColor!=null) {
            getPaint().setStyle(Paint.Style.STROKE);
            setTextColor(strokeColor);
            getPaint().setStrokeWidth(strokeWidth);
            // The second pass paints the outline over the filled text.
            super.onDraw(canvas);
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(textColor);
        }

    }

    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
    }
}
