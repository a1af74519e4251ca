package com.telmeza.player;

class DownTask extends Thread {
	private Video video;

	DownTask(Video v) {
		video = v;
	}

	/**
	 * Any exception from downLoadVideo ends the thread and marks the video ST_DOWN_ERROR.
	 */
	public void run() {
		try {
			video.downLoadVideo();
		} catch (Exception e) {
			e.printStackTrace();
			video.info.setStatus(VideoInfo.ST_DOWN_ERROR);
		}
	}
}
