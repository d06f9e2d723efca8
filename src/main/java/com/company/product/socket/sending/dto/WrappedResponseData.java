/*
 * Mutable holder for response bytes, a flag saying whether those bytes stand for an exception, and
 * an optional custom file name. Each setter returns this, so a response can be built in one
 * chained expression.
 */
package com.company.product.socket.sending.dto;

public class WrappedResponseData {
    private byte [] object;

    private boolean hasException;

    private String responseCustomFileName;

    public byte[] getObject() {
        return object;
    }

    public boolean isHasException() {
        return hasException;
    }

    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    public WrappedResponseData setObject(byte[] object) {
        this.object = object;

        return this;
    }

    public WrappedResponseData setHasException(boolean hasException) {
        this.hasException = hasException;

        return this;
    }

    public WrappedResponseData setResponseCustomFileName(String responseCustomFileName) {
        this.responseCustomFileName = responseCustomFileName;

        return this;
    }
}
