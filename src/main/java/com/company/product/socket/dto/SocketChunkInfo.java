package com.company.product.socket.dto;

/**
 * Holds the source host and connection identifier for a chunk, both fixed at construction with no
 * setters.
 */
public class SocketChunkInfo
{
    private String sourceHost;
    private String connectionIdentifier;

    public String getSourceHost()
    {
        return sourceHost;
    }

    public String getConnectionIdentifier()
    {
        return connectionIdentifier;
    }

    public SocketChunkInfo(String sourceHost, String connectionIdentifier)
    {
        this.sourceHost = sourceHost;
        this.connectionIdentifier = connectionIdentifier;
    }
}
