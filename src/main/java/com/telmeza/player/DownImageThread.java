/*
 * Downloads one channel image over HTTP on its own thread, saves it under Globals.imageDir named
 * by channel id, then points that channel's pic column at the local file. The body streams into a
 * ".wei" file, which is renamed to the ".png" path only after the stream ends. The database is
 * updated only after a 200 or 206 reply with no exception.
 */
package com.telmeza.player;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownImageThread extends Thread {
	String pic;
	Context context;
	int id;
	String imagePath;
	long downloadSize;

	DownImageThread(int id, String pic, Context context) {
		this.id = id;
		this.pic = pic;
		// Fixed at construction, e.g. id 7 gives imageDir + "7.png".
		this.imagePath = Globals.imageDir + id + ".png";
		this.context = context;
	}

	public void run() {

		HttpClient hClient = new DefaultHttpClient();
		boolean havesd = false;
		Utils.ShowLog("download image：" + pic);
		String sql = "";
		try {
			HttpGet hhget = new HttpGet(pic);
			HttpResponse hResponse = hClient.execute(hhget);
			int statusCode = hResponse.getStatusLine().getStatusCode();
			// Any other status returns before a file is created or the database is touched.
			if (statusCode == 206 || statusCode == 200) {
				Utils.ShowLog("download statusCode:" + statusCode);
				havesd = true;
			} else {
				Utils.ShowLog("download error, statusCode:" + statusCode);
				return;
			}

			if (havesd) {
				InputStream stream = hResponse.getEntity().getContent();
				// write to a temporary ".wei" file, then rename once complete
				File imageFile = new File(imagePath + ".wei");
				RandomAccessFile fp = new RandomAccessFile(imageFile, "rw");
				try {
					fp.seek(0);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = stream.read(buffer, 0, buffer.length)) > 0) {
						downloadSize += len;
						fp.write(buffer, 0, len);
					}
				} finally {
					fp.close();
					stream.close();
				}
				imageFile.renameTo(new File(imagePath));
				hhget.abort();
			}

		} catch (Exception ep) {
			ep.printStackTrace();
			return;
		} finally {
			// Runs on every exit, including the early returns.
			hClient.getConnectionManager().shutdown();
		}

		

		Utils.ShowLog("download channel image, id:"+id);
		sql = "update channel set pic = 'file://" + imagePath + "' where id="
				+ id;
		Utils.execSql(sql, context);
	}
}
