/*
 * Command-line call over TLS with two roles. The server accepts sockets, wraps each in a
 * Connection registered in the Module's connections map, and answers each incoming Request from
 * processIncomingMessage, either with a JSON Response followed by the named file or with a
 * serialized FileNotFoundException. The client opens one Connection, runs a Call with the Request,
 * waits for its thread, then prints the Response or the failure and shuts the module down. Every
 * log line goes through print, which formats it with Lang; the tests reuse the Module, Connection,
 * Call and jsonPart.
 */
package com.company.product.socket.example;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.handler.ReceivingDataFromSocketHandler;
import com.company.product.socket.sending.SendingMessageCallHandler;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.joda.time.DateTime;

/**
 * The caller's part of lib-socket-call: a TLS server answering {text, fileName} requests, and a client calling it.
 * Usage: server PORT | client HOST PORT TEXT [FILE]
 */
public class SocketCallExample {
    /**
     * Key whose Lang text, formatted with the thread id, is expected to be the sending thread's
     * name; ShutdownTest finds that thread this way.
     */
    public static final String SEND_THREAD_KEY = "services.proxy.module.send.thread";

    /**
     * Sent as JSON; fileName, when not null, names a file on the server's side to send back.
     */
    public static class Request {
        public String text;
        public String fileName;
    }

    /**
     * received is taken on the server; file travels as a file part and arrives as a local copy.
     */
    public static class Response {
        public String text;
        public DateTime received;
        public File file;
    }

    /**
     * When the bundle lacks the message, as with the concatenated texts passed below, the text is
     * printed as it is and params are dropped.
     */
    static void print(String message, Object... params) {
        System.out.println(Lang.get(message, params));
    }

    public static class Module extends ProxyModule<Call> {
        /**
         * Connections by identifier, so a reply finds the stream to write to; a concurrent map
         * because the accept loop adds entries while connection threads remove them.
         */
        final Map<String, Connection> connections = new ConcurrentHashMap<>();

        public Module() {
            // Starts the sending thread under this key when the module is built; a subclass that
            // overrides setupThread with nothing gets a queue drained only by calling
            // sendMessagesIntoSocket.
            setupThread(SEND_THREAD_KEY);
        }

        @Override
        protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
            // Taken before parsing, so it marks when the message was handed over.
            DateTime received = DateTime.now();
            try {
                // Only the first part is read, and it is read as JSON.
                byte[] json = MessagePartBlockUtils.fromBlocks(((IncomingObject) request.getParts().get(0)).getData());
                Request call = SocketUtils.getSharedGsonInstance().fromJson(new String(json, StandardCharsets.UTF_8), Request.class);
                File file = call.fileName == null ? null : new File(call.fileName);
                List<OutgoingPart> parts = new ArrayList<>();
                // A named file that does not exist is answered with an EXCEPTION part holding the
                // serialized FileNotFoundException plus its class name and message, which the
                // caller turns back into that exception.
                if (file != null && !file.exists()) {
                    FileNotFoundException e = new FileNotFoundException(call.fileName);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                        out.writeObject(e);
                    }
                    parts.add(jsonPart(MessagePart.BLOCK_TYPE.EXCEPTION, new MessageExceptionPart()
                            .setClassCanonicalName(e.getClass().getName())
                            .setDetailedMessage(e.getMessage())
                            .setException(bytes.toByteArray())));
                } else {
                    Response response = new Response();
                    response.text = call.text;
                    response.received = received;
                    response.file = file;
                    parts.add(jsonPart(MessagePart.BLOCK_TYPE.JSON, response));
                    MessageUtils.addFileParts(response, false, parts);
                }
                // The reply reuses the request's message id, so the waiting Call on the other side
                // takes it as its response; the stream is that of the connection the request came
                // in on.
                putMessageToOutgoingQueue(null, new OutgoingMessage()
                        .setMessageId(request.getMessageId())
                        .setParts(parts)
                        .setTargetStream(connections.get(request.getConnectionIdentifier()).getOut()));
            } catch (Exception e) {
                // Any failure, including a connection already gone from the map, is only printed
                // and no reply is queued.
                errorException(e);
            }
        }

        @Override
        protected void logIncomingMessage(String messageId, String logText, int dataLength) {
            print("Message " + messageId + " (" + dataLength + " bytes): " + logText);
        }

        @Override
        public void warn(String message, Object... params) {
            print(message, params);
        }

        @Override
        public void error(String message, Object... params) {
            print(message, params);
        }

        @Override
        public void info(String message, Object... params) {
            print(message, params);
        }

        @Override
        public void errorException(Throwable t) {
            print("Error: " + t);
        }

        @Override
        public void handleHandshakeError(String message, Throwable t) {
            print(message + ": " + t);
        }
    }

    /**
     * Writes the object as JSON with the shared Gson, encodes it in UTF-8 and splits it into
     * blocks whose first byte is the type; FILE_DATA is refused.
     */
    public static OutgoingObject jsonPart(MessagePart.BLOCK_TYPE type, Object object) {
        byte[] json = SocketUtils.getSharedGsonInstance().toJson(object).getBytes(StandardCharsets.UTF_8);
        return new OutgoingObject(MessagePartBlockUtils.toBlocks(type, json));
    }

    public static class Connection extends ReceivingDataFromSocketHandler {
        public Connection(String connectionIdentifier, SSLSocket socket, Module module) {
            super(connectionIdentifier, socket, module);
        }

        /**
         * super.run returns when the connection ends, and the entry is then removed, so no reply
         * is routed to that connection's stream.
         */
        @Override
        public void run() {
            super.run();
            ((Module) getProxyModule()).connections.remove(getConnectionIdentifier());
        }

        /**
         * Nothing is sent before the first call; these peers exchange no login data.
         */
        @Override
        protected void sendAuthenticationDataIfNeeded() {
        }

        @Override
        protected void logConnectionInfo(SSLSocket clientSocket, String connectionIdentifier) {
            print("Connection " + connectionIdentifier + " with " + clientSocket.getInetAddress().getHostAddress());
        }

        @Override
        protected void logThreadInfo(String connectionIdentifier, String name) {
            print(name);
        }

        @Override
        protected void processException(Throwable t) {
            print("Connection " + getConnectionIdentifier() + " closed by the peer");
        }

        @Override
        protected void processRetryConnection(Throwable t) {
            print("Connection " + getConnectionIdentifier() + " failed: " + t);
        }

        @Override
        protected void logDuration(long duration) {
            print("Connection " + getConnectionIdentifier() + " lasted " + duration + " ms");
        }

        /**
         * A socket that is null, not yet connected or closed counts as not connected.
         */
        @Override
        public boolean isConnected() {
            SSLSocket socket = getClientSocket();
            return socket != null && socket.isConnected() && !socket.isClosed();
        }
    }

    /**
     * One request per instance: start runs it on its own thread, and getResponse gives the result
     * once that thread is done.
     */
    public static class Call extends SendingMessageCallHandler {
        private final Module module;
        private final Connection connection;

        public Call(Object request, Class returnedClass, String actionMethod, Module module, Connection connection) {
            super(request, returnedClass, actionMethod);
            this.module = module;
            this.connection = connection;
        }

        @Override
        protected Module getProxyModule() {
            return module;
        }

        @Override
        protected void logException(Throwable t) {
            print("Call failed: " + t);
        }

        @Override
        protected void logRequestDuration(long thread, long duration, String actionMethod) {
            print("Call " + actionMethod + " took " + duration + " ms");
        }

        @Override
        protected ObjectOutputStream getOut() {
            // The request goes out on the stream of the connection this call was built with.
            return connection.getOut();
        }

        @Override
        protected void logOutgoingMessage(byte[] data, String messageId) {
            print("Sending " + messageId + " (" + data.length + " bytes)");
        }
    }

    public static void main(String[] args) throws Exception {
        // Wrong arguments print the usage and exit with status 2.
        if (args.length == 2 && args[0].equals("server")) {
            serve(Integer.parseInt(args[1]));
        } else if ((args.length == 4 || args.length == 5) && args[0].equals("client")) {
            call(args[1], Integer.parseInt(args[2]), args[3], args.length == 5 ? args[4] : null);
        } else {
            System.err.println("usage: server PORT | client HOST PORT TEXT [FILE]");
            System.exit(2);
        }
    }

    static void serve(int port) throws Exception {
        Module module = new Module();
        // Uses the default SSL factory, so keys and trust come from the JVM's javax.net.ssl
        // settings.
        try (SSLServerSocket server = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port)) {
            print("Listening on port " + port);
            while (true) {
                SSLSocket socket = (SSLSocket) server.accept();
                try {
                    // Each connection gets a random UUID as identifier and is registered before
                    // start, so a request arriving at once finds its stream.
                    Connection connection = new Connection(UUID.randomUUID().toString(), socket, module);
                    connection.initialize();
                    module.connections.put(connection.getConnectionIdentifier(), connection);
                    connection.start();
                } catch (Exception e) {
                    module.handleHandshakeError("Connection refused", e);
                    socket.close();
                }
            }
        }
    }

    static void call(String host, int port, String text, String fileName) throws Exception {
        Module module = new Module();
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        Connection connection = new Connection(UUID.randomUUID().toString(), socket, module);
        connection.initialize();
        // The connection thread has to be running before the call, since it is what reads the
        // reply.
        connection.start();

        Request request = new Request();
        request.text = text;
        request.fileName = fileName;
        // "example" is the action name logged with the duration.
        Call call = new Call(request, Response.class, "example", module, connection);
        call.start();
        // Waits without a time limit for the call thread.
        call.join();

        Object result = call.getResponse();
        if (result instanceof Response) {
            Response response = (Response) result;
            print("Text: " + response.text);
            print("Received by the server at: " + response.received);
            if (response.file != null) {
                print("File: " + response.file + " (" + response.file.length() + " bytes)");
            }
        } else if (result instanceof ErrorRuntimeObject) {
            print("Failed: " + ((ErrorRuntimeObject) result).getT());
        } else {
            // Any other result, such as an exception rebuilt from the server's EXCEPTION part, is
            // printed as it is.
            print("Failed: " + result);
        }
        // Closes the connection before stopping the module with its stop-signal key.
        connection.terminateConnection();
        module.shutdown("services.proxy.module.send.stop.signal");
    }
}
