/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves.
 * It declares only the members that 002_wma calls.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {
    /**
     * Sets the text of the message.
     * @param data the text
     */
    public void setPayloadText(String data);
}
