/*
 * Moves messages over object streams in both directions by cutting them into numbered blocks, each
 * of whose data starts with one type byte. Outgoing messages go through a bounded queue:
 * putMessageToOutgoingQueue adds a message and records its handler, and a thread started by
 * setupThread takes one message per sendMessagesIntoSocket call, writes one block, and requeues
 * the message until its last block is out. Incoming blocks are gathered per message id by
 * putMessageToIncomingQueue into object or temporary-file parts. The last block hands the message
 * to the handler waiting on that id, or else to processIncomingMessage. The handler map, shutdown
 * flag, debug flags and wait lock are static, so every instance shares them.
 */
package com.company.product.socket;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.dto.SocketBlockDataDto;
import com.company.product.socket.dto.SocketBlockInfo;
import com.company.product.socket.sending.SendingMessageCallHandler;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingMessage;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.utils.CollectionUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.annotation.PreDestroy;

/**
 * H is the handler type callers register for a response; subclasses supply logging, handshake
 * hooks and the handling of incoming messages that no handler is waiting for.
 */
public abstract class ProxyModule<H extends SendingMessageCallHandler> {

    private static final int MAX_QUEUE_SIZE = 100;

    /**
     * Bounded to MAX_QUEUE_SIZE; producers block in putMessageToOutgoingQueue while it is full,
     * and an unfinished message takes its slot again after each block.
     */
    private final ArrayBlockingQueue<OutgoingMessage> outGoingQueue = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);

    /**
     * Messages still receiving blocks, keyed by message id and guarded by locking the map itself;
     * a message whose first block is also its last is never stored here.
     */
    private final Map<String, IncomingMessage> incomingMessages = new HashMap<>();
    /**
     * Static, so a response reaching any instance can complete a handler registered through
     * another; entries are removed when a response is routed or when sending fails.
     */
    private static final Map<String, SendingMessageCallHandler> waitingHandlers = Collections.synchronizedMap(new HashMap<>());

    /**
     * Static: one shutdown call ends the sending loop of every instance.
     */
    protected static volatile boolean isShutDown = false;

    /**
     * Incoming messages are logged only when this and logApiRequestsInDebugMode are both true.
     */
    protected static volatile boolean debugMode = false;

    protected static volatile boolean logApiRequestsInDebugMode = false;

    /**
     * The sending thread sleeps on this monitor while the queue is empty;
     * putMessageToOutgoingQueue and shutdown notify it.
     */
    private static final Object WAIT_LOCK = new Object();

    /**
     * Each call starts one more sending thread on this instance's queue; keyName is a text key
     * formatted with the new thread's id to name it.
     */
    protected void setupThread(String keyName) {
        Thread sendingThread = new Thread(() -> {
            while (!isShutDown) {
                try {
                    if (!outGoingQueue.isEmpty()) {
                        sendAllPossible();
                    } else {
                        synchronized (WAIT_LOCK) {
                            try {
                                // checked under the lock that a new message and shutdown notify on, so neither is missed
                                if (outGoingQueue.isEmpty() && !isShutDown) {
                                    WAIT_LOCK.wait();
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                        // After a wake-up caused by shutdown the queue may be empty; the call then
                        // does nothing and the loop condition ends the thread.
                        sendAllPossible();
                    }
                } catch (Throwable t) {
                    // Any failure is reported and the loop goes on, so one bad message does not
                    // stop sending.
                    errorException(t);
                }
            }
            info("services.proxy.module.stop", Thread.currentThread().getName());
        });
        sendingThread.setName(Lang.get(keyName, sendingThread.getId()));
        sendingThread.start();
    }

    public void shutdown(String reason) {
        info(reason);
        // The flag is set before notifying, so a woken thread sees it and leaves its loop.
        isShutDown = true;
        synchronized (WAIT_LOCK) {
            WAIT_LOCK.notifyAll();
        }
    }

    /**
     * Blocks the caller while the queue is full; an interrupt while waiting is only reported, and
     * the message is then neither queued nor registered.
     */
    public void putMessageToOutgoingQueue(H handler, OutgoingMessage message) {
        synchronized (outGoingQueue) {
            try {
                // a full queue is waited on without its monitor, which the sending thread needs to take a message
                while (!outGoingQueue.offer(message)) {
                    outGoingQueue.wait();
                }
                // This still holds the queue's monitor, which sendMessagesIntoSocket also needs,
                // so the handler is registered before the message can be sent.
                if (handler != null) {
                    waitingHandlers.put(message.getMessageId(), handler);
                }
                synchronized (WAIT_LOCK) {
                    WAIT_LOCK.notifyAll();
                }
            } catch (InterruptedException e) {
                errorException(e);
            }
        }
    }

    /**
     * Drops a message still being received and closes its file parts; the map lock is released
     * before closing.
     */
    public void destroyIncomingMessage(String messageId) {
        IncomingMessage incomingMessage;
        synchronized (incomingMessages) {
            incomingMessage = incomingMessages.remove(messageId);
        }
        if (incomingMessage != null) {
            List<IncomingPart> parts = incomingMessage.getParts();
            if (parts != null) {
                for (IncomingPart part : parts) {
                    if (part instanceof IncomingFile) {
                        ((IncomingFile) part).close();
                    }
                }
            }
        }
    }

    /**
     * A block with null or empty data has no type and is accepted only as the last block, as an
     * end marker. A non-CONTINUE type starts a new part, and CONTINUE adds to the current one.
     * Example: FILE_DATA, CONTINUE, then a last block of another type makes part 0 a file holding
     * both payloads and part 1 an object holding the third block. Any failure closes the message's
     * file parts and is rethrown as IOException.
     */
    public void putMessageToIncomingQueue(SocketBlockInfo blockInfo, SocketBlockDataDto block) throws IOException {
        IncomingMessage incomingMessage = null;
        try {
            byte[] blockData = block.getData();
            MessagePart.BLOCK_TYPE blockType = detectBlockType(blockData);

            String messageId = block.getMessageId();
            if (blockData != null && blockType == null) {
                throw new FeatureNotSupportedException("the non-empty block must have proper type");
            }
            if (!block.isLast()) {
                if (blockType == null) {
                    throw new FeatureNotSupportedException("the non-last block cannot be empty");
                } else if (blockType == MessagePart.BLOCK_TYPE.ERROR) {
                    throw new FeatureNotSupportedException("the error part must be the last");
                }
            }

            // On the last block the message leaves the map, so later blocks with the same id start
            // a new message.
            synchronized (incomingMessages) {
                incomingMessage = incomingMessages.get(messageId);
                if (incomingMessage == null) {
                    incomingMessage = new IncomingMessage()
                            .setMessageId(messageId)
                            .setCurrentPart(0)
                            .setParts(new ArrayList<>());
                    if (!block.isLast()) {
                        incomingMessages.put(messageId, incomingMessage);
                    }
                } else if (block.isLast()) {
                    incomingMessages.remove(messageId);
                }
            }

            if (blockType != null) {
                // A typed block needs at least one byte after its type byte; only ERROR may be the
                // type byte alone.
                if (blockData.length <= 1 && blockType != MessagePart.BLOCK_TYPE.ERROR) {
                    throw new FeatureNotSupportedException("invalid file block length");
                }
                if (blockType != MessagePart.BLOCK_TYPE.CONTINUE) {
                    // The previous part was a file, so its stream is closed before the next part
                    // begins.
                    if (incomingMessage.getInitialBlockType() == MessagePart.BLOCK_TYPE.FILE_DATA) {
                        IncomingFile part = (IncomingFile) incomingMessage.getParts().get(incomingMessage.getCurrentPart());
                        part.closeStream();
                    }
                    incomingMessage.setInitialBlockType(blockType);
                    // The first part stays at index 0; every later non-CONTINUE block moves on one
                    // index.
                    if (!incomingMessage.getParts().isEmpty()) {
                        incomingMessage.setCurrentPart(incomingMessage.getCurrentPart() + 1);
                    }
                }
                List<IncomingPart> parts = incomingMessage.getParts();

                if (incomingMessage.getInitialBlockType() == MessagePart.BLOCK_TYPE.FILE_DATA) {
                    // currentPart equal to the part count means this part has no entry yet, so its
                    // temporary file is created now.
                    if (incomingMessage.getCurrentPart() == parts.size()) {
                        File file = MessageUtils.createTemporaryFileForFilePart();
                        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file), MessagePartBlockUtils.BLOCK_SIZE_FILE);
                        parts.add(new IncomingFile(file, fos));
                    }
                    IncomingFile part = (IncomingFile) parts.get(incomingMessage.getCurrentPart());
                    // the first byte of each block holds its type
                    part.getFileStream().write(blockData, 1, blockData.length - 1);
                    if (block.isLast()) {
                        part.closeStream();
                    }
                } else if (incomingMessage.getInitialBlockType() == MessagePart.BLOCK_TYPE.ERROR) {
                    // An ERROR block adds an empty object part; its data is not kept.
                    parts.add(new IncomingObject(incomingMessage.getInitialBlockType(), new ArrayList<>()));
                } else {
                    // Object parts keep each block's whole array, type byte included, unlike file
                    // parts.
                    if (incomingMessage.getCurrentPart() == parts.size()) {
                        parts.add(new IncomingObject(incomingMessage.getInitialBlockType(), new ArrayList<>()));
                    }
                    IncomingObject part = (IncomingObject) parts.get(incomingMessage.getCurrentPart());
                    part.getData().add(blockData);
                }
            }

            // Runs for an untyped end marker too, so every file stream is closed before the
            // message is routed.
            if (block.isLast()) {
                closeAllStreams(incomingMessage);
                if (debugMode && logApiRequestsInDebugMode) {
                    logIncomingMessage(incomingMessage);
                }
                routeIncomingMessage(new ProcessIncomingMessageRequest(
                    blockInfo.getSourceHost(), blockInfo.getConnectionIdentifier(),
                    messageId, incomingMessage.getParts()));
            }
        } catch (Throwable t) {
            closeAllFiles(incomingMessage);
            throw new IOException(t);
        }
    }

    private void logIncomingMessage(IncomingMessage incomingMessage) {
        MessageUtils.LogEntry logEntry = MessageUtils.toLogEntry(incomingMessage);
        logIncomingMessage(incomingMessage.getMessageId(), logEntry.getText(), logEntry.getDataLength());
    }

    /**
     * Returns null for absent or empty data; a non-null result comes from the first byte through
     * fromValue.
     */
    private MessagePart.BLOCK_TYPE detectBlockType(byte[] block) {
        if (block == null || block.length == 0) {
            return null;
        }
        return MessagePart.BLOCK_TYPE.fromValue(block[0]);
    }

    protected abstract void logIncomingMessage(String messageId, String logText, int dataLength);

    /**
     * A message id registered in putMessageToOutgoingQueue marks this as a response.
     */
    private void routeIncomingMessage(ProcessIncomingMessageRequest request) {
        // taken out in one step: a handler gets one response only
        SendingMessageCallHandler handler = waitingHandlers.remove(request.getMessageId());
        if (handler != null) {
            handler.processResponse(request);
        } else {
            processIncomingMessage(request);
        }
    }

    protected abstract void processIncomingMessage(ProcessIncomingMessageRequest request);

    /**
     * Sends one block per call, so queued messages interleave: with A of three blocks ahead of B
     * of one, the order is A1, B, A2, A3.
     */
    private void sendAllPossible() {
        while (!outGoingQueue.isEmpty()) {
            sendMessagesIntoSocket();
        }
    }

    /**
     * The queue's monitor is held while one block is built and written, so producers wait during
     * socket writes.
     */
    protected void sendMessagesIntoSocket() {
        synchronized (outGoingQueue) {
            if (outGoingQueue.isEmpty()) {
                return;
            }
            OutgoingMessage message = null;
            try {
                message = outGoingQueue.poll();
                // Wakes producers waiting for free space; they run only after this monitor is
                // released.
                outGoingQueue.notifyAll();
                if (message == null) {
                    return;
                }

                SocketBlockDataDto blockData;
                // A message without parts goes out as one empty block marked last.
                boolean noParts = message.getParts() == null || message.getParts().isEmpty();
                if (noParts) {
                    blockData = createEmptyBlockData(message.getMessageId(), message.getBlockIndex());
                    blockData.setLast(true);
                } else {
                    OutgoingPart part = message.getParts().get(message.getCurrentPart());
                    if (part instanceof OutgoingObject) {
                        blockData = createObjectBlockData(message, (OutgoingObject) part);
                    } else if (part instanceof OutgoingFile) {
                        blockData = createFileBlockData(message, (OutgoingFile) part);
                    } else {
                        throw new FeatureNotSupportedException("block type is not supported");
                    }
                    if (blockData == null) {
                        // a file part that ended with a full block: more parts follow in the message's next turn
                        if (message.getCurrentPart() < message.getParts().size()) {
                            outGoingQueue.put(message);
                            return;
                        }
                        // The file part that returned nothing was the final part, so an empty
                        // block ends the message.
                        blockData = createEmptyBlockData(message.getMessageId(), message.getBlockIndex());
                        blockData.setLast(true);
                    } else {
                        // Builders advance currentPart past a part's final block. Example: one
                        // object part of two blocks gives currentPart 0, then 1, which equals the
                        // size 1, so the second block is last.
                        blockData.setLast(message.getCurrentPart() == message.getParts().size());
                    }
                }

                // All data of the message has been read into blocks by now, so its files are
                // closed before the write.
                if (blockData.isLast()) {
                    closeAllFiles(message);
                }

                ObjectOutputStream out = message.getTargetStream();
                if (out != null) {
                    // writeUnshared and reset keep the stream from holding references to written
                    // blocks, so each block is serialized in full and memory does not grow.
                    out.writeUnshared(blockData);
                    out.reset();
                } else {
                    warn("proxy module: empty output stream, skipping message write.");
                }

                // unfinished messages go back to the queue for their next block
                if (!blockData.isLast()) {
                    // The poll above freed a slot and producers cannot offer while this monitor is
                    // held, so this put does not block.
                    outGoingQueue.put(message);
                }
            } catch (Throwable t) {
                // The failed message is not requeued; its files are closed and any handler waiting
                // on it gets a single ERROR part with no host or connection.
                errorException(t);
                closeAllFiles(message);
                // the handler waiting for the message's response gets an error instead
                SendingMessageCallHandler handler = message == null ? null : waitingHandlers.remove(message.getMessageId());
                if (handler != null) {
                    handler.processResponse(new ProcessIncomingMessageRequest(null, null, message.getMessageId(),
                        CollectionUtils.arl(new IncomingPart[]{new IncomingObject(MessagePart.BLOCK_TYPE.ERROR, new ArrayList<>())})));
                }
            }
        }
    }

    private void closeAllFiles(OutgoingMessage message) {
        if (message != null && message.getParts() != null) {
            for (OutgoingPart part : message.getParts()) {
                if (part instanceof OutgoingFile) {
                    ((OutgoingFile) part).close();
                }
            }
        }
    }

    private void closeAllStreams(IncomingMessage message) {
        if (message != null && message.getParts() != null) {
            for (IncomingPart part : message.getParts()) {
                if (part instanceof IncomingFile) {
                    ((IncomingFile) part).closeStream();
                }
            }
        }
    }

    private void closeAllFiles(IncomingMessage message) {
        if (message != null && message.getParts() != null) {
            for (IncomingPart part : message.getParts()) {
                if (part instanceof IncomingFile) {
                    ((IncomingFile) part).close();
                }
            }
        }
    }

    /**
     * Sends the precomputed array at currentBlockInPart. Example: with three arrays, calls send
     * indices 0, 1 and 2, and the third moves to the next part. Null data sends one null block and
     * ends the part. blockIndex grows with every call, across parts.
     */
    private SocketBlockDataDto createObjectBlockData(OutgoingMessage message, OutgoingObject part) {
        int currentBlockInPart = message.getCurrentBlockInPart();
        byte[][] partData = part.getData();
        boolean lastBlockInThisPart = partData == null || currentBlockInPart == partData.length - 1;

        SocketBlockDataDto blockData = new SocketBlockDataDto()
            .setData(partData == null ? null : partData[currentBlockInPart])
            .setMessageId(message.getMessageId())
            .setOrder(message.getBlockIndex());

        if (lastBlockInThisPart) {
            message
                .setCurrentPart(message.getCurrentPart() + 1)
                .setCurrentBlockInPart(0);
        } else {
            message.setCurrentBlockInPart(currentBlockInPart + 1);
        }

        message.setBlockIndex(message.getBlockIndex() + 1);

        return blockData;
    }

    /**
     * Reads a chunk after the type byte: FILE_DATA on a part's first block, CONTINUE after. A full
     * read keeps the part open, a short read sends the bytes and ends the part, and end of stream
     * sends nothing, ends the part and returns null. Example: a file of exactly two full chunks
     * takes three calls, the third returning null. A read error sends a lone ERROR byte and jumps
     * to the end of the message.
     */
    private SocketBlockDataDto createFileBlockData(OutgoingMessage message, OutgoingFile part) {
        int currentBlockInPart = message.getCurrentBlockInPart();
        boolean lastBlockInThisPart = false;
        boolean forceLastPart = false;
        byte[] buffer = new byte[MessagePartBlockUtils.BLOCK_SIZE_FILE + MessagePart.BLOCK_HEADER_SIZE];
        byte[] data = null;

        try {
            buffer[0] = currentBlockInPart == 0 ?
                MessagePart.BLOCK_TYPE.FILE_DATA.getValue() :
                MessagePart.BLOCK_TYPE.CONTINUE.getValue();

            int bytesRead = part.getStream().read(buffer, 1, buffer.length - 1);

            if (bytesRead == -1) {
                lastBlockInThisPart = true;
            } else if (bytesRead != buffer.length - 1) {
                data = new byte[bytesRead + 1];
                System.arraycopy(buffer, 0, data, 0, bytesRead + 1);
                lastBlockInThisPart = true;
            } else {
                data = buffer;
            }
        } catch (Throwable t) {
            forceLastPart = true;
            data = new byte[]{MessagePart.BLOCK_TYPE.ERROR.getValue()};
            errorException(t);
        }

        SocketBlockDataDto blockData = null;
        if (data != null) {
            blockData = new SocketBlockDataDto()
                .setData(data)
                .setMessageId(message.getMessageId())
                .setOrder(message.getBlockIndex());

            // blockIndex moves only when a block is made, so orders stay consecutive across a null
            // result.
            message.setBlockIndex(message.getBlockIndex() + 1);
        }

        if (forceLastPart) {
            message
                .setCurrentPart(message.getParts().size())
                .setCurrentBlockInPart(0);
        } else if (lastBlockInThisPart) {
            message
                .setCurrentPart(message.getCurrentPart() + 1)
                .setCurrentBlockInPart(0);
        } else {
            message.setCurrentBlockInPart(currentBlockInPart + 1);
        }

        return blockData;
    }

    /**
     * Data is null, so the receiver reads it as an untyped end marker.
     */
    private SocketBlockDataDto createEmptyBlockData(String messageId, int blockIndex) {
        return new SocketBlockDataDto()
            .setData(null)
            .setOrder(blockIndex)
            .setMessageId(messageId);
    }

    public abstract void warn(String message, Object... params);

    public abstract void error(String message, Object... params);

    public abstract void info(String message, Object... params);

    public abstract void errorException(Throwable t);

    public abstract void handleHandshakeError(String message, Throwable t);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void completeHandshake(){ }

    /**
     * Called by the container when the bean is destroyed, which stops the sending threads of all
     * instances.
     */
    @PreDestroy
    public void destroyMe() {
        shutdown("services.proxy.module.send.stop.signal");
    }

    /**
     * Static, so the setting applies to every instance.
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        ProxyModule.debugMode = debugMode;
        ProxyModule.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }
}
