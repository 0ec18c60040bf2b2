/*
 * Paces updates from the system clock and runs one countdown. tick reads the clock and sets
 * tickPending when more than intervalMs has passed since it was last set; consumeTick returns the
 * flag and clears it. start arms the countdown from nowMs, and isActive reports whether it is
 * still running.
 */
package app.engine;

public class TickTimer {
	public boolean tickPending;
	
	public long nowMs;

	public long lastTickMs;

	long intervalMs;
	
	long timeoutMs;
	
	long startMs;
	
	long lastMs;
	
	boolean running;

	public TickTimer() {
		tickPending = false;
		running = false;
		nowMs = 0;
		lastTickMs = 0;
		intervalMs = 1;
		timeoutMs = 0;
		startMs = 0;
		lastMs = 0;
	}

	public void reset() {
		tickPending = false;
		running = false;
		nowMs = 0;
		lastTickMs = 0;
		intervalMs = 1;
		timeoutMs = 0;
		startMs = 0;
		lastMs = 0;
	}
	
	public void start(int ms) {
		if(ms == 0) {
			running = false;
			startMs = lastMs = nowMs;
			timeoutMs = ms;
		}
		else {
			running = true;
			startMs = lastMs = nowMs;
			timeoutMs = ms;
		}
	}
	
	public void setIntervalMs(long ms) {
		// Turns a rate into a period: an argument of 29 gives 1000 / 30 = 33.
		intervalMs = 1000 / (ms + 1);
	}

	public void tick() {
		nowMs = System.currentTimeMillis();
		if ((nowMs - lastTickMs) > intervalMs) {
			lastTickMs = nowMs;
			tickPending = true;
		}
	}

	public boolean consumeTick() {
		if (tickPending) {
			tickPending = false;
			return true;
		}
		return false;
	}

	public long getNow() {
		return nowMs;
	}
	
	public boolean isActive() {
		if(timeoutMs == 0) {
			running = false;
			return false;
		}
		else if(!running) {
			timeoutMs = 0;
			return false;
		}
		// Compares the lastMs saved by the previous call, so the first call after the timeout has
		// passed still returns true.
		if(lastMs - startMs < timeoutMs) {
			lastMs = nowMs;
			return true;
		}
		running = false;
		startMs = 0;
		lastMs = 0;
		timeoutMs = 0;
		return false;
	}

	public void pause() {
	}
}
