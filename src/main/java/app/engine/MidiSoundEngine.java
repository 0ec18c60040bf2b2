package app.engine;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Slots run from 0 to 19; the track at index n is loaded from "/mid/n.mid".
 */
class MidiSoundEngine extends SoundEngine {
	private Player players [];
	private int trackIds[];
	private int currentTrack;
	private int currentLoops;

	protected MidiSoundEngine() {
		players = new Player[20];
		trackIds = new int[20];
		currentTrack = -1;
		currentLoops = 1;
		for (int i = 0; i < 20; i++) players[i] = null;
	
	}

	public void setTrackIds(int[] ids, int count) {
		// The current track is stopped first; clearing it means a later resume passes -1, which
		// play rejects.
		stopCurrent();
		currentTrack = -1;
		try {
			for (int i = 0; i < count; i++) {
				trackIds[i] = ids[i];
				if (ids[i] < 0) {
					players[i] = null;
				}
			}
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public void releaseAll() {
		try {
			for (int i = 0; i < 20; i++) {
				if (players[i] != null) {
					players[i].stop();					
					players[i].close();
				}
				players[i] = null;
			}
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public void stop() {
		if (!enabled) return;
		stopCurrent();
	}

	public void play(int trackId, int loops) {
		if (!enabled) return;
		
		try {	
			if (trackId < 0 || trackId >= 20) return;
			// A negative ID set through setTrackIds turns the slot off, so playing it does
			// nothing.
			if (trackIds[trackId] < 0) return;
			if (currentTrack != trackId) {
				stopCurrent();
				}
			
			// A loop count of 0 is mapped to -1, which the media API treats as endless looping.
			if (loops == 0) loops = -1;
			// A new player is built when the track's slot is empty or its player has closed, as it
			// does at the end of its last loop; otherwise the existing player restarts.
			if (players[trackId] == null || players[trackId].getState() == Player.CLOSED) {
				InputStream stream = getClass().getResourceAsStream("/mid/" + trackId + '.'
						+ "mid");
				players[trackId] = Manager.createPlayer(stream,
						"audio/midi");
			}
			players[trackId].setLoopCount(loops);
			players[trackId].prefetch();
			players[trackId].start();
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
		// The track and loops are recorded even after a failed start, so resume retries the same
		// request.
		currentTrack = trackId;
		currentLoops = loops;
	}

	public void resume() {
		if (!enabled) return;
		play(currentTrack, currentLoops);
	}

	public void setVolume(int volume) {
		if (volume < 0) volume = 0;
		if (volume > 100) volume = 100;
		try {
			if (currentTrack >= 0 && currentTrack < 20 && players[currentTrack] != null) {
				((VolumeControl) players[currentTrack].getControl("VolumeControl")).setLevel(volume);
			}
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public void stopCurrent() {
		if (!enabled) return;
		try {
			// The player leaves its slot before it is closed, so replaying the track builds a new
			// player.
			if (currentTrack >= 0 && currentTrack < 20) {
				Player player = players[currentTrack];
				if (player == null) return;
				players[currentTrack] = null;
				player.stop();
				player.close();
			}
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
	}

}
