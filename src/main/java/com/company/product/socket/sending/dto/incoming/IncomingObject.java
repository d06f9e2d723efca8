/*
 * Received part that holds its block type and the raw blocks gathered for it, in a list form that
 * MessagePartBlockUtils.fromBlocks can join.
 */
package com.company.product.socket.sending.dto.incoming;

import com.company.product.socket.sending.dto.MessagePart;

import java.util.List;

public class IncomingObject implements IncomingPart {
    private MessagePart.BLOCK_TYPE blockType;

    private List<byte[]> data;

    public MessagePart.BLOCK_TYPE getBlockType() {
        return blockType;
    }

    public List<byte[]> getData() {
        return data;
    }

    public IncomingObject(MessagePart.BLOCK_TYPE blockType, List<byte[]> data) {
        this.blockType = blockType;

        this.data = data;
    }
}
