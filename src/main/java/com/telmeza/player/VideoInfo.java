/*
 * Holds one video's download state in memory: status code, bytes downloaded, total size and
 * picture path, which Video writes to the database and reads for control flow.
 */
package com.telmeza.player;

class VideoInfo 
{
	/**
	 * These codes are saved to the database.
	 */
	public static final int ST_FILE_ERROR=-1;
	public static final int ST_UNINIT=0;
	public static final int ST_DOWN_ERROR=2;
	public static final int ST_DOWNING=1;
	public static final int ST_FINISH=3;
	/**
	 * Set only while a stop waits for the download thread; Video resets it to ST_UNINIT once the
	 * thread ends.
	 */
	public static final int ST_PAUSEING=4;
	
	private int status;
	private int id;
	private String title;
	private String pic;
	private int downloadSize;
	private int totalSize;
	private boolean hasDraw=false;
	private String filePath;
	
	
	public VideoInfo(int id, String title, String pic, int downloadSize, int totalSize, int status){
		this.id = id;
		this.title = title;
		this.pic = pic;
		this.downloadSize = downloadSize;
		this.totalSize = totalSize;
		this.status = status;
		this.hasDraw=false;
		// Same .mp4 path that Video builds from the id; getVideoPath exposes it only after
		// ST_FINISH.
		this.filePath = Globals.videoDir + id+".mp4";
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setHasDraw(boolean hasDraw)
	{
		this.hasDraw=hasDraw;
	}
	
	public Boolean getHasDraw()
	{
		return this.hasDraw;
	}
	
	public String getVideoPath() {
		if ( status == VideoInfo.ST_FINISH )
			return this.filePath;
		else
			return "";
	}

	public void setStatus(int status) {
		Utils.ShowLog("video info set status="+status);
		this.status = status;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}
	
	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public void addDownloadSize(int size)
	{
		this.downloadSize += size;
	}
	
	public void setPic(String path)
	{
		// A null path keeps the current picture, so callers can pass an unset value without
		// clearing it.
		if ( path != null)
			this.pic = path;
	}

	public int getTotalSize()
	{
		return this.totalSize;
	}
	
	public int getDownloadSize()
	{
		return this.downloadSize;
	}
	
	public String getPic()
	{
		return this.pic;
	}
	
	public float getProccess()
	{
		// Percent of bytes done: for example, 512 of 2048 gives 25.0, and the double arithmetic
		// keeps the fraction.
		return (float) (100.0*this.downloadSize/this.totalSize);
	}
	
	public String getStatusMsg(){
		// Any status without a case, such as a code outside these six, keeps this default text.
		String ret = "未知原因";
		switch (status)
		{
			case VideoInfo.ST_PAUSEING:
				ret = "尝试暂停...";
			break;
			case VideoInfo.ST_FILE_ERROR:
				ret = "文件不存在";
			break;
			case VideoInfo.ST_UNINIT:
				ret = "下载未启动";
			break;
			case VideoInfo.ST_DOWNING:
				ret = "下载中...";
				break;
			case VideoInfo.ST_FINISH:
				ret = "下载完成";
				break;
			case VideoInfo.ST_DOWN_ERROR:
				ret = "下载出错";
				break;
		}
		
		return ret;
	}
}
