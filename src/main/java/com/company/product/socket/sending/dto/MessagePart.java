/*
 * Common type for message parts. Each part is Serializable and reports a BLOCK_TYPE, whose byte
 * value marks the kind of a block on the wire.
 */
package com.company.product.socket.sending.dto;

import java.io.Serializable;

public interface MessagePart extends Serializable {
    /**
     * One header byte leads each block and holds a BLOCK_TYPE value; it is subtracted again when
     * blocks are joined.
     */
    int BLOCK_HEADER_SIZE = 1;

    BLOCK_TYPE getType();

    enum BLOCK_TYPE {
        JSON((byte)1),
        EXCEPTION((byte)2),

        FILE_INFO((byte)3),

        FILE_DATA((byte)4),

        ERROR((byte)5),

        CONTINUE((byte)6);

        private byte value;

        BLOCK_TYPE(byte value) {
            this.value = value;
        }

        /**
         * Searches the six constants in order, so a byte matching none of them, such as 0 or 7,
         * raises IllegalArgumentException.
         */
        public static BLOCK_TYPE fromValue(byte value) {
            for (BLOCK_TYPE blockType : values()) {
                if (blockType.getValue() == value) {
                    return blockType;
                }
            }

            throw new IllegalArgumentException("unknown block type: " + value);
        }

        public byte getValue() {
            return value;
        }
    }
}
