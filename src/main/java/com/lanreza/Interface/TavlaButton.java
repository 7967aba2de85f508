/*
 * Draws a game-styled button: a bitmap frame stretched across the view, with filled and optionally
 * outlined text, laid out in the board's scaled coordinates. On attach, the view sets its own
 * height from CalcButtonRect and picks a frame bitmap. It either borrows the board's shared bitmap
 * or loads a private copy, which it recycles on detach. onDraw refreshes the paint, centres the
 * text and hands off to DrawButton, which draws the frame and then the text through the board.
 */
package com.lanreza.Interface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.lanreza.MainGamePanel;
import com.lanreza.TavlaActivity;
import com.lanreza.util.LocaleHelper;

import java.util.Locale;

public class TavlaButton extends AppCompatButton {
    public TavlaActivity act = null;
    public TavlaButton self = null;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while it is true, onDraw
     * shifts the text.
     */
    public boolean pressed = false;
    private final Paint paint = new Paint();
    /**
     * Scratch rectangle shared by rect(), CalcButtonRect and DrawButton; each call overwrites it,
     * so a returned Rect stays valid only until the next such call.
     */
    private Rect rct_m1 = new Rect(0, 0, 0, 0);
    private Rect rct_m2 = new Rect(0, 0, 0, 0);
    private Rect rct_m3 = new Rect(0, 0, 0, 0);
    private final Rect rct_m = new Rect(0, 0, 0, 0);
    private final Rect bounds = new Rect(0, 0, 0, 0);
    public int FontSize = 30;
    public Bitmap btn = null;
    public int ColorTXT = 0;
    /**
     * True only when this view loaded its own bitmap, so detach recycles that copy and never the
     * board's shared one.
     */
    private boolean btncreated = false;


    /**
     * Every constructor casts the context to TavlaActivity, so any other context throws
     * ClassCastException.
     */
    public TavlaButton(Context context) {
        super(context, null);

        init((TavlaActivity) context);
    }

    public TavlaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((TavlaActivity) context);
    }

    public TavlaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((TavlaActivity) context);
    }


    /**
     * Frame height comes from a locale-specific reference letter, so every label in a locale gets
     * the same frame height; the text width only affects the right edge until that edge is
     * replaced below.
     */
    public Rect CalcButtonRect(String sstring, int x, int y, int fsize, Paint txtpaint) {

        act.board.settextsize(txtpaint, fsize);

        rct_m.set(0, 0, 0, 0);

        String heightLetter = act.board.locale_height_letter[LocaleHelper.locale];
        txtpaint.getTextBounds(heightLetter, 0, heightLetter.length(), rct_m);
        int heightText = Math.abs(rct_m.height());

        txtpaint.getTextBounds(sstring, 0, sstring.length(), rct_m);

        // Integer division: sizes 19 to 36 give 1, sizes 13 to 18 give 2, sizes above 36 give 0
        // and drop the padding, and 0 throws ArithmeticException.
        int koef = 36 / fsize;

        rct_m1 = rect(x - koef * 15, y - koef * 13 - (int) (heightText * act.board.koef_height_reverse), x + koef * 24 + (int) (rct_m.width() * act.board.koef_width_reverse), y + koef * 20);

        // Cyrillic text and locale index 10 move the top edge one unit down and the bottom edge
        // one or three units down; the locale check runs last, so it wins when both apply.
        if (act.board.isCyrillicString(sstring)) {
            rct_m1 = rect(x - koef * 15, y - koef * 12 - (int) (heightText * act.board.koef_height_reverse), x + koef * 24 + (int) (rct_m.width() * act.board.koef_width_reverse), y + koef * 21);
        }
        if (LocaleHelper.locale == 10) {
            rct_m1 = rect(x - koef * 15, y - koef * 12 - (int) (heightText * act.board.koef_height_reverse), x + koef * 24 + (int) (rct_m.width() * act.board.koef_width_reverse), y + koef * 23);
        }

        // The frame always spans the whole button width
        rct_m1.left = 0;
        // The right edge overshoots the view by 5 units scaled by koef_height.
        rct_m1.right = getWidth() + (int) (5.0 * MainGamePanel.koef_height);


        return rct_m1;
    }

    public void DrawButton(Canvas canvas, String sstring, int x, int y, int fsize, Paint txtpaint) {

        float stbak;
        if (act==null) return;

        rct_m1 = CalcButtonRect(sstring, x, y, fsize, txtpaint);

        if (btn != null && !btn.isRecycled())
            DrawButtonBitmapFrame(canvas, btn, rct_m1, txtpaint, 0);


        // Only strokes wider than 1 are scaled by the font's stroke factor; the saved width is
        // restored at the end, so the shared paint is unchanged for the next call.
        if ((stbak = txtpaint.getStrokeWidth()) > (float) 1) {
            txtpaint.setStrokeWidth(stbak * act.board.font_stroke[act.board.font_index]);
        }
        txtpaint.setStyle(Paint.Style.FILL);
        txtpaint.setColor(ColorTXT);
        y = y + 2;
        act.board.DrawText(canvas, sstring, x, y, txtpaint);

        // Outline pass in the board's foreground colour, skipped in high-contrast mode or when the
        // stroke factor is 0.2 or less; afterwards the paint is left in FILL style with fill_font.
        if (!act.HighTextContrast && act.board.font_stroke[act.board.font_index] > 0.2F) {
            txtpaint.setStyle(Paint.Style.STROKE);
            txtpaint.setColor(act.board.fg_font);
            act.board.DrawText(canvas, sstring, x, y, txtpaint);
            txtpaint.setStyle(Paint.Style.FILL);
            txtpaint.setColor(act.board.fill_font);
        }

        txtpaint.setStrokeWidth(stbak);
    }


    // Draws the bitmap as a frame: left cap, stretched middle, right cap
    public Rect DrawButtonBitmapFrame(Canvas canvas, Bitmap bmp, Rect frm, Paint txtpaint, int bonus) {

        int kx;
        try {
            // On-screen cap width; with bonus 0 and koef_height 1.5, kx is (int)34.5 = 34 pixels.
            kx = (int) ((23 + bonus) * MainGamePanel.koef_height);
            // Wide screens with high density use the width factor for the caps
            if (((float) MainGamePanel.screenWidth / (float) MainGamePanel.screenHeight > 1.71) && act.metrics.density > 2)
                kx = (int) ((19 + bonus) * MainGamePanel.koef_width);

            // The first and last 23 bitmap pixels are the caps and the rest is the stretchable
            // middle; any drawing failure is swallowed and frm is still returned.
            rct_m3.set(0, 0, 23, bmp.getHeight());
            rct_m2.set(frm.left, frm.top, frm.left + kx, frm.bottom);
            canvas.drawBitmap(bmp, rct_m3, rct_m2, txtpaint);

            rct_m3.set(23, 0, bmp.getWidth() - 23, bmp.getHeight());
            rct_m2.set(frm.left + kx, frm.top, frm.right - kx, frm.bottom);
            canvas.drawBitmap(bmp, rct_m3, rct_m2, txtpaint);

            rct_m3.set(bmp.getWidth() - 23, 0, bmp.getWidth(), bmp.getHeight());
            rct_m2.set(frm.right - kx, frm.top, frm.right, frm.bottom);
            canvas.drawBitmap(bmp, rct_m3, rct_m2, txtpaint);

        } catch (Throwable e) {
        }
        return frm;
    }


    /**
     * Reads act.board, so the board must exist before any TavlaButton is constructed.
     */
    public void init(TavlaActivity _act) {

        self = this;
        act = _act;
        setBackgroundColor(Color.TRANSPARENT);

        ColorTXT = act.board.fill_font;


        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    self.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    pressed = false;
                    self.invalidate();
                }
                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            }
        });

        setPaint();
    }


    /**
     * Re-reads the activity because detach clears it, sets the layout height to 1.05 times the
     * frame height, and chooses the frame bitmap; the layout params must be RelativeLayout params
     * or the cast throws.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!isInEditMode()) {

            act =  (TavlaActivity)getContext();

            rct_m1 = CalcButtonRect(getText().toString(), 0, 0, FontSize, paint);
            android.widget.RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) getLayoutParams();
            lay.height = (int) (rct_m1.height() * 1.05F);

            setLayoutParams(lay);

            if (!isInEditMode() && act.board!=null )
            {
                // Prefers the board's shared bitmap and returns early; otherwise it loads btn.webp
                // and owns that copy.
                if (act.board.btn != null && !act.board.btn.isRecycled()) {
                    btn = act.board.btn;
                    btncreated = false;
                    return;
                }
                    btn = act.board.loadresource("btn.webp", true);
                    btncreated = true;

            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) return;

        // Only an owned bitmap is recycled, and a shared one is just dropped; clearing act makes
        // DrawButton and onDraw draw nothing until the next attach.
        if (btncreated && btn != null && !btn.isRecycled()) {
            btn.recycle();
            btn = null;
        } else btn = null;

        act = null;
    }

    /**
     * Empty text draws nothing. x is half the view width minus half the measured text width, and y
     * is the centre plus half the text height; both are multiplied by the reverse factors.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if(isInEditMode()) super.onDraw(canvas);
        else if ( act != null) {

            String s = getText().toString();
            if (s == null || s.equalsIgnoreCase("")) return;

            setPaint();

            paint.getTextBounds(s, 0, s.length(), bounds);

            // While pressed, both coordinates move by one koef_width unit.
            if (pressed) {
                DrawButton(canvas, s, (int) (act.board.koef_width_reverse * (getWidth() / 2)) - (int) (act.board.koef_width_reverse * paint.measureText(s) / 2.0) + (int) (1.0 * MainGamePanel.koef_width), (int) (act.board.koef_height_reverse * (getHeight() / 2 + bounds.height() / 2)) + (int) (1.0 * MainGamePanel.koef_width), FontSize, paint);
            } else {
                DrawButton(canvas, s, (int) (act.board.koef_width_reverse * (getWidth() / 2)) - (int) (act.board.koef_width_reverse * paint.measureText(s) / 2.0), (int) (act.board.koef_height_reverse * (getHeight() / 2 + bounds.height() / 2)), FontSize, paint);
            }

        }
    }

    /**
     * Scales coordinates into pixels in the shared rct_m1; a square box keeps its shape, since
     * rect(0,0,10,10) with koef_width 2 and koef_height 1.5 gives (0,0,15,15), not (0,0,20,15).
     */
    public Rect rect(int x0, int y0, int x1, int y1) {

        int mx0, mx1, my0, my1;

        if (x1 - x0 == y1 - y0) {
            mx0 = (int) (x0 * MainGamePanel.koef_width);
            my0 = (int) (y0 * MainGamePanel.koef_height);
            mx1 = (int) (y1 * MainGamePanel.koef_height) - my0 + mx0;
            my1 = (int) (y1 * MainGamePanel.koef_height);

        } else {
            mx0 = (int) (x0 * MainGamePanel.koef_width);
            my0 = (int) (y0 * MainGamePanel.koef_height);
            mx1 = (int) (x1 * MainGamePanel.koef_width);
            my1 = (int) (y1 * MainGamePanel.koef_height);
        }

        rct_m1.set(mx0, my0, mx1, my1);

        return rct_m1;
    }

    /**
     * Runs on every draw, so changes to the board font or ColorTXT show on the next frame.
     */
    public void setPaint() {
        paint.setTypeface(act.board.font);
        paint.setColor(ColorTXT);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        if (MainGamePanel.screenWidth > 500)
            setStrokeWidth((int) ((float) 1.5 * MainGamePanel.koef_width));
        else
            setStrokeWidth((float) 0.1);
        act.board.settextsize(paint, FontSize);
    }

    /**
     * When the default language is Arabic, the requested width is ignored and 0.1 is used; screens
     * wider than 500 pixels otherwise get 1.5 koef_width units truncated to int.
     */
    public void setStrokeWidth(float swdth) {
        if (Locale.getDefault().getLanguage().equals("ar")) {
            paint.setStrokeWidth((float) 0.1);
            return;
        }
        if (paint != null)
            paint.setStrokeWidth(swdth);
    }

}
