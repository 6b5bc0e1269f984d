/*
 * Sends text messages to one fixed address over a Wireless Messaging API connection. The message
 * is created once in the constructor, and each matches call replaces its payload and sends it.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements NameMatcher {
    private MessageConnection connection;
    private TextMessage message;

    public SmsSender(MessageConnection connection, String address) {
        this.connection = connection;
        String type = "text";
        MessageConnection messageConnection = connection;
        Object result = null;
        message = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE, address);
    }

    /**
     * The result is true when the send completes. I/O, security and argument exceptions give
     * false, and other exceptions propagate.
     */
    public final boolean matches(String payload) {
        message.setPayloadText(payload);
        try {
            connection.send(message);
            return true;
        } catch (java.io.IOException ioException) {
            return false;
        } catch (SecurityException securityException) {
            return false;
        } catch (IllegalArgumentException illegalArgumentException) {
            return false;
        }
    }
}
