/*
 * Sets each page's alpha to one minus its distance from the centre, floored at zero: position 0.25
 * gives 0.75, and beyond ±1 it gives 0.
 */
package android.chathider.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades each theme page out as it slides away from the centre and in as it arrives.
 */
public class ViewPagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
