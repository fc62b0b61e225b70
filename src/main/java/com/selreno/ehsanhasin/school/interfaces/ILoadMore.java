package com.selreno.ehsanhasin.school.interfaces;

/**
 * Called by the paging adapters when the list is scrolled near its end.
 */
public interface ILoadMore {
    /**
     * Called from the scroll callback. The adapter calls it again only after setLoaded.
     */
    void onLoadMore();
}
