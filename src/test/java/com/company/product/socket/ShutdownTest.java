package com.company.product.socket;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.example.SocketCallExample;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * ProxyModule's shutdown flag is static: this test class runs in a JVM of its own (surefire's reuseForks=false).
 */
public class ShutdownTest {
    @Test
    public void destroyMeEndsTheSendingThread() throws Exception {
        SocketCallExample.Module module = new SocketCallExample.Module();
        // The sending thread is found by its name: the SEND_THREAD_KEY text formatted with that
        // thread's own id.
        Thread sending = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(Lang.get(SocketCallExample.SEND_THREAD_KEY, thread.getId())))
                .findFirst().orElseThrow();
        assertTrue(sending.isAlive());

        module.destroyMe();
        // Waits at most 10 s, so a thread that keeps looping fails the assertion instead of
        // hanging the run.
        sending.join(10000);
        assertFalse(sending.isAlive());
    }
}
