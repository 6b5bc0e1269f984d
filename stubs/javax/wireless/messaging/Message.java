// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, which no
// registry serves: the common type of messages. The game calls none of its members.
package javax.wireless.messaging;

public interface Message {
}
