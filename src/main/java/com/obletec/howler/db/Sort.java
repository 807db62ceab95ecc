package com.obletec.howler.db;

import com.google.common.base.Joiner;

/**
 * Renders an ORDER BY clause from one or more column orderings, each with an optional collation.
 * SQLSelectQuery appends the result after any GROUP BY.
 */
public class Sort {
    private final SortPair[] sortPairs;

    public Sort(SortPair... sortPairs) {
        this.sortPairs = sortPairs;
    }

    /**
     * NO_CASE renders as NOCASE, the SQLite collation that ignores ASCII letter case.
     */
    public static enum Collate {
        NO_CASE("NOCASE");

        private final String keyword;

        private Collate(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public String toString() {
            return keyword;
        }
    }

    public static enum Order {
        ASC("ASC"),
        DESC("DESC");

        private final String keyword;

        private Order(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public String toString() {
            return keyword;
        }
    }

    public static class SortPair {
        private final String columnName;
        private final Order order;
        private final Collate collate;

        public SortPair(String columnName, Order order) {
            this(columnName, order, null);
        }

        public SortPair(String columnName, Order order, Collate collate) {
            this.columnName = columnName;
            this.order = order;
            this.collate = collate;
        }

        /**
         * The column sorted ascending with NO_CASE renders as "name COLLATE NOCASE ASC", and
         * without a collation as "name ASC".
         */
        @Override
        public String toString() {
            return columnName + (collate == null ? "" : (" COLLATE " + collate))
                + " " + order;
        }
    }

    /**
     * Pairs are joined in the given order, for example "ORDER BY name COLLATE NOCASE ASC,id DESC".
     * An empty array would leave a bare "ORDER BY ".
     */
    @Override
    public String toString() {
        String[] sortColumns = new String[sortPairs.length];
        for (int i = 0; i < sortColumns.length; ++i) {
            sortColumns[i] = sortPairs[i].toString();
        }

        return "ORDER BY " + Joiner.on(",").join(sortColumns);
    }
}
