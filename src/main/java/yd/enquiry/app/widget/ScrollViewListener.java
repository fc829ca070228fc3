/*
 * Declares a callback that takes a ScrollViewExt together with new and previous x/y scroll
 * coordinates.
 */
package yd.enquiry.app.widget;

public interface ScrollViewListener {
    void onScrollChanged(ScrollViewExt scrollView,
                         int x, int y, int oldx, int oldy);
}
