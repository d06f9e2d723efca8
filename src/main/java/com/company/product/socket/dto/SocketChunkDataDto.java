package com.company.product.socket.dto;

import java.io.Serializable;

/**
 * Describes one chunk of a message: the message id it belongs to, its position, its bytes and
 * whether it is the final chunk. The fixed serialVersionUID keeps serialized chunks readable while
 * the fields stay unchanged, and each setter returns this so calls chain.
 */
public class SocketChunkDataDto implements Serializable
{
    private static final long serialVersionUID = 8770836685982159110L;

    private String messageId;
    /**
     * Until set, order stays 0 and last stays false.
     */
    private int order;
    private byte[] data;
    private boolean last;

    public String getMessageId()
    {
        return messageId;
    }

    public int getOrder()
    {
        return order;
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean isLast()
    {
        return last;
    }

    public SocketChunkDataDto setMessageId(String messageId)
    {
        this.messageId = messageId;
        return this;
    }

    public SocketChunkDataDto setOrder(int order)
    {
        this.order = order;
        return this;
    }

    public SocketChunkDataDto setData(byte[] data)
    {
        // The array is stored by reference, so later writes to it alter this chunk's data.
        this.data = data;
        return this;
    }

    public SocketChunkDataDto setLast(boolean last)
    {
        this.last = last;
        return this;
    }
}
