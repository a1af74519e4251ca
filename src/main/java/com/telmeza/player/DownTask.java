package com.telmeza.player;

class DownTask extends Thread {
	private Video video;

	DownTask(Video v) {
		video = v;
	}

	/**
	 * Any exception from downLoadVideo ends the thread silently.
	 */
	public void run() {
		try {
			video.downLoadVideo();
		} catch (Exception e) {
		}
		;
	}
}
