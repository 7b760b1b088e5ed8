/*
 * Mutable binary monitoring record created through a self-typed fluent builder. The builder
 * collects trace, transaction and span ids together with the content type, content data and file
 * name. build() copies these values into a new record. After construction, every field can still
 * be changed through setters. The three ids can be read and written only through this class,
 * because the implemented interfaces do not declare them.
 */
package io.ixmevo.agent.binary.model.impl;

import io.ixmevo.agent.binary.model.BinaryMonitoringData;
import io.ixmevo.agent.binary.model.BinaryMonitoringDataBuilder;
import io.ixmevo.agent.binary.model.MutableBinaryMonitoringData;
import io.ixmevo.agent.core.model.impl.BaseStandardMonitoringData;
import io.ixmevo.agent.core.model.impl.BaseStandardMonitoringDataBuilder;

public class StandardBinaryMonitoringData extends BaseStandardMonitoringData implements MutableBinaryMonitoringData  {

    private String traceId;
    private String transactionId;
    private String spanId;
    private String contentType;
    private String contentData;
    private String fileName;

    /**
     * Copies all six values from the builder, so later changes to the builder do not affect this
     * instance.
     */
    protected StandardBinaryMonitoringData(Builder<?> builder) {
        super();

        this.traceId = builder.traceId;
        this.transactionId = builder.transactionId;
        this.spanId = builder.spanId;

        this.contentType = builder.contentType;
        this.contentData = builder.contentData;
        this.fileName = builder.fileName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getSpanId() {
        return spanId;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getContentData() {
        return contentData;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns a raw Builder whose anonymous subclass resolves getThis to itself, so chained calls
     * return the same builder.
     */
    public static Builder builder() {
        return new Builder() {
            @Override
            public Builder getThis() {
                return this;
            }
        };
    }

    /**
     * The self-referencing type parameter lets a subclass's with-methods return the subclass type,
     * so its own methods remain callable in a chain.
     */
    public static abstract class Builder<T extends Builder<T>>
            extends BaseStandardMonitoringDataBuilder<BinaryMonitoringData, BinaryMonitoringDataBuilder>
            implements BinaryMonitoringDataBuilder {

        private String traceId;
        private String transactionId;
        private String spanId;

        private String contentType;
        private String contentData;
        private String fileName;

        /**
         * Each subclass returns this here. Returning any other object would make chained calls
         * modify that object instead.
         */
        public abstract T getThis();

        public T withTraceId(String traceId) {
            this.traceId = traceId;
            return getThis();
        }

        public T withTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return getThis();
        }

        public T withSpanId(String spanId) {
            this.spanId = spanId;
            return getThis();
        }

        @Override
        public T withContentType(String contentType) {
            this.contentType = contentType;
            return getThis();
        }

        @Override
        public T withContentData(String contentData) {
            this.contentData = contentData;
            return getThis();
        }

        @Override
        public T withFileName(String fileName) {
            this.fileName = fileName;
            return getThis();
        }

        @Override
        public StandardBinaryMonitoringData build() {
            return new StandardBinaryMonitoringData(this);
        }
    }

}
