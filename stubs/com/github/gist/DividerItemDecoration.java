/*
 * Stand-in for the gist's DividerItemDecoration, which no registry serves: it hands the drawing of
 * the dividers on to the support library's android.support.v7.widget.DividerItemDecoration.
 */
package com.github.gist;

import android.content.Context;

public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
