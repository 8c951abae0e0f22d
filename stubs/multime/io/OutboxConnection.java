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

    /**
     * The type is ignored, so a text message comes back even for binary, unlike WMA.
     */
    public Message newMessage(String type) {
        OutboxMessage message = new OutboxMessage();
        message.setAddress(address);
        return message;
    }

    /**
     * Null here, where WMA returns a message of that type.
     */
    public Message newMessage(String type, String address) {
        return null;
    }

    public int numberOfSegments(Message message) {
        return 0;
    }

    public Message receive() {
        return null;
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        text = text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
        String line = message.getAddress() + "\t" + text + "\n";
        String path = System.getProperty("fake.sms.outbox",
                System.getProperty("user.home") + "/sms-outbox.txt");
        try (OutputStream out = new FileOutputStream(path, true)) {
            out.write(line.getBytes("UTF-8"));
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    /** A text message of this connection. */
    private static final class OutboxMessage implements TextMessage {

        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
