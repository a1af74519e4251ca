/*
 * Checks that ChannelCache shows ten rows, and that the last row, at index 9, shows id "9" and
 * title "Name9".
 */
package com.telmeza.player;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmeza.AppTestCase;
import com.telmeza.kudou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChannelCacheTest extends AppTestCase {

	@Test
	public void showsTenNamedRows() {
		ChannelCache a = Robolectric.buildActivity(ChannelCache.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.channelList);

		assertEquals(10, list.getAdapter().getCount());
		// Index 9 is the last of the ten rows.
		View row = list.getAdapter().getView(9, null, list);
		assertEquals("9", ((TextView) row.findViewById(R.id.itemId)).getText().toString());
		assertEquals("Name9", ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());
	}
}
