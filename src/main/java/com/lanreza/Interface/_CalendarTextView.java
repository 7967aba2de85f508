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

/**
 * Two modes: tip above 0 draws a progress bar of fulldays out of alldays; otherwise data selects
 * one glyph from symbolfont.
 */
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

    public _CalendarTextView(Context alocContext) {
        super(alocContext);
        Init((TavlaActivity) alocContext);
    }

    public _CalendarTextView(Context alocContext, AttributeSet alocAttrs) {
        super(alocContext, alocAttrs);
        Init((TavlaActivity) alocContext);
    }

    public _CalendarTextView(Context alocContext, AttributeSet alocAttrs, int defStyle) {
        super(alocContext, alocAttrs, defStyle);
        Init((TavlaActivity) alocContext);
    }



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

            // The bar frame spans the middle half horizontally and the bottom third vertically.
            rct.set(getWidth()/4, 2*getHeight()/3, 3*getWidth()/4, getHeight());

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(act.board.fill_font);
            paint.setStrokeWidth(0.05f*getHeight());
            canvas.drawRect(rct, paint);

            // Fill width is the fulldays share of three quarters of the width, starting at the
            // left quarter, e.g. 3 of 6 at width 200 fills 75 px from x=50.
            rct.set(getWidth()/4, 2*getHeight()/3, getWidth()/4+(int)((float)fulldays/(float)alldays*(float)(3*getWidth()/4)), getHeight());

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(act.board.fill_font);
            canvas.drawRect(rct, paint);


            // Once every day is done, an "O" glyph 1.3 times the view height is drawn at the right
            // edge.
            if(fulldays== alldays){
                rct.set(0, 0, getWidth(), getHeight());
                rct.set(0, 0, getWidth(), getHeight());
                paint.setTextSize((float)1.3*rct.height());
                String sb = "O";
                paint.getTextBounds(sb,0, sb.length(),rct2);
                canvas.drawText(sb, rct.right-rct2.width(), rct.height(), paint);
            }

        } else if (data!=null){


            // data needs at least five entries; a sum of zero or less falls back to plain text.
            // The glyph is M, or N when the first four are all positive. data[4] changes only the
            // colour, to orange for sheme 4 and gold otherwise.
            if(data[0]+data[1]+data[2]+data[3]+data[4]>0) {
                String colorString = "#B0C4DE"; // Light Steel Blue
                paint.setColor(Color.parseColor(colorString));

                String _s = "M";
                if(data[0]>0 && data[1]>0 && data[2]>0 && data[3]>0) {
                    colorString =  "#9ACD32";
                    paint.setColor(Color.parseColor(colorString));
                    _s = "N";
                }

                if(data[4]>0) {
                    if(MainGamePanel.sheme==4) colorString =  "#FF8C00";
                    else colorString =  "#FFD700";
                    paint.setColor(Color.parseColor(colorString));
                }

                rct.set(0, 0, getWidth(), getHeight());
                int msize = (int)rct.height();
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize((float)1.2*msize);
                String sb =_s;
                paint.getTextBounds(sb,0, sb.length(),rct2);
                // Centred horizontally, with the baseline just below the vertical middle.
                canvas.drawText(sb,  rct.left+rct.width()/2 - rct2.width()/2, rct.height()/1.95f+rct2.height()/2, paint);

            } else  super.onDraw(canvas);
        } else super.onDraw(canvas);
    }


}
