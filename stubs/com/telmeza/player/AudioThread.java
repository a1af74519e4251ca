/*
 * Stand-in for the Java half of the native SDL player's audio output. The native libraries are
 * not shipped, so there is no audio to drive: it only takes the activity, as SoftPlayer calls it.
 */
package com.telmeza.player;

import android.app.Activity;

class AudioThread {
	AudioThread(Activity parent) {
	}
}
