// Stands in for the QuickBlox SDK: a result holding a list read with skip and limit paging.
package com.quickblox.core.result;

import java.util.ArrayList;

public class LimitedResult<T> extends Result {
    protected ArrayList<T> items = new ArrayList<T>();
    protected int pagesSkip;
    protected int pagesLimit;

    public void setPagesSkip(int pagesSkip) {
        this.pagesSkip = pagesSkip;
    }

    public void setPagesLimit(int pagesLimit) {
        this.pagesLimit = pagesLimit;
    }
}
