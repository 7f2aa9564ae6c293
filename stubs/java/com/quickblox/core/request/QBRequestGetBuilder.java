// Stands in for the QuickBlox SDK (and its server): paging and sorting of a list request.
package com.quickblox.core.request;

public class QBRequestGetBuilder {
    private int pagesLimit = 100;
    private int pagesSkip;
    private String sortField;
    private boolean sortDescending;

    public QBRequestGetBuilder setPagesLimit(int limit) {
        this.pagesLimit = limit;
        return this;
    }

    public QBRequestGetBuilder setPagesSkip(int skip) {
        this.pagesSkip = skip;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        this.sortField = field;
        this.sortDescending = true;
        return this;
    }

    public int getPagesLimit() {
        return pagesLimit;
    }

    public int getPagesSkip() {
        return pagesSkip;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isSortDescending() {
        return sortDescending;
    }
}
