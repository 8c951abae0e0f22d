// Stand-in for the phone's SMS connection (MicroEmulator's own sms:// connection is empty):
// each text sent is appended as one line "<address>\t<text>" (UTF-8; in the text a newline is
// written as \n, a tab as \t, a backslash as \\) to the outbox file named by the system
// property fake.sms.outbox, by default sms-outbox.txt in user.home. The address is the
// message's, e.g. "sms://10086".
package multime.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * A client message connection whose sent texts land in the outbox file.
 */
final class OutboxConnection implements MessageConnection {

    private final String address;

    OutboxConnection(String address) {
        this.address = address;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        OutboxMessage message = new OutboxMessage();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null || text.length() == 0 ? 1 : (text.length() + 69) / 70;
    }

    public Message receive() throws IOException {
        throw new IOException("client connection: nothing to receive");
    }

    public void send(Message message) throws IOException {
        if (message == null) {
            throw new NullPointerException();
        }
        String text = ((TextMessage) message).getPayloadText();
        text = text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
        String line = message.getAddress() + "\t" + text + "\n";
        String path = System.getProperty("fake.sms.outbox",
                System.getProperty("user.home") + "/sms-outbox.txt");
        synchronized (OutboxConnection.class) {
            OutputStream out = new FileOutputStream(path, true);
            try {
                out.write(line.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        ((OutboxMessage) message).timestamp = new Date();
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("client connection: no incoming messages");
    }

    public void close() {
    }

    /** A text message of this connection. */
    private static final class OutboxMessage implements TextMessage {

        private String address;
        private String text;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
