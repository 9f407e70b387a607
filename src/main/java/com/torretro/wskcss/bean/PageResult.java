/*
 * Holds one page's items and a first-page flag; neither field has a setter here.
 */
package com.torretro.wskcss.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged query. The list is typed by the TypeToken the answer is parsed with.
 */
public class PageResult<T> {
    private List<T> list;
    private boolean isFirstPage;

    /**
     * An answer without a list gives an empty one.
     */
    public List<T> getList(Class<T> clazz) {
        // A null list yields a new empty list on every call, so items added to it are not kept.
        return list != null ? list : new ArrayList<T>();
    }

    public boolean isFirstPage() {
        return isFirstPage;
    }
}
