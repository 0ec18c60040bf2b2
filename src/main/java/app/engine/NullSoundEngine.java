/*
 * A SoundEngine whose operations all do nothing; SoundEngine.create returns it for TYPE_NONE.
 */
package app.engine;

class NullSoundEngine extends SoundEngine {

	protected NullSoundEngine() {
	}

	public void setTrackIds(int[] ids, int count) {
	}

	public void releaseAll() {
	}

	public void stop() {
	}

	public void play(int trackId, int loops) {
	}
	
	public void resume() {
	}

	public void setVolume(int volume) {
	}

	public void stopCurrent() {
	}

}
