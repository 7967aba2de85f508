/*
 * ArrayAdapter that also holds a separate list; rows are built only for positions inside that
 * list.
 */
package com.lanreza.Interface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class TavlaAdapter<E> extends ArrayAdapter<E> {

    public ArrayList<E> list=null;

    public TavlaAdapter(Context context, int textViewResourceId,ArrayList<E> lst) {
        super(context, textViewResourceId);
        list=lst;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Past the list's end, the recycled view is returned unchanged, and that view may be null.
        if ((list!=null) && (list.size()>position)) return super.getView(position, convertView, parent);
        return convertView;
    }

}
