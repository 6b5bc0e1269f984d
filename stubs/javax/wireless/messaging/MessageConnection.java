// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection, which
// no registry serves: only the members the game calls. Nothing here implements it: on a host
// without an SMS service, Connector.open("sms://...") fails, so no message is ever sent.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type, String address);

    void send(Message msg) throws IOException, InterruptedIOException;
}
