package com.lanreza.Interface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's list: a plain ListView, built in code or from a layout.
 */
public class TavlaListView extends ListView {

    public TavlaListView(Context context) {
        super(context);
    }

    public TavlaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
