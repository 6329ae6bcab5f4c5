/*
 * Tests WMASender against MicroEmulator's Connector, with each result read from the notify
 * callback. The callback turns each outcome into a "phone|content|port|ok" string in a queue, and
 * next() waits for one, so the tests check sends that finish on the sender's own thread rather
 * than in addSendMsg. Tests that register a ConnectorAdapter for "sms" unregister it in finally,
 * so a later test is not handed that adapter.
 */
package com.sina.utils.wma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** WMASender through MicroEmulator's real javax.microedition.io.Connector. */
public class WMASenderTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own empty queue; the sender's
     * thread adds to it while the test thread polls.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * A null port is joined as the text "null", so a send with no port reads "123|buy|null|true"
     * on success.
     */
    private final WMANotify notify = (phone, content, port, ok) ->
            results.add(phone + "|" + content + "|" + port + "|" + ok);

    private String next() throws InterruptedException {
        // Returns null after ten seconds without a result, which makes the following assertEquals
        // fail rather than hang.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private WMASender sender() throws Exception {
        WMASender s = new WMASender(notify);
        // Only the scheme is given here; the tests show the number, and any port after a colon,
        // added per message.
        s.setConnection("sms://");
        return s;
    }

    @Test
    public void standInRefusesAndNumberIsNormalised() throws Exception {
        WMASender s = sender();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The default connection only prints what it would send, so System.out is captured to see
        // which address it was handed; the finally restores it before any assertion can fail.
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(s.addSendMsg("+8613800000000", "buy", null));
            // "+86" is dropped from "+8613800000000", while "+4412345" loses only its "+", as the
            // next pair shows.
            assertEquals("13800000000|buy|null|false", next());
            assertTrue(s.addSendMsg("+4412345", "buy 2", "5000"));
            assertEquals("4412345|buy 2|5000|false", next());
        } finally {
            System.setOut(out);
        }
        // the stand-in was reached and was handed the address with the port appended
        assertTrue(printed.toString(), printed.toString().contains("sms://13800000000 text: buy"));
        assertTrue(printed.toString(), printed.toString().contains("sms://4412345:5000 text: buy 2"));
    }

    @Test
    public void registeredSmsConnectionAccepts() throws Exception {
        final StringBuffer sent = new StringBuffer();
        ConnectorAdapter accepting = new ConnectorAdapter() {
            public Connection open(final String name, int mode, boolean timeouts) {
                return new MessageConnection() {
                    public Message newMessage(String type) {
                        return new TextMessage() {
                            public void setAddress(String a) { sent.append(name).append(" to ").append(a); }
                            public void setPayloadText(String t) { sent.append(": ").append(t); }
                        };
                    }
                    public void send(Message m) { sent.append(" sent"); }
                    public void close() { }
                };
            }
        };
        ImplFactory.registerGCF("sms", accepting);
        try {
            assertTrue(sender().addSendMsg("+8613800000000", "buy", "5000"));
            assertEquals("13800000000|buy|5000|true", next());
        } finally {
            ImplFactory.unregistedGCF("sms", accepting);
        }
        // The adapter records the name given to open and the address set on the message; both
        // carry the port, so the address appears twice.
        assertEquals("sms://13800000000:5000 to sms://13800000000:5000: buy sent", sent.toString());
    }

    /** While a send is under way, addSendMsg answers false at once instead of waiting for it. */
    @Test
    public void addWhileSendingReturnsFalseAtOnce() throws Exception {
        // sending opens once the send has started; release keeps that send blocked for up to five
        // seconds, so the second add falls inside it.
        final CountDownLatch sending = new CountDownLatch(1), release = new CountDownLatch(1);
        ConnectorAdapter slow = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new MessageConnection() {
                    public Message newMessage(String type) {
                        return new TextMessage() {
                            public void setAddress(String a) { }
                            public void setPayloadText(String t) { }
                        };
                    }
                    public void send(Message m) {
                        sending.countDown();
                        try {
                            release.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                        }
                    }
                    public void close() { }
                };
            }
        };
        ImplFactory.registerGCF("sms", slow);
        try {
            WMASender s = sender();
            assertTrue(s.addSendMsg("123", "buy", null));
            assertTrue(sending.await(10, TimeUnit.SECONDS));
            long start = System.currentTimeMillis();
            assertFalse(s.addSendMsg("456", "buy 2", null));
            // Under a second means addSendMsg did not block until release, which the test only
            // counts down afterwards.
            assertTrue("addSendMsg waited for the send", System.currentTimeMillis() - start < 1000);
            release.countDown();
            assertEquals("123|buy|null|true", next());
        } finally {
            ImplFactory.unregistedGCF("sms", slow);
        }
    }

    @Test
    public void interruptWithNothingPendingSendsNothing() throws Exception {
        WMASender s = sender();
        Field f = WMASender.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(s);
        // The sender's worker is interrupted before any message is queued; the add that follows
        // must still run and report.
        t.interrupt();                      // fresh sender: no number yet
        Thread.sleep(100);
        assertTrue(s.addSendMsg("123", "buy", null));
        assertEquals("123|buy|null|false", next());
        t.interrupt();                      // MicroEmulator ending the MIDlet
        // A second interrupt after a finished send produces no further result, and the worker
        // stays alive.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(t.isAlive());
    }
}
