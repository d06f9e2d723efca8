/*
 * Pairs a source host with a connection identifier, both fixed at construction with no setters. It
 * holds the same two fields as SocketChunkInfo but is a separate type.
 */
package com.company.product.socket.dto;

public class SocketBlockInfo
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

    public SocketBlockInfo(String sourceHost, String connectionIdentifier)
    {
        this.sourceHost = sourceHost;
        this.connectionIdentifier = connectionIdentifier;
    }
}
