package app.engine;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class SoundEngine {
	public static final int TYPE_NONE = 0;

	public static final int TYPE_TONE = 1;

	public static final int TYPE_MIDI = 2;

	public static final int TYPE_SAMPLE = 3;
	
	public static final int TYPE_CLIP = 4;
	
	public static final int TYPE_STREAM = 5;
	
	public static final int TYPE_LOOP = 6;

	/**
	 * When this is false, playback methods return at once and leave player state untouched.
	 */
	protected boolean enabled = true;
	
	private static SoundEngine instance = null;
	
	protected SoundEngine() {
	}

	/**
	 * Instantiates a <code>SoundEngine</code> instance of the specified type.
	 * 
	 * @param type
	 *            engine type (0 - no sound, 2 - MIDI)
	 * @exception java.lang.Exception
	 *                if the specified type is not supported
	 */
	public static SoundEngine create(int type) throws Exception {
		// Only the first call chooses the engine; later calls return it whatever type they pass.
		if (instance == null) {
			if (type == TYPE_NONE) {
				instance = new NullSoundEngine();
			} else if (type == TYPE_MIDI) {
				instance = new MidiSoundEngine();
			} else {
				throw new Exception("type " + type + " not supported");
			}
		}
		return instance;
	}

	/**
	 * @return <code>true</code> if the engine is currently active
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Stops playing the currently playing track.
	 */
	public abstract void stop();

	/**
	 * Plays an alert (one of the predefined sound events).
	 * 
	 * @param midlet
	 *            application's MIDlet suite
	 * @param alertType
	 *            alert type
	 */
	public void playAlert(MIDlet midlet, AlertType alertType) {
		// Alerts skip the track engine and play through the MIDlet's display.
		if (!enabled) return;
		alertType.playSound(Display.getDisplay(midlet));
	}

	/**
	 * Plays a track the specified number of times.
	 * 
	 * @param trackId
	 *            track ID
	 * @param loops
	 *            number of times the track should be played
	 * @see #setTrackIds
	 */
	public abstract void play(final int trackId, int loops);

	/**
	 * Resumes playing a track.
	 */
	public abstract void resume();

	/**
	 * Disables the engine if active and enables it otherwise.
	 */
	public void toggle() {
		// Only gates later calls; a track already playing keeps playing.
		enabled = !enabled;
	}

	/**
	 * Activates/deactivates the engine.
	 * 
	 * @param enabled
	 *            specify <code>true</code> to enable the engine
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Releases any audio resources allocated by this engine.
	 */
	public abstract void releaseAll();

	/**
	 * Defines the engine's track IDs. A negative ID disables the track at
	 * that index.
	 * 
	 * @param ids
	 *            array of IDs
	 * @param count
	 *            number of IDs to use from the array
	 */
	public abstract void setTrackIds(int[] ids, int count);

	/**
	 * Adjust sound volume.
	 * @param volume new volume
	 */
	public abstract void setVolume(int volume);

	/**
	 * Stops playing current track.
	 */
	public abstract void stopCurrent();
}
