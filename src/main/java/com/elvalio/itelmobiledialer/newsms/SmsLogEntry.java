/*
 * Holds one SMS log record in public mutable fields, filled once through the nested Builder:
 * callers chain setters on newBuilder() and then call build(), which copies every builder field
 * into a new entry. Fields that are never set keep the builder's defaults (null strings, zero
 * numbers), so groupId ends up null unless groupId(...) is called, even though its declaration
 * here starts it as an empty string.
 */
package com.elvalio.itelmobiledialer.newsms;

public class SmsLogEntry {
    public String name;
    public String number;
    public String content;
    public short status = 0;
    public long id;
    public long time;
    public long futureTime;
    public String groupId = "";
    public String query_id;
    public String request_id;

    /**
     * Private, so entries come only from Builder.build(). The builder is not reset afterwards, so
     * one builder can produce several entries with the same values.
     */
    private SmsLogEntry(Builder builder) {
        name = builder.name;
        number = builder.number;
        content = builder.content;
        status = builder.status;
        id = builder.id;
        time = builder.time;
        futureTime = builder.futureTime;
        request_id = builder.request_id;
        query_id = builder.query_id;
        groupId = builder.groupId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        private String number;
        private String content;
        private short status;
        private long id;
        private long time;
        private long futureTime;
        private String query_id;
        private String request_id;
        private String groupId;

        /**
         * Private, so a Builder can only be obtained through SmsLogEntry.newBuilder().
         */
        private Builder() {
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder groupId(String val) {
            groupId = val;
            return this;
        }

        public Builder number(String val) {
            number = val;
            return this;
        }

        public Builder content(String val) {
            content = val;
            return this;
        }

        public Builder status(short val) {
            status = val;
            return this;
        }

        public Builder id(long val) {
            id = val;
            return this;
        }

        public Builder time(long val) {
            time = val;
            return this;
        }

        public Builder futureTime(long val) {
            futureTime = val;
            return this;
        }

        public Builder query_id(String val) {
            query_id = val;
            return this;
        }

        public Builder request_id(String val) {
            request_id = val;
            return this;
        }

        public SmsLogEntry build() {
            return new SmsLogEntry(this);
        }
    }
}
