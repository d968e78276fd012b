/*
 * Single-method callback handed the source EndlessScrollView with new and previous l/t values.
 */
package com.dalteria.core.utils.CustomScrollView;

public interface EndlessScrollListener {
    void onScrollChanged(EndlessScrollView source, int l, int t, int oldl, int oldt);
}
