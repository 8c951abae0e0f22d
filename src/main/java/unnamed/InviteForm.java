/*
 * A form for sending an invitation text message, with a phone number field and a message field of
 * up to 70 characters prefilled with a recommendation. OK sends the message as an SMS to the
 * number. HELP asks the platform to dial the number through a tel: URI. Every command, including
 * Cancel, returns to the main display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;
import multime.io.FakeConnector;

public final class InviteForm extends Form implements CommandListener {
	private TextField phoneField = null;
	private TextField messageField = null;

	static {
		MultiME.classLoaded("bu");
	}
	
	public InviteForm() {
		super(Strings.values[50]);
		phoneField = new TextField(Strings.values[212], null, 64, TextField.PHONENUMBER);
		messageField = new TextField(Strings.values[213],
				"嗨，我在玩一款超炫的免费手机播放器，推荐你也用一下www.musicplayer.example",
				70, TextField.ANY);
		append(phoneField);
		append(messageField);
		addCommand(new Command(Strings.values[214], Command.OK, 0));
		addCommand(new Command(Strings.values[215], Command.HELP, 0));
		addCommand(new Command(Strings.values[3], Command.CANCEL, 1));
		setCommandListener(this);
	}
	
	public final void commandAction(final Command c, final Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) return;
		if (c.getCommandType() == Command.OK) {
			sendSms(phoneField.getString(), messageField.getString());
		} else if (c.getCommandType() == Command.HELP){
			try {
				TTPod.getInstance().platformRequest("tel:" + phoneField.getString());
			} catch (Exception e) {			}
		}
		Display.getInstance().makeCurrent();
	}
	
	public static void sendSms(String addr, final String text) {
		MessageConnection connection = null;
		TextMessage message = null;
		addr = "sms://" + addr;
		try {
			connection = (MessageConnection) FakeConnector.open(addr);
			message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
		} catch (final Exception e) {
			
		} finally {
			try{
			connection.close();
			}catch (Exception e){}
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bu");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
