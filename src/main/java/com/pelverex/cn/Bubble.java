/*
 * FrameLayout subclass with no behaviour of its own; its three constructors only forward to the
 * matching FrameLayout ones, so it can be built in code or inflated from XML.
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Bubble extends FrameLayout {
	public Bubble(Context context) {
		super(context);
	}

    public Bubble(Context context, AttributeSet atrSet) {
        super(context, atrSet);
    }
    public Bubble(Context context, AttributeSet atrSet, int value) {
        super(context, atrSet, value);
    }

}
