/*
 * Runs a client Connection against a peer end held by the test itself on a loopback TLS socket,
 * opened afresh before each test and closed after it. The peer reads whole requests block by block
 * with readRequest and replies through answer, which queues an OutgoingMessage on the shared
 * static module aimed at the peer's own stream, so the module's sending thread carries replies the
 * other way. A Call started by send is read back by response, which waits at most ten seconds. The
 * Module and Connection subclasses record served requests, log lines and connection ends in queues
 * that the tests poll.
 */
package com.company.product.socket;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.dto.SocketBlockDataDto;
import com.company.product.socket.dto.SocketBlockInfo;
import com.company.product.socket.example.SocketCallExample;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

/**
 * A client connection of the library, and its peer reading and writing the blocks on the other end of a loopback
 * TLS socket: the peer answers through the module's sending thread, with no waiting handler of its own.
 */
public class SocketCallTest {
    /**
     * Records instead of printing: each incoming message no call waits for goes to served, and
     * each debug log and info line goes to logs, so tests can wait on them with a timeout.
     */
    static class Module extends SocketCallExample.Module {
        final BlockingQueue<ProcessIncomingMessageRequest> served = new LinkedBlockingQueue<>();
        final BlockingQueue<String> logs = new LinkedBlockingQueue<>();

        @Override
        protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
            served.add(request);
        }

        @Override
        protected void logIncomingMessage(String messageId, String logText, int dataLength) {
            // Entries start with the byte length, so debugModeLogsIncomingMessages can find its
            // line by the prefix "14 ".
            logs.add(dataLength + " " + logText);
        }

        @Override
        public void info(String message, Object... params) {
            // The text goes through Lang.get, so a prefix given to poll must match the formatted
            // line, not the key, whenever the bundle holds that key.
            logs.add(Lang.get(message, params));
        }
    }

    /**
     * Turns the two ways a connection ends into entries of ends: the peer closing, and a failure
     * passed to processRetryConnection, named by its exception's simple class name.
     */
    static class Connection extends SocketCallExample.Connection {
        final BlockingQueue<String> ends = new LinkedBlockingQueue<>();

        Connection(SSLSocket socket) {
            // Every client gets the identifier client-1, which messageNoHandlerWaitsForIsServed
            // expects back; the static module is used so replies queued by answer pass through the
            // same sending thread.
            super("client-1", socket, module);
        }

        @Override
        protected void processException(Throwable t) {
            ends.add("closed by the peer");
        }

        @Override
        protected void processRetryConnection(Throwable t) {
            ends.add("retry " + t.getClass().getSimpleName());
        }
    }

    /**
     * Mixes Joda types, java.sql.Time and a long text, so one round trip checks that the shared
     * Gson writes and reads each of them back to an equal value.
     */
    public static class Dates {
        String text;
        DateTime dateTime;
        LocalDate date;
        LocalDateTime localDateTime;
        Time time;
    }

    /**
     * Two File fields, each sent as its own file part after the JSON; the receiver is expected to
     * replace them with local copies.
     */
    public static class WithFile {
        File file;
        File second;
    }

    /**
     * Static and so shared by every test in the class, along with its sending thread; tests must
     * leave it as they found it.
     */
    static final Module module = new Module();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Connection client;
    SSLSocket peer;
    ObjectOutputStream peerOut;
    ObjectInputStream peerIn;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port and a backlog of one serves the single client;
        // closing the server at the end of the try leaves the accepted socket open.
        try (SSLServerSocket server = (SSLServerSocket) SSLServerSocketFactory.getDefault()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepting runs on another thread because the client socket has to be created here
            // meanwhile; accept returns once the client connects.
            CompletableFuture<SSLSocket> accepted = CompletableFuture.supplyAsync(() -> {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    // The output stream comes first: its constructor writes the serialization
                    // header the client's ObjectInputStream waits for, while the ObjectInputStream
                    // constructor here blocks until the client's header arrives.
                    peerOut = new ObjectOutputStream(socket.getOutputStream());
                    peerIn = new ObjectInputStream(socket.getInputStream());
                    return socket;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            client = new Connection((SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", server.getLocalPort()));
            // initialize comes before start, in the same order as SocketCallExample.serve; the
            // client thread then reads from the peer.
            client.initialize();
            client.start();
            // Waits at most ten seconds for the accept and the peer streams, so a stalled
            // handshake fails the test instead of hanging it.
            peer = accepted.get(10, TimeUnit.SECONDS);
        }
    }

    @After
    public void close() throws IOException {
        // Ends the client first, then the peer socket, so the next test starts with a fresh pair.
        client.terminateConnection();
        peer.close();
    }

    /** Reads one whole message from the client: its id, the JSON text of its blocks and their count. */
    String[] readRequest() throws Exception {
        List<byte[]> blocks = new ArrayList<>();
        SocketBlockDataDto block;
        do {
            block = (SocketBlockDataDto) peerIn.readUnshared();
            blocks.add(block.getData());
        } while (!block.isLast());
        // fromBlocks drops each block's leading type byte and joins the rest, as
        // blocksSplitAtTheBoundaryAndJoinBack checks; the result is the UTF-8 JSON of the request.
        String json = new String(MessagePartBlockUtils.fromBlocks(blocks), StandardCharsets.UTF_8);
        return new String[]{block.getMessageId(), json, String.valueOf(blocks.size())};
    }

    /**
     * Replies as the peer: the first part is JSON of the given type and any further parts, such as
     * files, follow it. Passing a request's id makes the message that call's response; an id no
     * call waits for makes it a new incoming message.
     */
    void answer(String messageId, BLOCK_TYPE type, Object first, OutgoingPart... more) {
        List<OutgoingPart> parts = new ArrayList<>(List.of(SocketCallExample.jsonPart(type, first)));
        parts.addAll(Arrays.asList(more));
        module.putMessageToOutgoingQueue(null, new OutgoingMessage().setMessageId(messageId).setParts(parts).setTargetStream(peerOut));
    }

    SocketCallExample.Call send(Object request, Class<?> returnedClass) {
        // "test" is the action name the call logs its duration under; client supplies the stream
        // the request is written to.
        SocketCallExample.Call call = new SocketCallExample.Call(request, returnedClass, "test", module, client);
        call.start();
        return call;
    }

    static Object response(SocketCallExample.Call call) throws InterruptedException {
        call.join(10000);
        // Fails the test when the call thread has not produced a response within the ten-second
        // join.
        assertTrue("no response came", call.isResponseReady());
        return call.getResponse();
    }

    File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size makes the contents repeatable for a given size while differing
        // between the sizes used.
        new Random(size).nextBytes(data);
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    static String poll(BlockingQueue<String> queue, String prefix) throws InterruptedException {
        // Entries not starting with the prefix are dropped; each wait lasts up to ten seconds, so
        // the search gives up only once the queue stays empty that long.
        for (String entry; (entry = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (entry.startsWith(prefix)) {
                return entry;
            }
        }
        throw new AssertionError("nothing logged starting with " + prefix);
    }

    @Test
    public void callCarriesJsonWithJodaAndSqlTimeFieldsOverTls() throws Exception {
        assertTrue(SocketUtils.isConnected(client));
        assertEquals("127.0.0.1", SocketUtils.getPartnerHostAddress(client));

        Dates sent = new Dates();
        // 5000 ASCII letters plus é, two bytes in UTF-8, make the request long enough to need two
        // blocks, as the count read back checks, and carry multi-byte text across.
        sent.text = "t".repeat(5000) + "é";
        // DateTime.equals compares the zone as well as the instant, so the +02 offset must survive
        // both ways; the milliseconds and the 29 February leap day check precision and range.
        sent.dateTime = new DateTime(2026, 12, 11, 10, 30, 15, 123, DateTimeZone.forOffsetHours(2));
        sent.date = new LocalDate(2024, 2, 29);
        sent.localDateTime = new LocalDateTime(2026, 1, 2, 3, 4, 5, 6);
        sent.time = Time.valueOf("23:59:58");
        SocketCallExample.Call call = send(sent, Dates.class);

        String[] request = readRequest();
        assertEquals(call.getMessageId(), request[0]);
        assertEquals("2", request[2]);
        // The peer parses the request with the same shared Gson and echoes it back unchanged, so
        // every field crosses the wire twice.
        Dates echoed = SocketUtils.getSharedGsonInstance().fromJson(request[1], Dates.class);
        answer(request[0], BLOCK_TYPE.JSON, echoed);

        Dates received = (Dates) response(call);
        assertEquals(sent.text, received.text);
        assertEquals(sent.dateTime, received.dateTime);
        assertEquals(sent.date, received.date);
        assertEquals(sent.localDateTime, received.localDateTime);
        assertEquals(sent.time, received.time);
    }

    @Test
    public void messageNoHandlerWaitsForIsServed() throws Exception {
        // No call waits for request-1, so the module hands the message to processIncomingMessage,
        // which the test Module records.
        answer("request-1", BLOCK_TYPE.JSON, "serve me");

        ProcessIncomingMessageRequest request = module.served.poll(10, TimeUnit.SECONDS);
        // The test expects the host name the client socket was created with and the identifier
        // given in Connection's constructor.
        assertEquals("localhost", request.getSourceHost());
        assertEquals("client-1", request.getConnectionIdentifier());
        assertEquals("request-1", request.getMessageId());
        assertEquals(1, request.getParts().size());
        IncomingObject part = (IncomingObject) request.getParts().get(0);
        assertEquals(BLOCK_TYPE.JSON, part.getBlockType());
        // The part holds JSON, so the string comes back quoted.
        assertEquals("\"serve me\"", new String(MessagePartBlockUtils.fromBlocks(part.getData()), StandardCharsets.UTF_8));
    }

    @Test(timeout = 20000)
    public void aFullOutgoingQueueTakesTheNextMessageOnceOneIsSent() throws Exception {
        // Overriding setupThread with nothing keeps this module from starting its sending thread,
        // so nothing drains its outgoing queue until sendMessagesIntoSocket is called here.
        Module idle = new Module() {
            @Override
            protected void setupThread(String keyName) {
            }
        };
        // Written bytes are discarded; only the queue behaviour is under test.
        ObjectOutputStream nowhere = new ObjectOutputStream(OutputStream.nullOutputStream());
        Thread producer = new Thread(() -> {
            // 101 messages, numbered 0 to 100; the wait below expects the producer to block before
            // the last put, so the queue must fill first.
            for (int i = 0; i <= 100; i++) {
                idle.putMessageToOutgoingQueue(null, new OutgoingMessage().setMessageId("queued-" + i)
                        .setParts(List.of(SocketCallExample.jsonPart(BLOCK_TYPE.JSON, i))).setTargetStream(nowhere));
            }
        });
        producer.start();
        // WAITING is the state of a thread parked in a blocking put; polling every 10 ms keeps
        // sendMessagesIntoSocket from starting before the queue is full.
        while (producer.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Runs the sending loop on the test thread; each message it takes frees room for the
        // producer, and the test passes only if all 101 puts finish within the 20-second timeout.
        idle.sendMessagesIntoSocket();
        producer.join();
    }

    @Test
    public void jsonResponseBringsItsFileFields() throws Exception {
        SocketCallExample.Call call = send("file please", WithFile.class);
        WithFile sent = new WithFile();
        // the first file ends on a block boundary and one more file follows
        sent.file = file("data.bin", 2 * MessagePartBlockUtils.BLOCK_SIZE_FILE);
        // A 5-byte file after the block-aligned one checks that a short file following it is still
        // received in full.
        sent.second = file("more.txt", 5);
        List<OutgoingPart> files = new ArrayList<>();
        // Appends the file parts for the File fields of sent; they follow the JSON part in the
        // reply.
        MessageUtils.addFileParts(sent, false, files);
        answer(readRequest()[0], BLOCK_TYPE.JSON, sent, files.toArray(new OutgoingPart[0]));

        WithFile received = (WithFile) response(call);
        // The receiver keeps a local copy at another path with the same extension, and its bytes
        // must match the source.
        assertNotEquals(sent.file, received.file);
        assertTrue(received.file.getName().endsWith(".bin"));
        assertArrayEquals(Files.readAllBytes(sent.file.toPath()), Files.readAllBytes(received.file.toPath()));
        assertArrayEquals(Files.readAllBytes(sent.second.toPath()), Files.readAllBytes(received.second.toPath()));
    }

    @Test
    public void fileInfoResponseIsTheReceivedFile() throws Exception {
        SocketCallExample.Call call = send("report please", File.class);
        File sent = file("source.tmp", 3000);
        // A FILE_INFO part names the file and the OutgoingFile after it carries its data; the
        // accented name checks that the name survives as UTF-8 JSON.
        answer(readRequest()[0], BLOCK_TYPE.FILE_INFO, new MessageFilePart().setFileName("résumé.pdf"), new OutgoingFile(sent, false));

        File received = (File) response(call);
        assertTrue(received.getName().endsWith(".pdf"));
        assertEquals("résumé.pdf", call.getResponseCustomFileName());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void exceptionResponseIsThePeersException() throws Exception {
        // A cause and a suppressed exception check that the serialized form restores the whole
        // chain, not just the message.
        IllegalStateException thrown = new IllegalStateException("refused", new IOException("disk"));
        thrown.addSuppressed(new IOException("later"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(thrown);
        }
        SocketCallExample.Call call = send("fail", String.class);
        // The bytes written by ObjectOutputStream travel in the part together with the class name
        // and message.
        answer(readRequest()[0], BLOCK_TYPE.EXCEPTION, new MessageExceptionPart()
                .setClassCanonicalName(thrown.getClass().getName()).setDetailedMessage("refused").setException(bytes.toByteArray()));
        IllegalStateException received = (IllegalStateException) response(call);
        assertEquals("refused", received.getMessage());
        assertEquals("disk", received.getCause().getMessage());
        assertEquals("later", received.getSuppressed()[0].getMessage());

        // without serialized bytes, it is built from its class name and message
        call = send("fail", String.class);
        answer(readRequest()[0], BLOCK_TYPE.EXCEPTION, new MessageExceptionPart()
                .setClassCanonicalName(FileNotFoundException.class.getName()).setDetailedMessage("déjà parti"));
        FileNotFoundException built = (FileNotFoundException) response(call);
        assertEquals("déjà parti", built.getMessage());

        // bytes of anything but an exception are not read back: the exception is built from its class name
        bytes.reset();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Date(0));
        }
        call = send("fail", String.class);
        answer(readRequest()[0], BLOCK_TYPE.EXCEPTION, new MessageExceptionPart()
                .setClassCanonicalName(FileNotFoundException.class.getName()).setDetailedMessage("gone").setException(bytes.toByteArray()));
        assertEquals("gone", ((FileNotFoundException) response(call)).getMessage());

        // and a class name that is not an exception's is not built
        call = send("fail", String.class);
        answer(readRequest()[0], BLOCK_TYPE.EXCEPTION, new MessageExceptionPart()
                .setClassCanonicalName(StringBuilder.class.getName()).setDetailedMessage("built"));
        // With StringBuilder, which is not an exception, as the class name, the caller receives a
        // ClassCastException in place of the response.
        assertTrue(response(call) instanceof ClassCastException);
    }

    @Test
    public void debugModeLogsIncomingMessages() throws Exception {
        // The debug flag is static on ProxyModule, so the finally block turns it off again for the
        // other tests in this JVM.
        ProxyModule.setDebugMode(true, true);
        try {
            answer("logged-1", BLOCK_TYPE.JSON, "logged tëxt");
            // "logged tëxt" in quotes is 13 characters, but ë takes two UTF-8 bytes, so the logged
            // length is 14; the log text is the JSON itself.
            assertEquals("14 \"logged tëxt\"", poll(module.logs, "14 "));
        } finally {
            ProxyModule.setDebugMode(false, false);
        }
    }

    @Test
    public void unreadableFilePartComesBackAsIOExceptionAndTheConnectionServesOn() throws Exception {
        SocketCallExample.Call call = send("file please", WithFile.class);
        WithFile sent = new WithFile();
        // The file field names a file never created, so its file part cannot be read.
        sent.file = new File(folder.getRoot(), "missing.bin");
        answer(readRequest()[0], BLOCK_TYPE.JSON, sent, new OutgoingFile(sent.file, false));
        assertTrue(response(call) instanceof IOException);

        // A second call on the same client shows that the failed call did not end the connection.
        call = send("again", String.class);
        answer(readRequest()[0], BLOCK_TYPE.JSON, "served");
        assertEquals("served", response(call));
    }

    @Test
    public void failedCallsComeBackAsErrorRuntimeObject() throws Exception {
        // A call whose stream is null comes back as an ErrorRuntimeObject wrapping an IOException.
        SocketCallExample.Call noStream = new SocketCallExample.Call("x", String.class, "test", module, client) {
            @Override
            protected ObjectOutputStream getOut() {
                return null;
            }
        };
        noStream.start();
        assertTrue(((ErrorRuntimeObject) response(noStream)).getT() instanceof IOException);

        // The ObjectOutputStream writes its header while the file is still open; closing the file
        // under it makes the later request write fail, and the call returns that IOException
        // itself, unwrapped.
        FileOutputStream closing = new FileOutputStream(folder.newFile("closed"));
        ObjectOutputStream closed = new ObjectOutputStream(closing);
        closing.close();
        SocketCallExample.Call unsent = new SocketCallExample.Call("x", String.class, "test", module, client) {
            @Override
            protected ObjectOutputStream getOut() {
                return closed;
            }
        };
        unsent.start();
        assertTrue(response(unsent) instanceof IOException);

        SocketCallExample.Call call = send("dates please", Dates.class);
        // A JSON string where Dates is expected cannot be converted, and the ErrorRuntimeObject
        // keeps the raw response text.
        answer(readRequest()[0], BLOCK_TYPE.JSON, "not dates");
        assertEquals("\"not dates\"", ((ErrorRuntimeObject) response(call)).getResponseText());
    }

    @Test
    public void malformedBlocksAreRefusedAndPartlyReceivedFilesDeleted() throws Exception {
        // Blocks are fed straight into the module, as if they came from client-1 on localhost,
        // with no socket involved.
        SocketBlockInfo info = new SocketBlockInfo("localhost", "client-1");
        // Three refusals: a block with no data, an ERROR type byte with nothing after it, and the
        // unknown type byte 99.
        SocketBlockDataDto[] malformed = {
                new SocketBlockDataDto().setMessageId("empty").setData(null).setLast(false),
                new SocketBlockDataDto().setMessageId("error").setData(new byte[]{BLOCK_TYPE.ERROR.getValue()}).setLast(false),
                new SocketBlockDataDto().setMessageId("unknown").setData(new byte[]{99, 1}).setLast(true)
        };
        for (SocketBlockDataDto block : malformed) {
            // Each message id doubles as the assertion message, naming the block that was not
            // refused.
            assertThrows(block.getMessageId(), IOException.class, () -> module.putMessageToIncomingQueue(info, block));
        }

        // Lists the temp directory before and after, so the partial file can be told apart from
        // whatever else is there.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        List<String> before = Arrays.asList(tmp.list());
        // A FILE_DATA block not flagged last starts a file that stays incomplete.
        module.putMessageToIncomingQueue(info, new SocketBlockDataDto().setMessageId("partly")
                .setData(new byte[]{BLOCK_TYPE.FILE_DATA.getValue(), 1, 2, 3}).setLast(false));
        List<String> partFiles = new ArrayList<>(Arrays.asList(tmp.list()));
        // Keeps only new names with the upload prefix; exactly one is expected.
        partFiles.removeIf(name -> before.contains(name) || !name.startsWith("upload_tenant_"));
        assertEquals(1, partFiles.size());
        // Destroying the unfinished message must delete its partial file.
        module.destroyIncomingMessage("partly");
        assertFalse(new File(tmp, partFiles.get(0)).exists());
    }

    @Test
    public void connectionEndsAreToldApart() throws Exception {
        // Closing the peer is expected to reach processException.
        peer.close();
        assertEquals("closed by the peer", client.ends.poll(10, TimeUnit.SECONDS));

        // connect replaces client and peer with a fresh pair on the same static module.
        connect();
        // Waits until the client thread is blocked reading a block, so the termination below
        // happens during a read.
        while (Arrays.stream(client.getStackTrace()).noneMatch(frame -> frame.getMethodName().equals("readUnshared"))) {
            Thread.sleep(10);
        }
        // Clears older entries, so the next poll can only find this ending's log line.
        module.logs.clear();
        client.terminateConnection();
        poll(module.logs, "Closed by itself");

        connect();
        // A serializable object that is not a block is read but refused, and the connection
        // reports a FeatureNotSupportedException through processRetryConnection.
        peerOut.writeObject("not a block");
        peerOut.flush();
        assertEquals("retry FeatureNotSupportedException", client.ends.poll(10, TimeUnit.SECONDS));

        // an object of any class but a block is refused before it is built
        connect();
        peerOut.writeObject(new Date(0));
        peerOut.flush();
        assertEquals("retry InvalidClassException", client.ends.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void blocksSplitAtTheBoundaryAndJoinBack() throws Exception {
        // One byte more than a block holds: the first block carries the type byte and
        // BLOCK_SIZE_RPC bytes, the second the CONTINUE type byte and the last byte.
        byte[] data = new byte[MessagePartBlockUtils.BLOCK_SIZE_RPC + 1];
        new Random(1).nextBytes(data);
        byte[][] blocks = MessagePartBlockUtils.toBlocks(BLOCK_TYPE.JSON, data);
        assertEquals(2, blocks.length);
        assertEquals(MessagePartBlockUtils.BLOCK_SIZE_RPC + 1, blocks[0].length);
        assertEquals(BLOCK_TYPE.JSON.getValue(), blocks[0][0]);
        assertEquals(BLOCK_TYPE.CONTINUE.getValue(), blocks[1][0]);
        assertArrayEquals(data, MessagePartBlockUtils.fromBlocks(blocks));
        // Exactly BLOCK_SIZE_RPC bytes still fit in one block.
        assertEquals(1, MessagePartBlockUtils.toBlocks(BLOCK_TYPE.JSON, Arrays.copyOf(data, MessagePartBlockUtils.BLOCK_SIZE_RPC)).length);

        // toBlocks refuses FILE_DATA, so file data cannot be sent as an object part.
        assertThrows(FeatureNotSupportedException.class, () -> MessagePartBlockUtils.toBlocks(BLOCK_TYPE.FILE_DATA, data));
    }
}
