/*
 * Shows two lists, cached videos and favourites, and two buttons that switch which list is
 * visible. Each adapter holds the same ArrayList object as the matching activity field, so a
 * deletion from the field list followed by a handler message (0 for cache, 1 for favourites)
 * redraws the visible rows on the UI thread. A MergeThread runs from onResume to onPause and sends
 * message 0 once a second, so download progress keeps redrawing. Taps on cache rows play a
 * finished video or start or pause its download. Taps on favourites play online. startPlayer packs
 * either kind into a bundle for SysPlayerActivity.
 */
package com.telmeza.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telmeza.kudou.R;

import java.util.ArrayList;

public class CacheActivity extends Activity {
	private ListView listCache;
	private CacheListAdapter cacheAdapter;	
	private ListView listFav;
	private FavListAdapter favAdapter;
	private Button cacheBtn;
	private Button FavBtn;
	/**
	 * Same list object the cache adapter holds. It is replaced together with cacheAdapter when the
	 * cache button is pressed, and handed to Globals.cacheListDataContain before a cached video is
	 * played.
	 */
	private ArrayList<Video> listCacheData;
	private ArrayList<VideoFav> listFavData;
	private Handler handler;
	/**
	 * Assigned by CacheListAdapter's constructor, which writes this outer field;
	 * CacheListAdapter.getView reads it to inflate rows.
	 */
	private Context mContext;
	/**
	 * Holds the single running refresher. onResume sets it only when it is null, and onPause
	 * clears it after join.
	 */
	private MergeThread mt = null;

	/**
	 * Reloads the cache list from Utils on every press, so changes made elsewhere appear. The new
	 * list and adapter replace the fields, so later handler refreshes target the data now shown.
	 */
	private View.OnClickListener cacheBtnListener = new View.OnClickListener(){
	    public void onClick(View v) {
			cacheBtn.setBackgroundResource(R.drawable.btn_pressed);
			FavBtn.setBackgroundResource(R.drawable.btn_normal);
			listCache.setVisibility(View.VISIBLE);
			listFav.setVisibility(View.GONE);
			listCacheData = Utils.getCacheVideodList(CacheActivity.this);
			cacheAdapter = new CacheListAdapter(CacheActivity.this, listCacheData);
			listCache.setAdapter(cacheAdapter);
	    }
	};
    
	/**
	 * Only swaps visibility and button backgrounds; the favourites data stays as loaded in
	 * onCreate.
	 */
	private View.OnClickListener favBtnListener = new View.OnClickListener(){
	    public void onClick(View v) {
			FavBtn.setBackgroundResource(R.drawable.btn_pressed);
			cacheBtn.setBackgroundResource(R.drawable.btn_normal);
			listFav.setVisibility(View.VISIBLE);
			listCache.setVisibility(View.GONE);
	    }
	};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cache_list);
        
    	// Both lists get their data and listeners once here; the buttons afterwards only switch
    	// which one is visible.
    	listCache = (ListView) this.findViewById(R.id.listCache);
    	listCache.setOnItemLongClickListener(cacheItemOnLongClickListener);
    	listCache.setOnItemClickListener(cacheItemOnClickListener);
		listCacheData = Utils.getCacheVideodList(this);
		cacheAdapter = new CacheListAdapter(this, listCacheData);
		listCache.setAdapter(cacheAdapter);	
		
    	listFav = (ListView) this.findViewById(R.id.listFav);
    	listFav.setOnItemLongClickListener(favItemOnLongClickListener);
    	listFav.setOnItemClickListener(favItemOnClickListener);
		listFavData = Utils.getFavVideodList(this);
		favAdapter = new FavListAdapter(this, listFavData);
		listFav.setAdapter(favAdapter);		
		
		cacheBtn = (Button) this.findViewById(R.id.list_button_cache);
		FavBtn = (Button) this.findViewById(R.id.list_button_fav);
		cacheBtn.setOnClickListener(cacheBtnListener);
		FavBtn.setOnClickListener(favBtnListener);
		// Created on the UI thread, so notifyDataSetChanged runs there even when MergeThread sends
		// the message. A what of 0 redraws the cache list, 1 the favourites list, and other codes
		// are ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(!Thread.currentThread().isInterrupted()){
					switch (msg.what) {
					case 0:
						cacheAdapter.notifyDataSetChanged();
						Utils.ShowLog("handle data change!");
					    break; 
					case 1:
						favAdapter.notifyDataSetChanged();
						Utils.ShowLog("handle data change!");					
					    break; 
					}
				}
				super.handleMessage(msg);
			}
		};
		Utils.ShowLog("start cache activity");
    }
    // 重载另外几个方法,保证在整个声明周期内,只有一个线程在运行。
   
   public void onResume(){
    	super.onResume();
    	// The null check keeps a resume that had no matching pause from starting a second thread.
    	if (mt == null){
    		mt = new MergeThread();
    	    mt.start();
        }
    }
    public void onPause(){
    	super.onPause();
    	// stopIt only clears the loop flag, so join can wait out the current one-second sleep
    	// before the thread ends. Nulling mt lets the next onResume start a fresh thread.
    	try {
    		if(mt != null){
    			mt.stopIt();
    		}
			mt.join();
			mt = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }	
    /**
     * Renders Video rows from a list shared with listCacheData. The view fields are reassigned for
     * every row and only hold the row built last.
     */
    private class CacheListAdapter extends BaseAdapter{
    	
		private ArrayList<Video> mList;
		private ImageView mImage;
		private TextView mTitle;
		private TextView mDownInfo;
		private TextView mStatus;
		private ProgressBar mProcess;

		public CacheListAdapter(Context context, ArrayList<Video> list) {
			mContext = context;
			mList = list;
		}
		
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

        /**
         * If the file cannot be opened or decoded, decodeFile returns null, so the row shows no
         * image.
         */
        public Bitmap getLocalBitmap(String url) {
            return BitmapFactory.decodeFile(url);
        }
		
		/**
		 * Each call inflates a new cache_item row and fills it from the Video's info.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = LayoutInflater.from(mContext).inflate(R.layout.cache_item, null);
			
			mImage = (ImageView) view.findViewById(R.id.video_image);
			mTitle = (TextView) view.findViewById(R.id.video_title);
			mDownInfo = (TextView) view.findViewById(R.id.video_downinfo);
			mStatus = (TextView) view.findViewById(R.id.video_status);
			mProcess = (ProgressBar) view.findViewById(R.id.video_progress);
			
			Video vVideo = mList.get(position);
			VideoInfo v = vVideo.info;
			// The picture is decoded only when a path is set and getHasDraw is false; otherwise
			// the image view keeps its layout default.
			if(!v.getPic().equals("") && !v.getHasDraw()){
				mImage.setImageBitmap(this.getLocalBitmap(v.getPic()));
			}
			mTitle.setText(v.getTitle());
	        
			// Sizes are treated as bytes: 5242880 downloaded of 20971520 total shows as
			// 5.0MB/20.0MB.
			float downMb = v.getDownloadSize()/1024f/1024f;
			float totalMb = v.getTotalSize()/1024f/1024f;
			mDownInfo.setText(String.format("%.1fMB/%.1fMB", downMb, totalMb));
			// The cast drops the fraction, so a progress of 42.9 draws as 42.
			mProcess.setProgress((int)v.getProccess());	
			mStatus.setText(v.getStatusMsg());
            return view;
		}
		
    }
    /**
     * Renders VideoFav rows from the list shared with listFavData. Each row has a cache icon that
     * marks its item for caching.
     */
    private class FavListAdapter extends BaseAdapter{
    	
		private ArrayList<VideoFav> mList;
		private Context mContext;
		private ImageView mImage;
		private TextView mTitle;
		private ImageView mCache;
		private VideoFav vFav;

		public FavListAdapter(Context context, ArrayList<VideoFav> list) {
			mContext = context;
			mList = list;
		}
		
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

        public Bitmap getLocalBitmap(String url) {
            return BitmapFactory.decodeFile(url);
        }

		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.fav_item, null);
			
			mImage = (ImageView) view.findViewById(R.id.video_image);
			mTitle = (TextView) view.findViewById(R.id.video_title);
			mCache = (ImageView) view.findViewById(R.id.video_cache);
			
			vFav = mList.get(position);
			// Each row gets a listener bound to its own position, so a click on the icon acts on
			// that row's item even though vFav is overwritten on every getView.
			mCache.setOnClickListener(new MyButtonListener(position));	
			
			if(!vFav.getPic().equals("")){
				mImage.setImageBitmap(this.getLocalBitmap(vFav.getPic()));
			}
			mTitle.setText(vFav.getTitle());
			
			// A cache value of 1 shows the done icon; any other value shows the plain icon.
			if(vFav.getCache()==1){
				mCache.setImageResource(R.drawable.cache_icon_done);
			}else{
				mCache.setImageResource(R.drawable.cache_icon);
			}
            return view;
		}
		class MyButtonListener implements View.OnClickListener{
			private int position;
			MyButtonListener(int pos){
				position = pos;
			}
			/**
			 * Calls addCache on the item and swaps the clicked icon at once, without waiting for a
			 * list refresh.
			 */
			public void onClick(View v){
				VideoFav video = mList.get(position);
				Utils.ShowLog("yyyy: onItemClick");
				video.addCache();
				((ImageView) v).setImageResource(R.drawable.cache_icon_done);
			}
		}
    }
    
	/**
	 * A long press on a favourite opens a dialog where choice 0 deletes the item and choice 1
	 * plays it.
	 */
	private AdapterView.OnItemLongClickListener favItemOnLongClickListener = new AdapterView.OnItemLongClickListener(){
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, 
		long id){
	    	// The final copy lets the dialog callback, which runs later, read the index that was
	    	// pressed.
	    	final int curIndex = index;
			VideoFav fav = listFavData.get(curIndex);
			new AlertDialog.Builder(CacheActivity.this).setTitle("视频操作")
			.setItems(new String[]{"删除", "播放"},
			new DialogInterface.OnClickListener(){   
				public void onClick(DialogInterface dialog, int which)
		{
			VideoFav v = listFavData.get(curIndex);
			switch (which) {
			// clear is called on the item before it leaves the list. Message 1 then redraws the
			// favourites adapter, which holds this same list.
			case 0:
				  v.clear();
				  listFavData.remove(curIndex);
				  handler.sendEmptyMessage(1);
				  break;
			case 1:
				startPlayer(v, false);
				break;
			default:
				break;
			}
System.out.println("item click, id"+which);
		}
			}).show();
			return true;
	    }
   };
   
	/**
	 * A plain tap always plays the favourite online, through startPlayer with f_cache false.
	 */
	private AdapterView.OnItemClickListener favItemOnClickListener = new AdapterView.OnItemClickListener(){
	    public void onItemClick(AdapterView<?> parent, View view, int position, 
		long id){
		VideoFav video = listFavData.get(position);
		startPlayer(video, false);
	    }
   };	    
    AdapterView.OnItemClickListener cacheItemOnClickListener = new AdapterView.OnItemClickListener(){
	    public void onItemClick(AdapterView<?> parent, View view, int position, 
		long id){
			// The row status picks the action.
			Video video = listCacheData.get(position);
			// ST_FINISH is the only state that plays. ST_DOWNING pauses the download, and any other
			// status starts it.
			if( video.getStatus() == VideoInfo.ST_FINISH){
				startPlayer(video, true);
			}else if( video.getStatus() == VideoInfo.ST_DOWNING){	
				Toast.makeText(CacheActivity.this, "暂停视频下载！", Toast.LENGTH_SHORT).show();				
				video.stopDownLoadVideo();
			}else {
				Toast.makeText(CacheActivity.this, "启动视频下载！", Toast.LENGTH_SHORT).show();				
				video.startDownLoadVideo();
			}
	    }};
					    
   /**
    * The dialog offers delete (0) and play (1). Play is allowed only when the status is ST_FINISH.
    */
   AdapterView.OnItemLongClickListener cacheItemOnLongClickListener = new AdapterView.OnItemLongClickListener(){
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, 
		long id){
System.out.println("long click: id"+index);
	    	final int curIndex = index;
			new AlertDialog.Builder(CacheActivity.this).setTitle("缓存操作")
			.setItems(new String[]{"删除", "播放"},
			new DialogInterface.OnClickListener(){   
				public void onClick(DialogInterface dialog, int which)
		{
			// The item is fetched when the choice is made, using the index captured at the long
			// press.
			Video v = listCacheData.get(curIndex);
			switch (which) {
			case 0:
				  v.clear();
				  // Deleting also drops the entry from Globals.cacheVideo, keyed by the id as a
				  // string. Message 0 then redraws the list.
				  listCacheData.remove(curIndex);
				  Globals.cacheVideo.remove(String.valueOf(v.getId()));
				  handler.sendEmptyMessage(0);
				  break;
			case 1:
				  if( v.getStatus() == VideoInfo.ST_FINISH){
					startPlayer(v, true);

				 }else{
					 Toast.makeText(CacheActivity.this, "视频还没下载完成！", Toast.LENGTH_SHORT).show();
				 }
				break;
			default:
				break;
			}
System.out.println("item click, id"+which);
		}
			}).show();
			return true;
	    }
  };
  /**
   * Sends message 0 once a second until stopIt clears run, keeping download progress rows current.
   * The flag is checked only between sleeps.
   */
  class MergeThread extends Thread {
		private boolean run = true;
		public void stopIt(){
			this.run = false;
		}
		public void run(){
			while (run){		
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
  
  /**
   * obj must be a Video when f_cache is true and a VideoFav otherwise, or the cast throws
   * ClassCastException. Cached playback passes the local file path as URL with QUDAO 3. Favourites
   * pass an empty URL plus VID, SITE, TYPE and FORMAT, with QUDAO 4.
   */
  private void startPlayer(Object obj, boolean f_cache){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if(f_cache){
			Video video = (Video)obj;
			bundle.putBoolean("CACHE", true);
			bundle.putString("TITLE",video.info.getTitle());
			bundle.putString("URL",video.info.getVideoPath()); //视频文件
			bundle.putString("ID",""+video.info.getId());
			bundle.putString("QUDAO","3");

			// Hands the whole cache list to Globals before SysPlayerActivity starts.
			Globals.cacheListDataContain = listCacheData;
			intent.putExtras(bundle);
		}else{
			VideoFav video = (VideoFav)obj;
			bundle.putBoolean("CACHE", false);
			bundle.putString("ID",""+video.getId());
			bundle.putString("VID",""+video.getVid());
			bundle.putString("SITE",video.getSite());
			bundle.putString("TITLE",video.getTitle());
			bundle.putString("URL","");
			bundle.putString("TYPE",""+video.getCid());
			bundle.putString("TEXT","");
			bundle.putString("FORMAT",""+video.getIsmp4());
			bundle.putString("QUDAO","4");
			intent.putExtras(bundle);
		}
		intent.setClass(CacheActivity.this, SysPlayerActivity.class);
		this.startActivity(intent);
    }
  @Override
  protected void onDestroy() {
      super.onDestroy();
  }
}
