/*
 * Holds the query text and category ids for a search, which can be set only through the nested
 * Builder.
 */
package unnamed;

import java.util.List;

public class SearchParams {

    private String query;
    private List<String> categoryIds;

    public String getQuery() {
        return query;
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder edits one shared instance and build returns that same object, so with* calls
         * made after build change params already handed out; the list is stored by reference.
         */
        private SearchParams result = new SearchParams();
        private Builder() {}

        public Builder withCategoryIds(List<String> categoryIds) {
            result.categoryIds = categoryIds;
            return this;
        }

        public Builder withQuery(String query) {
            result.query = query;
            return this;
        }

        public SearchParams build(){
            return result;
        }

    }
}
