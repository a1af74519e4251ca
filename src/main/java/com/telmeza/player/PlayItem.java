/*
 * Holds one playlist entry: the constructor sets every field once, and the getters only read them
 * back. getPic is the one getter that computes its result. It builds the picture address under
 * Globals.IMGURL from niceId.
 */
package com.telmeza.player;

/**
 * One entry of the player's playlist, as getplaylist.php lists it.
 */
public class PlayItem {
	private int id;
	private int cid;
	private String vid;
	private String site;
	private String title;
	private int ismp4;
	private String niceId;
	private String time;
	private String detail;

	public PlayItem(int id, int cid, String vid, String site, String title, int ismp4,
			String niceId, String time, String detail) {
		this.id = id;
		this.cid = cid;
		this.vid = vid;
		this.site = site;
		this.title = title;
		this.ismp4 = ismp4;
		this.niceId = niceId;
		this.time = time;
		this.detail = detail;
	}

	public int getId() {
		return id;
	}

	public int getCid() {
		return cid;
	}

	public String getVid() {
		return vid;
	}

	public String getSite() {
		return site;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the detail field, not the title.
	 */
	public String getText() {
		return detail;
	}

	public int getIsmp4() {
		return ismp4;
	}

	/**
	 * Returns the time field.
	 */
	public String getUptime() {
		return time;
	}

	/**
	 * Pictures are grouped by niceId % 1000, as Video.downLoadPic fetches them.
	 */
	public String getPic() {
		// Throws NumberFormatException when niceId is not a decimal integer, null included.
		int nice_id = Integer.parseInt(niceId);
		// For niceId "123456" this gives IMGURL + "456/123456/440x0.jpg". A negative id gives a
		// negative remainder folder.
		return Globals.IMGURL + (nice_id % 1000) + "/" + nice_id + "/440x0.jpg";
	}
}
