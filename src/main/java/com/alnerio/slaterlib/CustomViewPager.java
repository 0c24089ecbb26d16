/*
 * Pager that lets an ExtendedWebView child keep horizontal drags while its page can still scroll
 * that way, and uses the standard ViewPager check for every other view.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewPager extends ViewPager
{
    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /// Block scrolling left/right if part of the webpage can scroll in that direction.
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        if (v instanceof ExtendedWebView)
        {
            // The sign is flipped because a positive dx is a drag to the right, which reveals
            // content to the left; returning true stops the pager from turning the page.
            return ((ExtendedWebView) v).canScrollInDirection(-dx);
        }
        else
        {            
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
