package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of a transfer sample, one row each: name, state (a NioFileInfo TRANSFER_* value) or
 * percentage while it moves, and the thumbnail once one is received. The sample's UI handler (given
 * here) updates the rows through the set* methods.
 */
public class FileListAdapter extends BaseAdapter {

	private static class Row {
		NioFileInfo file;
		int state;
		int percent = -1;
		String thumbnail;
	}

	private final Context context;
	private final List<Row> rows = new ArrayList<Row>();

	public FileListAdapter(Context context, Handler handler) {
		this.context = context;
	}

	public void clear() {
		rows.clear();
	}

	/** Adds a row per file of the list that goes to or comes from user, in the given state. */
	public void addFileList(NioUserInfo user, List files, int state) {
		for (Object file : files) {
			Row row = new Row();
			row.file = (NioFileInfo) file;
			row.state = state;
			rows.add(row);
		}
	}

	public void addFiles(NioUserInfo user, List files, int state) {
		addFileList(user, files, state);
	}

	public void setState(long fileID, int state) {
		for (Row row : rows) {
			if (row.file.fileID == fileID) {
				row.state = state;
				row.percent = -1;
			}
		}
		notifyDataSetChanged();
	}

	public void setProgress(long fileID, int percent) {
		for (Row row : rows) {
			if (row.file.fileID == fileID) {
				row.percent = percent;
			}
		}
		notifyDataSetChanged();
	}

	public void setThumbnail(long fileID, String path) {
		for (Row row : rows) {
			if (row.file.fileID == fileID) {
				row.thumbnail = path;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position).file;
	}

	@Override
	public long getItemId(int position) {
		return rows.get(position).file.fileID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView != null ? (TextView) convertView : new TextView(context);
		Row row = rows.get(position);
		String name = row.file.fileDisplayName != null ? row.file.fileDisplayName : row.file.sendFileName;
		view.setText(name + "  " + (row.percent >= 0 ? row.percent + "%" : stateText(row.state)));
		Drawable thumbnail = row.thumbnail == null ? null : Drawable.createFromPath(row.thumbnail);
		if (thumbnail != null) {
			thumbnail.setBounds(0, 0, 48, 48);
		}
		view.setCompoundDrawables(thumbnail, null, null, null);
		return view;
	}

	private static String stateText(int state) {
		switch (state) {
		case NioFileInfo.TRANSFERING:
			return "传输中";
		case NioFileInfo.TRANSFER_OK:
			return "完成";
		case NioFileInfo.TRANSFER_CANCEL:
			return "已取消";
		default:
			return "等待";
		}
	}
}
