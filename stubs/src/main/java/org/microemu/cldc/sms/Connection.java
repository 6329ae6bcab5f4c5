/*
 * Stand-in for the SMS billing channel (JSR-120 "sms://" connections) in MicroEmulator.
 * MicroEmulator's Connector.open("sms://...") loads org.microemu.cldc.sms.Connection and calls
 * openConnection. The game pays for features by SMS; here no message ever leaves, so every
 * send() prints what it was asked to send and refuses it with an IOException. Nothing makes it
 * accept: a purchase through it is always unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * <code>Connection</code> sms:// connection that refuses every message.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    private String name;        //the URL given to Connector.open

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        c.name = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only " + TEXT_MESSAGE + " messages: " + type);
        }
        return new Text();
    }

    /**
     * Prints the address and text it was handed, then refuses the message.
     * @throws IOException always
     */
    public void send(Message msg) throws IOException {
        String address = name;
        String text = null;
        if (msg instanceof Text) {
            Text t = (Text) msg;
            if (t.address != null) {
                address = t.address;
            }
            text = t.text;
        }
        System.out.println("SMS stand-in: asked to send to " + address + " text: " + text);
        throw new IOException("SMS refused (stand-in, no billing channel): " + address);
    }

    public void close() throws IOException {
    }

    /**
     * The text message this connection makes.
     */
    static class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String addr) {
            address = addr;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
