/*
 * Shows a title and message through a MessageView and passes the user's answer to the current
 * screen's handler, calling onChoice and then proceed. dispose releases the strings, the canvas
 * and the view.
 */
package unnamed;

public final class MessageBox implements ChoiceListener {

	private String title;
	private String message;
	private MessageView view;
	private GameCanvas canvas;

	public MessageBox(GameCanvas canvas, String title, String message) {
		view = null;
		this.title = title;
		this.message = message;
		this.canvas = canvas;
	}

	public final void show() {
		view = new MessageView(title, message, this);
		view.show();
	}

	public final void dispose() {
		title = null;
		message = null;
		canvas = null;
		if (view != null) {
			view.dispose();
			view = null;
		}
		System.gc();
	}

	public final void applyChoice(boolean accepted) {
		canvas.getScreen().getHandler().onChoice(accepted);
		canvas.getScreen().getHandler().proceed();
	}

	public final void onData(byte data[]) {
	}
}
