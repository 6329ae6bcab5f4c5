/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves.
 * It declares only the members that 002_wma calls; the billing connection behind it is
 * org.microemu.cldc.sms.Connection, which refuses every message.
 */
package javax.wireless.messaging;

/**
 * A message sent through a MessageConnection.
 */
public interface Message {
    /**
     * Sets the destination, e.g. "sms://13800000000" or "sms://13800000000:5000".
     * @param addr destination address
     */
    public void setAddress(String addr);
}
