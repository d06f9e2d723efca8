/*
 * Sends one request as a JSON block through the proxy module's outgoing queue under a random
 * message id, then waits on its own thread for the answer. processResponse is called from outside
 * with the incoming parts; it turns them into a decoded object, a file, a rebuilt exception or an
 * error wrapper. It stores the result through setResponseReady, which the polling loop in run
 * watches. The same method also stores send failures and the two-hour timeout. Other threads can
 * wait on WAIT_LOCK, which is notified once a response is stored, and then read getResponse.
 */
package com.company.product.socket.sending;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.CollectionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public abstract class SendingMessageCallHandler extends Thread
{
    private Object request;
    private Class returnedClass;
    private String messageId;
    private String actionMethod;
    /**
     * Volatile so the polling loop and other threads see the flag set by the thread that calls
     * processResponse.
     */
    private volatile boolean responseReady = false;
    private Object response;
    private String responseCustomFileName;
    /**
     * 7,200,000 ms is two hours; run compares it with the number of completed sleeps times the
     * poll interval.
     */
    private static final int MAX_WAIT_TIME = 7200000; //2 hours (milliseconds)
    private final Object WAIT_LOCK = new Object();
    // a serialized exception holds throwables, their stack traces and the list (an Object array inside) of suppressed ones: nothing else is built
    private static final ObjectInputFilter EXCEPTION_PARTS = ObjectInputFilter.Config.createFilter(
        "java.lang.StackTraceElement;java.util.ArrayList;java.util.Collections$EmptyList;java.lang.Object;!*");
    /**
     * Any Throwable subclass is allowed. Every other class, and every check that has no class, is
     * decided by the pattern filter above.
     */
    private static final ObjectInputFilter EXCEPTION_FILTER = info -> info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass())
        ? ObjectInputFilter.Status.ALLOWED : EXCEPTION_PARTS.checkInput(info);

    public SendingMessageCallHandler(Object request, Class returnedClass, String actionMethod)
    {
        this.request = request;
        this.returnedClass = returnedClass;
        this.actionMethod = actionMethod;
        // Sent with the request as its message id, so the answer to this call can be told apart
        // from others.
        this.messageId = UUID.randomUUID().toString();
    }

    @Override
    public void run()
    {
        setName(Lang.get("lib-socket-call.thread.processing.request", getId(), String.valueOf(messageId), String.valueOf(actionMethod)));

        try
        {
            doSend();
        }
        catch (IOException e)
        {
            logException(e);
            // A failed send stores an error response at once and skips the wait, so a caller is
            // never left polling for a request that never left.
            setResponseReady(new ErrorRuntimeObject("", e));
            return;
        }

        int CHECK_RATE = 50;

        // Counts sleeps starting from 1, so the timeout fires when i exceeds 144,000, after
        // 144,000 sleeps of 50 ms (7,200,000 ms). An interrupted sleep throws before i++ and is
        // not counted.
        long i = 1;
        while (!isResponseReady())
        {
            try
            {
                Thread.sleep(CHECK_RATE);
                i++;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (i * CHECK_RATE > MAX_WAIT_TIME)
            {
                setResponseReady(new ErrorRuntimeObject("", new TimeoutException(Lang.get("lib-socket-call.sending.timeout"))));
                break;
            }

        }

        // The logged duration is estimated from the number of sleeps, not measured by the clock; a
        // response that is already ready before the loop still logs 50.
        logRequestDuration(Thread.currentThread().getId(), i * CHECK_RATE, actionMethod);
    }

    public void processResponse(ProcessIncomingMessageRequest request)
    {
        Object responseObject = null;
        String responseText = null;

        try
        {
            List<IncomingPart> parts = request.getParts();

            boolean stopProcessing = false;

            if (parts.isEmpty())
            {
                // No parts leaves responseObject null, and null is stored as the response.
                stopProcessing = true;
            }

            if (!stopProcessing)
            {
                for (IncomingPart part : parts)
                {
                    // An ERROR block in any position wins over all other parts and yields an
                    // IOException response.
                    if (part instanceof IncomingObject && ((IncomingObject) part).getBlockType().equals(MessagePart.BLOCK_TYPE.ERROR))
                    {
                        responseObject = new IOException(Lang.get("lib-socket-call.sending.error.response"));
                        stopProcessing = true;
                        break;
                    }
                }
            }

            if (!stopProcessing)
            {
                // The first part must be an object part; if it is not, the cast fails into the
                // catch below.
                IncomingObject first = (IncomingObject) parts.get(0);
                byte[] firstData = MessagePartBlockUtils.fromBlocks(first.getData());
                int numberOfParts = parts.size();

                switch (first.getBlockType())
                {
                    case JSON:
                        responseText = new String(firstData, StandardCharsets.UTF_8);
                        responseObject = SocketUtils.getSharedGsonInstance().fromJson(responseText, returnedClass);

                        if (numberOfParts > 1)
                        {
                            MessageUtils.loadFileParts(responseObject, parts);
                        }
                        break;
                    case FILE_INFO:
                        // A file reply is exactly a JSON file description followed by the file
                        // itself; the file is renamed to the described name.
                        if (numberOfParts != 2)
                        {
                            throw new IOException(Lang.get("lib-socket-call.sending.too.many.parts2"));
                        }
                        MessageFilePart fileInfo = SocketUtils.getSharedGsonInstance().fromJson(new String(firstData, StandardCharsets.UTF_8), MessageFilePart.class);

                        IncomingFile filePart = (IncomingFile) parts.get(1);
                        filePart.renameTo(fileInfo.getFileName());
                        responseObject = filePart.getFile();
                        responseCustomFileName = fileInfo.getFileName();
                        break;
                    case EXCEPTION:
                        if (numberOfParts != 1)
                        {
                            throw new IOException(Lang.get("lib-socket-call.sending.too.many.parts"));
                        }
                        responseText = new String(firstData, StandardCharsets.UTF_8);
                        MessageExceptionPart exDetail = SocketUtils.getSharedGsonInstance().fromJson(responseText, MessageExceptionPart.class);
                        if (exDetail.getException() != null)
                        {
                            byte[] exData = exDetail.getException();
                            try
                            {
                                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(exData)))
                                {
                                    // If this deserialization fails for any reason, responseObject
                                    // stays null and the class-name fallback below is used
                                    // instead.
                                    ois.setObjectInputFilter(EXCEPTION_FILTER);
                                    responseObject = ois.readObject();
                                }
                            }
                            catch (Throwable t)
                            {
                                t.printStackTrace();
                            }
                        }

                        if (responseObject == null)
                        {
                            // The class is loaded without running its static initializers, and
                            // asSubclass rejects a non-Throwable name before any constructor is
                            // looked up; the class needs a public constructor taking one String.
                            Class<?> errorClass = Class.forName(exDetail.getClassCanonicalName(), false, SendingMessageCallHandler.class.getClassLoader()).asSubclass(Throwable.class);
                            Constructor<?> constructor = errorClass.getConstructor(String.class);
                            responseObject = constructor.newInstance(exDetail.getDetailedMessage());
                        }

                        break;

                    default:
                        throw new FeatureNotSupportedException("unsupported part type: " + first.getBlockType());
                }
            }
        }
        catch (Throwable t)
        {
            // Example: a JSON reply for returned class Foo that fails to decode becomes an
            // ErrorRuntimeObject holding the text. When the returned class is String or Void, or
            // no text was read, the throwable itself is the response.
            if (isRuntimeParsing(responseText, returnedClass))
            {
                responseObject = new ErrorRuntimeObject(responseText, t);
            }
            else
            {
                responseObject = t;
            }
        }

        setResponseReady(responseObject);
    }

    private void setResponseReady(Object responseObject)
    {
        // the response first: whoever sees the flag reads it
        this.response = responseObject;
        // Writing the volatile flag after the plain field means any thread that reads the flag as
        // true also sees this response.
        this.responseReady = true;

        // Wakes threads waiting on WAIT_LOCK; the polling loop in run does not wait on it and only
        // re-reads the flag.
        synchronized (WAIT_LOCK)
        {
            WAIT_LOCK.notifyAll();
        }
    }

    protected abstract <P extends ProxyModule> P getProxyModule();

    protected abstract void logException(Throwable t);

    protected abstract void logRequestDuration(long thread, long duration, String actionMethod);

    protected abstract ObjectOutputStream getOut();

    protected void doSend() throws IOException
    {
        getProxyModule().putMessageToOutgoingQueue(this, prepareRequestData());
    }

    protected OutgoingMessage prepareRequestData() throws IOException
    {
        // The request goes out as one object part: JSON in UTF-8, split into blocks tagged JSON.
        String jsonString = SocketUtils.getSharedGsonInstance().toJson(request);
        byte[] data = jsonString.getBytes(StandardCharsets.UTF_8);

        byte[][] blocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, data);
        logOutgoingMessage(data, messageId);

        ObjectOutputStream out = getOut();
        // The message is logged before this check, so a request with no outgoing stream is logged
        // and then fails with an IOException, which run turns into an error response.
        if (out == null)
        {
            throw new IOException(Lang.get("lib-socket-call.sending.no.outgoing.socket", messageId));
        }

        return new OutgoingMessage().setMessageId(messageId).setParts(CollectionUtils.arl(new OutgoingPart[]{new OutgoingObject(blocks)})).setTargetStream(out);
    }

    protected abstract void logOutgoingMessage(byte[] data, String messageId);

    private boolean isRuntimeParsing(String responseText, Class returnedClass)
    {
        // True only when a non-empty reply text exists and the caller expected some type other
        // than Void or String; for example String with text "abc" gives false.
        return !returnedClass.equals(Void.class) && !returnedClass.equals(String.class) && StringUtils.isNotEmpty(responseText);
    }

    public String getResponseCustomFileName()
    {
        return responseCustomFileName;
    }

    public Object getResponse()
    {
        return response;
    }

    public boolean isResponseReady()
    {
        return responseReady;
    }

    public Object getRequest()
    {
        return request;
    }

    public Class getReturnedClass()
    {
        return returnedClass;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getActionMethod()
    {
        return actionMethod;
    }

    public Object getWAIT_LOCK()
    {
        return WAIT_LOCK;
    }
}
