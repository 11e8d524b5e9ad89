package com.zendavel.qmail.model;

/**
 * OnLoadMoreListener
 * <p/>
 * A callback that will be called onLoadMore
 */
public interface OnLoadMoreListener{
    /**
     * Called when more items should be loaded, with no arguments.
     */
    public void onLoadMore();
}
