/*
 * WebView that reports whether its page can still scroll horizontally, which CustomViewPager asks
 * before it turns a page.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView
{
    public ExtendedWebView(Context context)
    {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /// Reports whether the webpage can scroll in the direction of the argument.
    public boolean canScrollInDirection(int direction) 
    {
        int offset = computeHorizontalScrollOffset();
        int range  = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

        // range is how far the content can move. For example, a scroll range of 1500 with an
        // extent of 1000 gives 500, so offset 0 blocks only negative directions and offset 499
        // blocks positive ones; a page no wider than the view gives 0 and never scrolls.
        if (range == 0)
            return false;
        else if (direction < 0)
            return offset > 0;
        else
            return offset < range - 1;
    }
}
