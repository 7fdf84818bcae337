// Stand-in for the phone's own Nokia UI API, which no registry serves: it makes no sound, but
// keeps the state that play and stop leave, 0 while playing.
package com.nokia.mid.sound;

public class Sound {
	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
