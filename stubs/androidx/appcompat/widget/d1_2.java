/* Plain stand-in for AppCompat's AppCompatTextView: a plain android.widget.TextView. */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class d1_2 extends TextView {
    public d1_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public d1_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
