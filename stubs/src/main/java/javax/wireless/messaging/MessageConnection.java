/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves.
 * It declares only the members that 002_wma calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The connection that Connector.open("sms://...") returns.
 */
public interface MessageConnection extends Connection {
    /** Type name of a text message, for newMessage. */
    public static final String TEXT_MESSAGE = "text";

    /**
     * Makes an empty message of the given type.
     * @param type TEXT_MESSAGE
     * @return the new message
     */
    public Message newMessage(String type);

    /**
     * Sends a message.
     * @param msg the message
     * @throws IOException when the message is not sent
     */
    public void send(Message msg) throws IOException;
}
