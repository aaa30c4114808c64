// Stand-in for the phone platform SDK's yes/no message window (the SDK does not exist here): shows the
// title and message as an lcdui screen with an accept and a cancel command and reports the choice to
// its ChoiceListener.
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class MessageView implements CommandListener {

	static final Command ACCEPT = new Command("OK", Command.OK, 1);
	static final Command CANCEL = new Command("Cancel", Command.CANCEL, 1);

	private Form form;
	private ChoiceListener listener;
	private Displayable previous;

	public MessageView(String title, String message, ChoiceListener listener) {
		this.listener = listener;
		form = new Form(title);
		form.append(message);
		form.addCommand(ACCEPT);
		form.addCommand(CANCEL);
		form.setCommandListener(this);
	}

	public void show() {
		Display display = display();
		if (display != null) {
			previous = display.getCurrent();
			display.setCurrent(form);
		}
	}

	public void dispose() {
		Display display = display();
		if (display != null && previous != null && display.getCurrent() == form)
			display.setCurrent(previous);
		form = null;
		listener = null;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (listener != null)
			listener.applyChoice(command == ACCEPT);
	}

	private static Display display() {
		return com.fenroto.client.GameMidlet.instance == null ? null
				: Display.getDisplay(com.fenroto.client.GameMidlet.instance);
	}
}
