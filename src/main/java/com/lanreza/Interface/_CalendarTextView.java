/*
 * A calendar-cell text view that can replace its normal text with symbol-font marks. With tip
 * above zero, it draws a bar showing fulldays out of alldays in the lower third, plus a mark at
 * the right when the two are equal. With data set and a positive sum of its first five counts, it
 * draws one centred glyph whose shape and colour depend on which counts are positive. Otherwise
 * the regular TextView text is drawn.
 */
package com.lanreza.Interface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.MainGamePanel;
import com.lanreza.TavlaActivity;

@SuppressWarnings("deprecation")
public class _CalendarTextView extends TextView {

    private TavlaActivity act = null;
    public int data[] = null;
    private final Rect rct = new Rect(0, 0, 0, 0);
    private final Rect rct2 = new Rect(0, 0, 0, 0);
    public int alldays=0;
    public int fulldays=0;
    public int tip=0;

    private final Paint paint = new Paint();

    public _CalendarTextView(Context context) {
        super(context);
        Init((TavlaActivity) context);
    }

    public _CalendarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init((TavlaActivity) context);
    }

    public _CalendarTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init((TavlaActivity) context);
    }



    /**
     * Uses the board's symbol font, so the board must exist when the view is constructed.
     */
    private void Init(TavlaActivity _act) {
        act = _act;
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(false);
        paint.setTypeface(act.board.symbolfont);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        act = null;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if(isInEditMode()) super.onDraw(canvas);
        else if(tip>0){

            // The outline spans the middle half horizontally and the bottom third vertically,
            // stroked at 5% of the height.
            rct.set(getWidth()/4, 2*getHeight()/3, 3*getWidth()/4, getHeight());

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(act.board.fill_font);
            paint.setStrokeWidth(0.05f*getHeight());
            canvas.drawRect(rct, paint);

            // The fill starts at a quarter of the width and grows by fulldays/alldays of three
            // quarters of it; width 200 with 3 of 6 days fills from 50 to 125.
            rct.set(getWidth()/4, 2*getHeight()/3, getWidth()/4+(int)((float)fulldays/(float)alldays*(float)(3*getWidth()/4)), getHeight());

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(act.board.fill_font);
            canvas.drawRect(rct, paint);


            // Completion mark at 1.3 times the view height, right-aligned, with its baseline at
            // the bottom edge.
            if(fulldays== alldays){
                rct.set(0, 0, getWidth(), getHeight());
                paint.setTextSize((float)1.3*rct.height());
                String glyph = "O";
                paint.getTextBounds(glyph,0, glyph.length(),rct2);
                canvas.drawText(glyph, rct.right-rct2.width(), rct.height(), paint);
            }

        } else if (data!=null){


            // data needs at least five entries. The glyph changes when the first four are all
            // positive, and a positive fifth sets the colour, with a different one when
            // MainGamePanel.sheme is 4.
            if(data[0]+data[1]+data[2]+data[3]+data[4]>0) {
                String colorString = "#B0C4DE"; // Light Steel Blue
                paint.setColor(Color.parseColor(colorString));

                String glyph = "M";
                if(data[0]>0 && data[1]>0 && data[2]>0 && data[3]>0) {
                    colorString =  "#9ACD32";
                    paint.setColor(Color.parseColor(colorString));
                    glyph = "N";
                }

                if(data[4]>0) {
                    if(MainGamePanel.sheme==4) colorString =  "#FF8C00";
                    else colorString =  "#FFD700";
                    paint.setColor(Color.parseColor(colorString));
                }

                rct.set(0, 0, getWidth(), getHeight());
                int msize = rct.height();
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize((float)1.2*msize);
                paint.getTextBounds(glyph,0, glyph.length(),rct2);
                // Centres the glyph horizontally and puts its baseline just below the middle, plus
                // half its height.
                canvas.drawText(glyph,  rct.left+rct.width()/2 - rct2.width()/2, rct.height()/1.95f+rct2.height()/2, paint);

            } else  super.onDraw(canvas);
        } else super.onDraw(canvas);
    }


}
