package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only SMS service. MicroEmulator's Connector.open("sms://...") looks for the class
 * org.microemu.cldc.&lt;scheme&gt;.Connection, so this class, which lies among the tests alone, is the
 * phone's SMS service while the tests run. Until a test calls {@link #serviceUp()} it answers as
 * this host does (no SMS service: ConnectionNotFoundException); afterwards it opens a connection
 * that accepts every text message and keeps it in {@link #sent}.
 */
public final class Connection implements ConnectionImplementation {
    private static volatile boolean up;

    /** The messages sent, as "address payload". */
    public static final Vector<String> sent = new Vector<String>();

    public static void serviceUp() {
        up = true;
    }

    public javax.microedition.io.Connection openConnection(final String name, int mode, boolean timeouts)
            throws IOException {
        if (!up) {
            throw new ConnectionNotFoundException("no SMS service: " + name);
        }
        return new MessageConnection() {
            public Message newMessage(String type, final String address) {
                return new TextMessage() {
                    private String text;

                    public void setPayloadText(String data) {
                        text = data;
                    }

                    public String toString() {
                        return address + " " + text;
                    }
                };
            }

            public void send(Message msg) {
                sent.addElement(msg.toString());
            }

            public void close() {
            }
        };
    }
}
