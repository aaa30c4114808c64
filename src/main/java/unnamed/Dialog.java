/*
 * Wraps a single MIDI Player. The constructor realizes and prefetches it so that play can start at
 * once. Any failure is only printed. When the player could not be created it stays null, and play
 * and close then do nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music player (the name is the one the canvas uses for it): plays one MIDI resource,
 * e.g. new Dialog("/music/sd.mid", -1).play(). Errors of the media layer (missing file, no MIDI
 * support) are printed and otherwise ignored, so the game runs on without music.
 */
public final class Dialog {
	Player player;

	/**
	 * Creates the player for the resource at {@code path}, to be played {@code loopCount} times
	 * (-1 = for ever).
	 */
	public Dialog(String path, int loopCount) {
		try {
			InputStream in = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loopCount);
		} catch (Exception e) {
			System.out.println("music " + path + ": " + e);
		}
	}

	/** Starts (or resumes) playback. */
	public void play() {
		try {
			if (player != null)
				player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops playback and releases the player (as close()): the canvas drops a stopped Dialog. */
	public void stop() {
		close();
	}

	/** Stops and releases the player. */
	public void close() {
		try {
			if (player != null) {
				player.close();
				// Clearing the field makes any later play or close do nothing, so a stopped object
				// is not reused.
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
