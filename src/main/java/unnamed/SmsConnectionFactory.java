package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

/**
 * Opens SMS message connections and wraps them in SmsSender instances.
 * Every address is opened through Connector.
 */
public final class SmsConnectionFactory implements ResourceFactory
{
    @Override
    public final NameMatcher getResource(String n)
    {
        if (n.startsWith("sms://"))
        {
            return openSms(n);
        }
        final StringBuffer sb = new StringBuffer("sms://");
        sb.append(n);
        return openSms(sb.toString());
    }

    private static SmsSender openSms(final String name)
    {
        try
        {
            final String s = name;
            final Object opened;
            if (s.startsWith("sms"))
            {
                opened = Connector.open(s);
            }
            else
            {
                opened = Connector.open(s);
            }
            // The cast throws ClassCastException, which is not caught, if the opened connection is
            // not a MessageConnection.
            final MessageConnection conn = (MessageConnection)opened;
            return new SmsSender(conn, s);
        }
        catch(IOException e)
        {
            // IOException and SecurityException both yield null, so callers must check the result.
            return null;
        }
        catch(SecurityException e2)
        {
            return null;
        }
    }
}
