/*
 * Message part of type JSON whose payload is held as a string, set through a setter that returns
 * this for chaining.
 */
package com.company.product.socket.sending.dto;

public class MessageJsonPart implements MessagePart {
    @Override
    public BLOCK_TYPE getType() {
        return BLOCK_TYPE.JSON;
    }

    private String object;

    public String getObject() {
        return object;
    }

    public MessageJsonPart setObject(String object) {
        this.object = object;

        return this;
    }
}
