// Stands in for the QuickBlox SDK: a result holding one page of a list.
package com.quickblox.core.result;

import java.util.ArrayList;

public class PagedResult<T> extends Result {
    protected ArrayList<T> items = new ArrayList<T>();
    protected int currentPage;
    protected int perPage;
    protected int totalEntries;
}
