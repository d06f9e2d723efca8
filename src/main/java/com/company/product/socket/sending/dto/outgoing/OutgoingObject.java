/*
 * Outgoing part whose payload is already split into blocks, in the byte[][] form that
 * MessagePartBlockUtils.toBlocks returns.
 */
package com.company.product.socket.sending.dto.outgoing;

public class OutgoingObject implements OutgoingPart {
    private byte[][] data;

    public byte[][] getData() {
        return data;
    }

    public OutgoingObject(byte[][] data) {
        this.data = data;
    }
}
