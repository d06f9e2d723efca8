/*
 * Message part of type FILE_INFO that carries only a file name, set through a setter that returns
 * this for chaining.
 */
package com.company.product.socket.sending.dto;

public class MessageFilePart implements MessagePart {
    @Override
    public BLOCK_TYPE getType() {
        return BLOCK_TYPE.FILE_INFO;
    }

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public MessageFilePart setFileName(String fileName) {
        this.fileName = fileName;

        return this;
    }
}
