package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements NameMatcher {
    private MessageConnection connection;
    private TextMessage message;

    public SmsSender(MessageConnection connection) {
        this.connection = connection;
        String type = "text";
        MessageConnection messageConnection = connection;
        Object result = null;
        message = (TextMessage) new XMessage();
    }

    public final boolean matches(String payload) {
        message.setPayloadText(payload);
        try {
            System.out.println("quietfox cracked");
            return true;
        } catch (SecurityException securityException) {
            return false;
        } catch (IllegalArgumentException illegalArgumentException) {
            return false;
        }
    }
}
