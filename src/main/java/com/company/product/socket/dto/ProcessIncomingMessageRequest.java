/*
 * Carries one incoming message: its source host, connection identifier, message id and its list of
 * IncomingPart values. All four are set once in the constructor and read back through getters,
 * since no setters exist.
 */
package com.company.product.socket.dto;

import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.util.List;

public class ProcessIncomingMessageRequest
{
    private String sourceHost;
    private String connectionIdentifier;
    private String messageId;
    private List<IncomingPart> parts;

    public String getSourceHost()
    {
        return sourceHost;
    }

    public String getConnectionIdentifier()
    {
        return connectionIdentifier;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public List<IncomingPart> getParts()
    {
        return parts;
    }

    public ProcessIncomingMessageRequest(String sourceHost, String connectionIdentifier, String messageId, List<IncomingPart> parts)
    {
        this.sourceHost = sourceHost;
        this.connectionIdentifier = connectionIdentifier;
        this.messageId = messageId;
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // through getParts.
        this.parts = parts;
    }
}
