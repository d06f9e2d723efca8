/*
 * Collects the parts received for one message id, together with the block type that opened the
 * message and the index of the part being filled. All fields are set through chaining setters. The
 * parts list is kept by reference, so adding to the caller's list changes this message.
 */
package com.company.product.socket.sending.dto.incoming;

import com.company.product.socket.sending.dto.MessagePart;

import java.util.List;

public class IncomingMessage {
    private String messageId;

    private List<IncomingPart> parts;

    private MessagePart.BLOCK_TYPE initialBlockType;

    /**
     * Starts at 0, so the first part in the list stays current until a caller moves the index on.
     */
    private int currentPart = 0;

    public String getMessageId() {
        return messageId;
    }

    public List<IncomingPart> getParts() {
        return parts;
    }

    public MessagePart.BLOCK_TYPE getInitialBlockType() {
        return initialBlockType;
    }

    public int getCurrentPart() {
        return currentPart;
    }

    public IncomingMessage setMessageId(String messageId) {
        this.messageId = messageId;

        return this;
    }

    public IncomingMessage setParts(List<IncomingPart> parts) {
        this.parts = parts;

        return this;
    }

    public IncomingMessage setInitialBlockType(MessagePart.BLOCK_TYPE initialBlockType) {
        this.initialBlockType = initialBlockType;

        return this;
    }

    public IncomingMessage setCurrentPart(int currentPart) {
        this.currentPart = currentPart;

        return this;
    }
}
