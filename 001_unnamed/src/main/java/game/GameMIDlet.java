package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the suite (MIDlet-1: ..., game.GameMIDlet). The canvas builds the engine and
 * starts its own loop thread in its constructor, so it is made once and only shown again when the
 * application resumes.
 */
public final class GameMIDlet extends MIDlet {
	private static GameMIDlet instance;
	private GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	/**
	 * Nothing to do: the canvas parks the game itself when it is hidden.
	 */
	protected void pauseApp() {
	}

	/**
	 * Stops the loop, which then saves the game. It may be called again after quitApp, and then
	 * changes nothing.
	 */
	protected void destroyApp(boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stopped = true;
		}
		instance = null;
	}

	/**
	 * Called by the loop thread once it has stopped and saved. Only the first call ends the
	 * application.
	 */
	public static void quitApp() {
		GameMIDlet midlet = instance;
		if (midlet == null) {
			return;
		}
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
