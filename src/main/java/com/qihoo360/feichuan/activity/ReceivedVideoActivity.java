/*
 * Lists the videos recorded as received, lets the user play one, and in an edit mode lets them
 * pick several and delete them. The rows come from the database records of file type "VIDEO" with
 * direction "recv", and they are held in fileInfos. The adapter, the toolbar handlers and
 * checkSelected all read that one list. Each item's selected flag carries the selection, and
 * editMode decides whether rows show a checkbox or a play button. Deleting a video removes the
 * file from disk, drops its database rows by md5, and refreshes DataCenter's history cache.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceivedVideoActivity extends BaseActivity {
	
	private recv_videoListAdapter adapter;
	private ListView recv_videoListView;
	final Handler handler = new Handler();
	private RelativeLayout backButton = null;
	/**
	 * When true, rows show checkboxes in place of the play button; the clean action sets it, and
	 * cancel and delete clear it.
	 */
	private boolean editMode = false;
	
	private LinearLayout nodata;
	private TextView cancelAction;
	private TextView cleanAction;
	private TextView cleanNumAction;
	private TextView recv_video_selectAction;
	private RelativeLayout recv_video_tool;
	private RelativeLayout recv_video_delete_bar;
	private Button recv_video_deletebutton;
	
	/**
	 * Starts empty so the adapter can count rows before initList swaps in the database result.
	 */
	private List<History_FileInfo> fileInfos = new ArrayList<History_FileInfo>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_received_video);  
		setStatusBarTransparent();
		setDarkStatusIcon(true);
		recv_videoListView = (ListView)findViewById(R.id.recv_video_list);
		adapter = new recv_videoListAdapter(this);
		recv_videoListView.setAdapter(adapter);
		nodata = (LinearLayout) findViewById(R.id.nodata);
		backButton = (RelativeLayout) findViewById(R.id.menu_back);
		TextView menu_title = (TextView) findViewById(R.id.menu_title);
		menu_title.setText(getString(R.string.vedio));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// listFiles returns null when the folder is missing, so the loop is skipped and no scan is
		// requested.
		File[] videoFiles = new File(Environment.getExternalStorageDirectory(), "Feichuan/Video").listFiles();
		if (videoFiles != null) {
			for (File videoFile : videoFiles) {
				scanFile(this, videoFile);
			}
		}
		recv_video_delete_bar = (RelativeLayout) findViewById(R.id.recv_video_delete_bar);
		recv_video_deletebutton = (Button) findViewById(R.id.recv_video_deletebutton);
		recv_video_deletebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The handler refers to cleanAction and recv_video_tool, which are looked up
				// further down; this works because it only runs on a later click.
				List<String> rmFileMd5s = new ArrayList<String>();
				List<History_FileInfo> rmInfos = new ArrayList<History_FileInfo>();
				for (History_FileInfo info : fileInfos)  {
					if (info.selected) {  
						File file = new File(info.savePath);
						if (file.exists()) {
							file.delete();
						}
						// The md5 and the item are collected even if the file was already gone, so
						// stale records are still cleared from the history.
						rmFileMd5s.add(info.md5);
						rmInfos.add(info);
					}
				}
				// The database and the cache are only touched when at least one item was selected.
				if (rmFileMd5s.size() > 0) {
					fileInfos.removeAll(rmInfos);
					DataCenter.getInstance().getDbOperator().deleteFileByMd5s(rmFileMd5s);
					DataCenter.getInstance().refreshAllHistoryItemFromDB();
					if (fileInfos.isEmpty()) {
						nodata.setVisibility(View.VISIBLE);
						cleanAction.setVisibility(View.GONE);
					}
				}
				// Edit mode is left after every press, even one with nothing selected;
				// checkSelected then clears the counter and resets the select-all label.
				editMode = false;
				checkSelected();
				cleanAction.setText(getString(R.string.clean));
				recv_video_delete_bar.setVisibility(View.GONE);
				recv_video_tool.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
		recv_video_tool = (RelativeLayout) findViewById(R.id.recv_video_tool);
		cleanAction = (TextView) findViewById(R.id.recv_video_clean);
		cleanNumAction = (TextView) findViewById(R.id.recv_video_cleannum);
		recv_video_selectAction =  (TextView) findViewById(R.id.recv_video_select);
		recv_video_selectAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView view = (TextView) v;
				// The next action is chosen by the current label, so the label doubles as the
				// select-all state; checkSelected and the setText below keep it in step with the
				// items.
				if (view.getText().equals(getString(R.string.selectedAll))) {
					for (History_FileInfo info : fileInfos) {
						info.selected = true;
					}
					adapter.notifyDataSetChanged();
					checkSelected();
					view.setText(getString(R.string.disSelectedAll));
				} else if (view.getText().equals(getString(R.string.disSelectedAll))) {
					for (History_FileInfo info : fileInfos) {
						info.selected = false;
					}
					adapter.notifyDataSetChanged();
					checkSelected();
					view.setText(getString(R.string.selectedAll));
				}
			}
		});
		cancelAction = (TextView) findViewById(R.id.recv_video_cancel);
		// Cancel clears every item's selection, so entering edit mode again starts with nothing
		// checked.
		cancelAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMode = false;
				recv_video_tool.setVisibility(View.GONE);
				recv_video_delete_bar.setVisibility(View.GONE);
				for (History_FileInfo info : fileInfos) {
					info.selected = false;
				}
				checkSelected();
				adapter.notifyDataSetChanged();
				cleanAction.setText(getString(R.string.clean));
			}
		});
		// Hidden by default; initList shows it again only when there are records, and it must run
		// after this lookup and after nodata is found.
		cleanAction = (TextView) findViewById(R.id.recv_video_clean);
		cleanAction.setVisibility(View.GONE);
		initList();
    }
	
	/**
	 * Sends one media-scanner broadcast per path, so the system media index picks up each file
	 * saved in the video folder.
	 */
	public void scanFile(Context context, File filePath) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(filePath));
		context.sendBroadcast(scanIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
			
	private void initList() {
		fileInfos = DataCenter.getInstance().getDbOperator().getFileInfosByFileType("VIDEO", "recv");
		// An empty result shows the no-data panel; it is never hidden again here.
		if (fileInfos.size() <= 0) {
			nodata.setVisibility(View.VISIBLE);
		}
		
		if (fileInfos != null && fileInfos.size() > 0) {
			cleanAction.setVisibility(View.VISIBLE);
		} else {
			cleanAction.setVisibility(View.GONE);
		}
		// The clean action enters edit mode: it shows the selection toolbar and the delete bar and
		// blanks the counter, then redraws the rows with checkboxes.
		cleanAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView view = (TextView) v;
				recv_video_tool.setVisibility(View.VISIBLE);
				editMode = true;
				adapter.notifyDataSetChanged();
				recv_video_tool.setVisibility(View.VISIBLE);
				recv_video_delete_bar.setVisibility(View.VISIBLE);
				cleanNumAction.setText("");
			}
		});
	}
	
	/**
	 * Counts the selected items, stores the count as the delete button's tag, and shows it in the
	 * counter (blank when zero).
	 */
	private void checkSelected() {
		int delCount = 0;
		for (History_FileInfo fileInfo: fileInfos) {
			if (fileInfo.selected) {
				delCount++;
			}
		}
		if (delCount > 0) {
			recv_video_deletebutton.setTag(delCount);
			cleanNumAction.setText(delCount + "");
		} else {
			recv_video_deletebutton.setTag(0);
			cleanNumAction.setText("");
		}
		
		// The label switches to deselect-all only when every item is selected and there is at
		// least one. For example, 3 of 3 selected shows deselect-all, while an empty list (0 of 0)
		// keeps select-all.
		if (delCount > 0 && delCount == fileInfos.size()) {
			recv_video_selectAction.setText(getString(R.string.disSelectedAll));
		} else recv_video_selectAction.setText(getString(R.string.selectedAll));
	}
	
	/**
	 * Holds one row's views and is stored as the row's tag so that recycled rows skip the
	 * findViewById calls.
	 */
	public static class RecvMusicHolder {
		public ImageView icon;
		public ImageView checkbox;		
		public TextView name;
		public TextView size;
		public TextView delText;
		public Button action;
	}
		
	/**
	 * A non-static inner adapter, so it reads the activity's live fileInfos and editMode on every
	 * call.
	 */
	public class recv_videoListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		public recv_videoListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return fileInfos==null?0:fileInfos.size();
		}

		@Override
		public History_FileInfo getItem(int position) {
			// Out-of-range positions, and a null list, yield null instead of throwing.
			return (fileInfos!=null&&position>=0&&position<fileInfos.size()) ? fileInfos.get(position) : null;
		}   

		@Override
		public long getItemId(int position) {
			return position;
		}        	

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {    		
			RecvMusicHolder holder;
			// Click listeners are attached once per inflated row; they find their item through the
			// view's position tag, not a captured index.
			if (convertView == null) {
				holder = new RecvMusicHolder();
				convertView = mInflater.inflate(R.layout.recv_video_item, null); 
				holder.icon = (ImageView)convertView.findViewById(R.id.recv_video_icon);			
				holder.name = (TextView)convertView.findViewById(R.id.recv_video_name);
				holder.size = (TextView)convertView.findViewById(R.id.recv_video_size);
				holder.action = (Button)convertView.findViewById(R.id.recv_video_action);
				holder.checkbox = (ImageView)convertView.findViewById(R.id.recv_video_check);
				holder.action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The tag is reset to the current position on every bind, so a recycled
						// row plays the item it now shows.
						int pos = (Integer)v.getTag();
						History_FileInfo info = fileInfos.get(pos);
						// Records flagged isDel only show a toast; no player is launched.
						if (info.isDel) {
							Toast.makeText(getApplicationContext(), getString(R.string.open_file_is_del), Toast.LENGTH_SHORT).show();
						} else {
							play(info.savePath);
						}
					}
				});	
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The checkbox's selected state is toggled first and then copied to the
						// item, so the view and the data agree before the recount.
						v.setSelected(!v.isSelected());
						int pos = (Integer)v.getTag();
						History_FileInfo appInfo = fileInfos.get(pos);
						appInfo.selected = v.isSelected();
						checkSelected();
					}
				});
				holder.delText = (TextView)convertView.findViewById(R.id.recv_del);
				convertView.setTag(holder);
			} else {
				holder = (RecvMusicHolder) convertView.getTag();
				// A recycled row may still show the deleted label from its previous item; it is
				// hidden here and shown again below only if needed.
				holder.delText.setVisibility(View.GONE);
			}
			holder.checkbox.setTag(position);
			holder.action.setTag(position);
			
			// A placeholder is set first so a recycled row never flashes the previous thumbnail
			// while ImageLoader loads this one from its local path.
			holder.icon.setImageResource(R.drawable.ic_picture_loading);
			ImageLoader.getInstance().displayImage("file://"+ fileInfos.get(position).fileThumbUrl, holder.icon);  
			
			History_FileInfo fileInfo = fileInfos.get(position);
			// In edit mode the checkbox replaces the play button and mirrors the item's selected
			// flag.
			if (editMode) {
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.checkbox.setSelected(fileInfo.selected);
				holder.action.setVisibility(View.GONE);
			} else {
				holder.checkbox.setVisibility(View.GONE);
				holder.action.setVisibility(View.VISIBLE);
			}
			holder.name.setText(fileInfo.fileName);
			holder.size.setText(Utils.sizeToString(fileInfo.fileSize));
			holder.action.setText(getString(R.string.play));
			if (fileInfo.isDel) {
				holder.delText.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
	
	private void play(String path) {
		Intent intent=new Intent();   
		// The new-task flag starts the player in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setAction(android.content.Intent.ACTION_VIEW);  
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri,"video/*");  
		startActivity(intent);
	}
}
