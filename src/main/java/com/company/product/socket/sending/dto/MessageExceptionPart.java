/*
 * Describes an exception as a message part of type EXCEPTION, holding its class name, a detail
 * message and the exception as raw bytes; each setter returns this so that calls can be chained.
 */
package com.company.product.socket.sending.dto;

public class MessageExceptionPart implements MessagePart {
    @Override
    public BLOCK_TYPE getType() {
        return BLOCK_TYPE.EXCEPTION;
    }

    private String classCanonicalName;

    private String detailedMessage;

    /**
     * The array is stored and returned as the same reference, so changes a caller makes after
     * setting it show through the getter.
     */
    private byte [] exception;

    public String getClassCanonicalName() {
        return classCanonicalName;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public byte[] getException() {
        return exception;
    }

    public MessageExceptionPart setClassCanonicalName(String classCanonicalName) {
        this.classCanonicalName = classCanonicalName;

        return this;
    }

    public MessageExceptionPart setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;

        return this;
    }

    public MessageExceptionPart setException(byte[] exception) {
        this.exception = exception;

        return this;
    }
}
