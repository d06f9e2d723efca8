/*
 * Marker interface with no methods, implemented by IncomingObject for received parts.
 */
package com.company.product.socket.sending.dto.incoming;

public interface IncomingPart {
}
