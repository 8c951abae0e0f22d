package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;
import multime.io.FakeConnector;

/** 发送短信*/
public final class SmsSender implements Runnable {

    static{ MultiME.classLoaded("d");}

    private String address;
    private String messageText;

    public SmsSender(String address, String messageText) {
        this.address = null;
        this.messageText = null;
        // 号码只保留数字和开头的'+'
        StringBuffer sb = new StringBuffer();
        if (address!=null){
            // Example: "+1 (555) 01" becomes "+155501"; a '+' anywhere after the first position is
            // dropped.
            for(int i=0; i<address.length(); i++){
                if(Character.isDigit(address.charAt(i)) ||
                        address.charAt(i) == '+' && i==0)
                    sb.append(address.charAt(i));
            }
        }
        address = sb.toString();
        this.address="sms://"+ address;
        this.messageText=messageText;
    }

    public void start() {
        // run executes on the thread started by ResourceUtil.startThread, not on the caller's
        // thread.
        ResourceUtil.startThread(this);
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) FakeConnector.open
                    (address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(messageText);
            connection.send(message);
            App.getInstance().showMessage("SMS", Strings.values[71]);
        }
        catch (Exception e) {
            App.getInstance().showMessage("SMS", Strings.values[55]);
        }
        finally{
            // Runs on success and on failure; connection is still null here if open threw.
            ResourceUtil.closeConnection(connection);
        }
    }

    public static void staticClinitSuperClone(){ MultiME.classLoaded("d");}
    public static void staticSuperCleaningRoutine(){ }

}
