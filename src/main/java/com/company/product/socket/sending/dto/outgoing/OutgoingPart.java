/*
 * Marker interface with no methods, implemented by OutgoingFile and OutgoingObject.
 */
package com.company.product.socket.sending.dto.outgoing;

public interface OutgoingPart {
}
