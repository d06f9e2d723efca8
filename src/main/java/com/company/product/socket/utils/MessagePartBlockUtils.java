/*
 * Splits a payload into blocks that each start with a one-byte type header, and joins such blocks
 * back into the payload. toBlocks tags the first block with the given type and every later block
 * with CONTINUE. fromBlocks drops the first byte of each block and concatenates the rest in order.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.socket.sending.dto.MessagePart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MessagePartBlockUtils {
    /**
     * Payload bytes per RPC block; with its header byte, each block is at most 4096 bytes long.
     */
    public static final int BLOCK_SIZE_RPC = 4095;

    /**
     * Buffer size that OutgoingFile uses for its file stream.
     */
    public static final int BLOCK_SIZE_FILE = 1048575;

    public static byte[][] toBlocks(MessagePart.BLOCK_TYPE blockType, byte[] source) {
        if (blockType == MessagePart.BLOCK_TYPE.FILE_DATA) {
            throw new FeatureNotSupportedException("unsupported block type");
        }

        // Example: a 10000-byte source gives ceil(10000/4095)=3 blocks carrying 4095, 4095 and
        // 1810 payload bytes. An empty source gives zero blocks.
        int blockSize = BLOCK_SIZE_RPC,
                blockCount = (int) Math.ceil((double) source.length / blockSize),
                start = 0;

        byte[][] result = new byte[blockCount][];

        for (int i = 0; i < result.length; i++) {
            int dataLength;

            // Only the last block can hold fewer than blockSize bytes.
            if (start + blockSize > source.length) {
                dataLength = source.length - start;
            } else {
                dataLength = blockSize;
            }

            result[i] = new byte[dataLength + 1];

            System.arraycopy(source, start, result[i], 1, dataLength);

            result[i][0] = 0 < i ? MessagePart.BLOCK_TYPE.CONTINUE.getValue() : blockType.getValue();

            start += blockSize;
        }

        return result;
    }

    public static byte[] fromBlocks(List<byte[]> data) throws IOException {
        return fromBlocks(data.toArray(new byte[0][0]));
    }

    public static byte[] fromBlocks(byte[][] data) throws IOException {
        // Example: blocks of 4096, 4096 and 1811 bytes sum to 10003, and subtracting three header
        // bytes leaves 10000.
        int size = Arrays.stream(data).mapToInt(s -> s.length).sum();

        long countWithHeader = Arrays.stream(data).filter(Objects::nonNull).count();

        size = (int)(size - countWithHeader * MessagePart.BLOCK_HEADER_SIZE);

        if (countWithHeader != data.length) {
            throw new IOException("invalid data size: countWithHeader=" + countWithHeader + ", size=" + size);
        }

        ByteBuffer buffer = ByteBuffer.allocate(size);

        Arrays.stream(data).forEach(s -> {
            int length = s.length - MessagePart.BLOCK_HEADER_SIZE;

            // A block made of the header alone adds nothing, so an empty block list yields an
            // empty array.
            if (0 < length) {
                buffer.put(s, MessagePart.BLOCK_HEADER_SIZE, length);
            }
        });

        // The buffer was sized exactly to the payload, so its backing array holds nothing else.
        return buffer.array();
    }
}
