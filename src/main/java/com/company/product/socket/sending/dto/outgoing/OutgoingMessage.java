/*
 * Tracks the sending state of one message: its id, the ObjectOutputStream it is written to, the
 * parts to send and three cursors. The cursors default to 0 and are read and moved through
 * chaining setters, so a sender can carry on from where it last stopped.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.ObjectOutputStream;
import java.util.List;

public class OutgoingMessage {
    private String messageId;

    private ObjectOutputStream targetStream;

    private List<OutgoingPart> parts;

    /**
     * Position within parts, given as the index of the part being sent and the index of the block
     * inside that part.
     */
    private int currentPart = 0, currentBlockInPart = 0;

    /**
     * Kept apart from currentBlockInPart, so resetting the per-part cursor when moving to the next
     * part leaves this value unchanged.
     */
    private int blockIndex = 0;

    public String getMessageId() {
        return messageId;
    }

    public ObjectOutputStream getTargetStream() {
        return targetStream;
    }

    public List<OutgoingPart> getParts() {
        return parts;
    }

    public int getCurrentPart() {
        return currentPart;
    }

    public int getCurrentBlockInPart() {
        return currentBlockInPart;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public OutgoingMessage setMessageId(String messageId) {
        this.messageId = messageId;

        return this;
    }

    public OutgoingMessage setTargetStream(ObjectOutputStream targetStream) {
        this.targetStream = targetStream;

        return this;
    }

    public OutgoingMessage setParts(List<OutgoingPart> parts) {
        this.parts = parts;

        return this;
    }

    public OutgoingMessage setCurrentPart(int currentPart) {
        this.currentPart = currentPart;

        return this;
    }

    public OutgoingMessage setCurrentBlockInPart(int currentBlockInPart) {
        this.currentBlockInPart = currentBlockInPart;

        return this;
    }

    public OutgoingMessage setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;

        return this;
    }
}
