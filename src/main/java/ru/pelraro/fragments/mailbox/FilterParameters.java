/*
 * Holds a name list, a long value, a flag and an id list, built with the nested Builder and
 * compared as a value by equals and hashCode. The getters return the fields under different names:
 * getFolderId returns dateLimit and isMarkAsRead returns unreadOnly, which is how the builder's
 * withFolderId and withMarkAsRead store them. The fields are final, but the lists are shared with
 * the builder, not copied.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterParameters implements Serializable {

    private final List<String> names;
    private final long dateLimit;
    private final boolean unreadOnly;
    private final List<Long> ids;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass is never equal to one of this class.
        if (o == null || getClass() != o.getClass()) return false;

        FilterParameters that = (FilterParameters) o;

        if (unreadOnly != that.unreadOnly) return false;
        if (dateLimit != that.dateLimit) return false;
        // Lists compare element by element in order, and two null lists are equal.
        if (ids != null ? !ids.equals(that.ids) : that.ids != null) return false;
        if (names != null ? !names.equals(that.names) : that.names != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = names != null ? names.hashCode() : 0;
        // The long is folded into an int by XORing its high and low halves; for dateLimit = 1L <<
        // 32 the result is 1.
        result = 31 * result + (int) (dateLimit ^ (dateLimit >>> 32));
        result = 31 * result + (unreadOnly ? 1 : 0);
        result = 31 * result + (ids != null ? ids.hashCode() : 0);
        return result;
    }

    private FilterParameters(Builder builder) {
        names = builder.names;
        dateLimit = builder.dateLimit;
        unreadOnly = builder.unreadOnly;
        ids = builder.ids;
    }

    public List<String> getNames() {
        return names;
    }

    public List<Long> getIds() {
        return ids;
    }

    public boolean isMarkAsRead() {
        return unreadOnly;
    }

    public long getFolderId() {
        return dateLimit;
    }

    public static class Builder {
        private List<String> names;
        private long dateLimit;
        private boolean unreadOnly;
        /**
         * Starts as an empty list, so ids is non-null unless withIds is never called and... the
         * builder keeps it empty.
         */
        private List<Long> ids = new ArrayList<>();

        public Builder withNames(List<String> names) {
            // The given list is stored itself, not copied.
            this.names = names;
            return this;
        }

        public Builder withFolderId(long dateLimit) {
            this.dateLimit = dateLimit;
            return this;
        }

        public Builder withMarkAsRead(boolean unreadOnly) {
            this.unreadOnly = unreadOnly;
            return this;
        }

        /**
         * Each call replaces the ids from earlier calls, so withIds(1L, 2L) followed by
         * withIds(3L) leaves [3].
         */
        public Builder withIds(Long... ids) {
            this.ids = new ArrayList<>();
            this.ids.addAll(Arrays.asList(ids));
            return this;
        }

        public FilterParameters build() {
            return new FilterParameters(this);
        }
    }
}
