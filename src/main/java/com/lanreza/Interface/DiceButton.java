/*
 * Draws one die face as a square, transparent-backed button. The bitmap is either borrowed from
 * the board's cache or loaded separately, and loaddice records which. The separately loaded one is
 * recycled when the button leaves the window. Only the constructor taking a die index calls Init,
 * so buttons built by the other constructors keep the plain button drawing until Init is called.
 */
package com.lanreza.Interface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatButton;

import com.lanreza.MainGamePanel;
import com.lanreza.TavlaActivity;

public class DiceButton extends AppCompatButton {

    private TavlaActivity act=null;
    private final Paint paint = new Paint();
    public Bitmap bmp_dice;
    private Rect rct;
    private int loaddice=0;

    public DiceButton(Context context) {
        super(context, null);
    }

    public DiceButton(Context context, int dice) {
        super(context, null);
        Init(context,dice);
    }

    public DiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void Init(Context context,int dice) {
        if (isInEditMode()) return;
        // The context must be a TavlaActivity, otherwise the cast throws.
        act = (TavlaActivity) context;
        // initialize new instance variables.
        this.bmp_dice=null;
        if ((act!=null) && (act.board!=null)){
            // A cached face is shared, and loaddice=1 keeps the detach handler from recycling a
            // bitmap the board still uses.
            if (act.board.dices_bmp[dice]!=null) {
                this.bmp_dice=act.board.dices_bmp[dice];
                loaddice=1;
            } else {
                // With no cached face, a private copy is loaded and loaddice stays 0, so this
                // button owns it.
                this.bmp_dice=MainGamePanel.loaddice(dice, act.board.dice_choose,act,1);
            }
        }
        // Both sides use the width factor, so the button stays square even when the width and
        // height factors differ.
        setWidth((int)(60*MainGamePanel.koef_width));
        setHeight((int)(60*MainGamePanel.koef_width));
        setBackgroundColor(Color.TRANSPARENT);
        rct = new Rect(0,0,0,0);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a privately loaded bitmap is recycled; a shared one is just dropped.
        if ((bmp_dice!=null) && (loaddice==0)) bmp_dice.recycle();
        bmp_dice=null;
        act=null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }
        // Without a die bitmap or after detach, the normal button drawing is used.
        if ((bmp_dice==null) || act==null) {
            super.onDraw(canvas);
            return;
        }
        // Any exception while drawing is swallowed, so onDraw returns without rethrowing.
        try {
            rct.set(0,0,(int)(60*MainGamePanel.koef_width), (int)(60*MainGamePanel.koef_width));
            canvas.drawBitmap(bmp_dice, null, rct, paint);
        } catch (Exception e) {}
    }

    public void setXAlpha(float alpha) {
        // A zero-length animation from alpha to the same alpha, kept after it ends, fixes the
        // view's visible opacity without changing its alpha property.
        Animation alphaAnimation = new AlphaAnimation(alpha,alpha);
        alphaAnimation.setDuration(0); // Make animation instant
        alphaAnimation.setFillAfter(true); // Tell it to persist after the animation ends
        startAnimation(alphaAnimation);
    }

}
