/*
 * Reads blocks from a TLS socket on its own thread and hands each one to the proxy module's
 * incoming queue. initialize must run before start, because it creates the object streams that run
 * reads from and limits the input to blocks; subclasses then log and authenticate before the
 * handshake is completed. run keeps reading until the input stream is gone or a read fails. On
 * failure it sorts the cause into closed by peer, closed by us through terminateConnection, or an
 * error worth a reconnect. It then closes the socket and discards the partly received message.
 * closeSocketConnection may run on another thread at any time and nulls the shared streams under
 * LOCK.
 */
package com.company.product.socket.handler;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.SocketBlockDataDto;
import com.company.product.socket.dto.SocketBlockInfo;

import java.io.EOFException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.net.ssl.SSLSocket;

import org.joda.time.DateTime;

public abstract class ReceivingDataFromSocketHandler extends Thread
{
    private SSLSocket clientSocket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private final ProxyModule proxyModule;
    /**
     * Set by terminateConnection, then read and cleared once by isClosedBySelf, so one deliberate
     * close excuses one failure only.
     */
    private boolean closed;
    private final String connectionIdentifier;

    /**
     * Captured at construction so it stays available for thread names and block info after the
     * socket has been nulled.
     */
    private final String peerHost;
    private final DateTime created = DateTime.now();

    private final Object LOCK = new Object();

    public ReceivingDataFromSocketHandler(String connectionIdentifier, SSLSocket clientSocket, ProxyModule proxyModule)
    {
        this.connectionIdentifier = connectionIdentifier;
        this.clientSocket = clientSocket;
        this.peerHost = this.clientSocket.getSession().getPeerHost();
        this.proxyModule = proxyModule;
    }

    public void initialize() throws Exception
    {
        try
        {
            // The output stream must come first: its constructor writes the stream header, while
            // the ObjectInputStream constructor blocks until it has read the peer's header, so
            // building the input first on both ends would leave each side waiting.
            out = new ObjectOutputStream(clientSocket.getOutputStream());
            in = new ObjectInputStream(clientSocket.getInputStream());
            // the peer may send blocks only: any other class is refused before it is built
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(SocketBlockDataDto.class.getName() + ";!*"));

            logConnectionInfo(clientSocket, connectionIdentifier);
            sendAuthenticationDataIfNeeded();

            proxyModule.completeHandshake();
        }
        catch (Throwable t)
        {
            proxyModule.errorException(t);
            throw t;
        }
    }

    protected abstract void sendAuthenticationDataIfNeeded() throws Exception;

    protected abstract void logConnectionInfo(SSLSocket clientSocket, String connectionIdentifier);

    /**
     * Closes input, output and socket in that order, each in its own try so one failing close
     * still lets the others run. The fields are then nulled, so a second call does nothing, and
     * the read loop in run stops when it sees a null stream.
     */
    public void closeSocketConnection()
    {
        synchronized (LOCK)
        {
            if (clientSocket != null)
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (Throwable t)
                {
                    proxyModule.errorException(t);
                }
                in = null;

                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                catch (Throwable t)
                {
                    proxyModule.errorException(t);
                }
                out = null;

                try
                {
                    if (clientSocket != null) clientSocket.close();
                }
                catch (Throwable t)
                {
                    proxyModule.errorException(t);
                }
                clientSocket = null;

            }
        }
    }

    public String getPartnerHostAddress()
    {
        SSLSocket socket = getClientSocket();
        // Null once the connection has been closed, since closeSocketConnection clears the socket.
        return socket != null ? socket.getInetAddress().getHostAddress() : null;
    }

    @Override
    public void run()
    {
        long start = System.currentTimeMillis();
        setName(Lang.get("lib-socket-call.thread.receiving.request", getId(), connectionIdentifier, peerHost));

        logThreadInfo(connectionIdentifier, getName());
        // Holds the id from the first block read on this connection; it is used on failure to drop
        // that message's already queued pieces.
        String messageId = null;
        try
        {
            while (true)
            {
                // the stream may be set to null by closeSocketConnection at any time
                ObjectInputStream localIn = in;
                if (localIn == null)
                {
                    break;
                }
                // The filter set in initialize makes any other class fail here with an exception,
                // which ends the loop through the catch below.
                Object currentObject = localIn.readUnshared();
                if (currentObject instanceof SocketBlockDataDto)
                {
                    if (messageId == null)
                    {
                        messageId = ((SocketBlockDataDto) currentObject).getMessageId();
                    }
                    proxyModule.putMessageToIncomingQueue(new SocketBlockInfo(peerHost, connectionIdentifier), (SocketBlockDataDto) currentObject);
                }
                else
                {
                    // A null read also lands here, because null is not an instance of the block
                    // type.
                    throw new FeatureNotSupportedException("unsupported block type");
                }
            }
        }
        catch (Throwable t)
        {
            try
            {
                // Classification happens before closing, and any failure in either step is only
                // reported, so the cleanup of the partial message below still runs.
                handleSocketException(t);
                closeSocketConnection();
            }
            catch (Throwable ex1)
            {
                proxyModule.errorException(ex1);
            }
            if (messageId != null) //clean up the chunks of the partially received message
            {
                proxyModule.destroyIncomingMessage(messageId);
            }
        }

        long end = System.currentTimeMillis();
        logDuration(end - start);
    }

    protected abstract void logThreadInfo(String connectionIdentifier, String name);

    protected abstract void processException(Throwable t);

    protected abstract void processRetryConnection(Throwable t);

    protected abstract void logDuration(long duration);

    private boolean isClosedByPartner(Throwable t)
    {
        return t instanceof EOFException;
    }

    private boolean isClosedBySelf(Throwable t)
    {
        // The argument is ignored: the answer comes from the flag alone, and reading it also
        // resets it.
        boolean closed = this.closed;
        this.closed = false;
        return closed;
    }

    /**
     * Chooses one of three cases. An EOFException while no deliberate close is pending goes to
     * processException. If a deliberate close is pending, whatever the exception, it is logged as
     * closed by itself and the flag is cleared. Anything else is reported and a reconnect is
     * requested. Example: terminateConnection sets closed, the blocked read then fails, so the
     * first branch is skipped and the second returns true.
     */
    private void handleSocketException(Throwable t)
    {
        try
        {
            if (!closed && isClosedByPartner(t)) //closed from the other side
            {
                processException(t);

            }
            else if (isClosedBySelf(t)) //otherwise, check if we closed
            {
                proxyModule.info("Closed by itself: " + t.toString());
            }
            else //not close from any side, try to reconnect
            {
                getProxyModule().errorException(t);
                processRetryConnection(t);
            }
        }
        catch (Throwable ex)
        {
            if (getProxyModule() != null)
            {
                getProxyModule().errorException(ex);
            }
        }
    }

    public void terminateConnection()
    {
        // The flag is set before closing, so the reading thread, woken by the failed read, sees it
        // as a self-made close.
        closed = true;
        closeSocketConnection();
    }


    public abstract boolean isConnected();

    public String getConnectionIdentifier()
    {
        return connectionIdentifier;
    }

    public String getPeerHost()
    {
        return peerHost;
    }

    public DateTime getCreated()
    {
        return created;
    }

    public SSLSocket getClientSocket()
    {
        return clientSocket;
    }

    public ObjectOutputStream getOut()
    {
        return out;
    }

    public ObjectInputStream getIn()
    {
        return in;
    }

    public ProxyModule getProxyModule()
    {
        return proxyModule;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public Object getLOCK()
    {
        return LOCK;
    }
}
