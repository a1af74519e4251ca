/*
 * Fills a ListView with ten fixed sample rows through a SimpleAdapter, and logs when the itemCheck
 * checkbox changes state. onCreate looks up the views first, then attaches the listener, then
 * fills the list.
 */
package com.telmeza.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.telmeza.kudou.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelCache extends Activity{
	private ListView channelList;
	private CheckBox ch;
	
	public View.OnClickListener channelCacheLsn = new View.OnClickListener() {
	    public void onClick(View v) {
	    	
	    }
    };
		
	public CompoundButton.OnCheckedChangeListener itemCheckListener = new CompoundButton.OnCheckedChangeListener() {
		public void onClick(View v) {
			Utils.ShowLog("点击第x个项目");
	    }
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
	    	Utils.ShowLog("点击第x个项目 change");
		}
    };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_cache);
		// findViews must run first, because setListen dereferences ch, which stays null until
		// then.
		this.findViews(); 
		this.setListen();

		this.initData();
	}
	public void initData() {
        // 生成动态数组，加入数据
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        // Builds rows with itemId "0" to "9" and itemTitle "Name0" to "Name9". The two arrays
        // passed to SimpleAdapter map these keys, in order, onto the itemId and itemTitle text
        // views.
        for(int i=0;i<10;i++)
        {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("itemId", i+"");
                map.put("itemTitle", "Name"+i);
                listItem.add(map);
        }
        // 生成适配器的Item和动态数组对应的元素
        SimpleAdapter  listItemAdapter = new SimpleAdapter(this,listItem,// 数据源 
            R.layout.channel_item,//ListItem的XML实现
            //动态数组与ListItem对应的子项
            new String[] {"itemId", "itemTitle"},  
            //ListItem的XML文件里面的两个TextView ID
            new int[] {R.id.itemId,R.id.itemTitle}
        );
        //添加并且显示
        channelList.setAdapter(listItemAdapter);
	}

	public void findViews() {
		channelList = (ListView) findViewById(R.id.channelList);	
		// Looked up in the activity layout rather than in a list row, so this is a single view,
		// not one per row.
		ch = (CheckBox) findViewById(R.id.itemCheck);
	}
	
	public void setListen() {
		ch.setOnCheckedChangeListener(itemCheckListener);
	}
	
}
