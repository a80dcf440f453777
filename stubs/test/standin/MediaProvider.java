/*
 * Stand-in for the phone's media store: the system MediaProvider behind content://media, with the
 * media scanner that fills it. Not part of the app; a run installs it (see Phone).
 * One SQLite "files" table holds every scanned file (images, audio, video and other files, as
 * media_type 1, 2, 3 and 0), with views for images, audio and video; the thumbnail tables stay
 * empty. Queries are built as the real provider builds them, "SELECT ... FROM t WHERE (" + selection
 * + ")", so selections that close that parenthesis and inject a "group by" work as on a phone.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {

	private static final Map<String, String> MIME = new HashMap<String, String>();
	private static final Map<String, String> TABLES = new HashMap<String, String>();
	static {
		String[] tables = { "file", "files", "images/media", "images", "audio/media", "audio", "video/media", "video",
				"images/thumbnails", "thumbnails", "video/thumbnails", "videothumbnails" };
		for (int i = 0; i < tables.length; i += 2) {
			TABLES.put(tables[i], tables[i + 1]);
		}
		String[] pairs = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/x-ms-bmp", "webp", "image/webp", "wav", "audio/x-wav", "mp3", "audio/mpeg",
				"m4a", "audio/mp4", "ogg", "audio/ogg", "amr", "audio/amr", "mp4", "video/mp4", "3gp", "video/3gpp",
				"mkv", "video/x-matroska", "txt", "text/plain", "html", "text/html", "pdf", "application/pdf",
				"doc", "application/msword", "xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint",
				"zip", "application/zip", "rar", "application/x-rar-compressed", "7z", "application/x-7z-compressed",
				"apk", "application/vnd.android.package-archive" };
		for (int i = 0; i < pairs.length; i += 2) {
			MIME.put(pairs[i], pairs[i + 1]);
		}
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER,"
				+ " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, date_added INTEGER,"
				+ " date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
				+ " width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0, duration INTEGER,"
				+ " artist TEXT, album TEXT, album_id INTEGER)");
		db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=1");
		db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=2");
		db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=3");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER,"
				+ " width INTEGER, height INTEGER)");
		db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER,"
				+ " kind INTEGER, width INTEGER, height INTEGER)");
		// the media scanner: the app asks for new or deleted files to be (re)scanned with this broadcast
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scan(new File(intent.getData().getPath()));
			}
		}, filter);
		return true;
	}

	/** Adds or refreshes the rows of a file, or of every file under a folder, and drops rows whose file is gone. */
	public void scan(File file) {
		String path = file.getAbsolutePath();
		Cursor c = db.rawQuery("SELECT _data FROM files WHERE _data=? OR _data LIKE ?", new String[] { path, path + "/%" });
		while (c.moveToNext()) {
			if (!new File(c.getString(0)).exists()) {
				db.delete("files", "_data=?", new String[] { c.getString(0) });
			}
		}
		c.close();
		add(file);
		for (Uri uri : new Uri[] { MediaStore.Files.getContentUri("external"), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	private void add(File file) {
		if (file.getName().startsWith(".")) {
			return; // hidden files and folders are not media
		}
		File[] children = file.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				add(child);
			}
			return;
		}
		if (!file.isFile()) {
			return;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String mime = MIME.get(dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US));
		int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
		File dir = file.getParentFile();
		ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("_size", file.length());
		v.put("_display_name", name);
		v.put("title", dot < 0 ? name : name.substring(0, dot));
		v.put("mime_type", mime);
		v.put("media_type", type);
		v.put("date_added", file.lastModified() / 1000);
		v.put("date_modified", file.lastModified() / 1000);
		// as on a phone: the bucket is the folder, its id the hash of the folder's lower-cased path
		v.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.US).hashCode());
		v.put("bucket_display_name", dir.getName());
		if (type == 1 || type == 3) {
			v.put("datetaken", file.lastModified());
		}
		if (type == 1) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), o);
			v.put("width", o.outWidth);
			v.put("height", o.outHeight);
		}
		if (type == 2) {
			v.put("artist", MediaStore.UNKNOWN_STRING);
			v.put("album", dir.getName());
			v.put("album_id", dir.getAbsolutePath().toLowerCase(Locale.US).hashCode());
		}
		if (db.update("files", v, "_data=?", new String[] { file.getAbsolutePath() }) == 0) {
			db.insert("files", null, v);
		}
	}

	/** The table of a content://media/<volume>/... uri and the row id it names, or null for an unknown uri. */
	private static String[] target(Uri uri) {
		// segments: [volume, "file"] or [volume, kind, "media" or "thumbnails"], then an optional id
		List<String> s = uri.getPathSegments();
		String key = s.size() < 2 ? "" : s.get(1).equals("file") ? "file" : s.size() < 3 ? "" : s.get(1) + "/" + s.get(2);
		String table = TABLES.get(key);
		if (table == null) {
			return null;
		}
		String last = uri.getLastPathSegment();
		return new String[] { table, TextUtils.isDigitsOnly(last) ? last : null };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri);
		if (t == null) {
			return null;
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		if ("true".equals(uri.getQueryParameter("distinct"))) {
			sql.append("DISTINCT ");
		}
		sql.append(projection == null ? "*" : TextUtils.join(", ", projection)).append(" FROM ").append(t[0]);
		String where = t[1] == null ? "" : "_id=?";
		if (t[1] != null) { // the row id binds first, before the selection's own arguments
			String[] args = { t[1] };
			selectionArgs = selectionArgs == null ? args : concat(args, selectionArgs);
		}
		if (!TextUtils.isEmpty(selection)) {
			where = (where.isEmpty() ? "" : where + " AND ") + "(" + selection + ")";
		}
		if (!where.isEmpty()) {
			sql.append(" WHERE ").append(where);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		Cursor c = db.rawQuery(sql.toString(), selectionArgs);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String[] t = target(uri);
		if (t == null || t[1] == null || !t[0].matches("files|images|audio|video")) {
			return null;
		}
		return string("SELECT mime_type FROM files WHERE _id=?", t[1]);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String[] t = target(uri);
		String path = t == null || t[1] == null ? null : string("SELECT _data FROM " + t[0] + " WHERE _id=?", t[1]);
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	private static String[] concat(String[] a, String[] b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private String string(String sql, String arg) {
		Cursor c = db.rawQuery(sql, new String[] { arg });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	// The app never writes the media store itself; it asks the scanner (see onCreate).
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}
}
