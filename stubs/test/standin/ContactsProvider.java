/*
 * Stand-in for the phone's contacts: the system ContactsProvider behind content://com.android.contacts.
 * Not part of the app; a run installs it (see Phone), filled from the sample folder's contacts.txt
 * (lines "name,number[,number...]"; a name without a number is a contact with no phone). It answers
 * the two tables the app reads, ContactsContract.Contacts (contacts) and CommonDataKinds.Phone
 * (data/phones, one row per number), built as SQL the way the real provider builds them.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, sort_key TEXT,"
				+ " lookup TEXT, photo_id INTEGER, contact_status TEXT, contact_presence INTEGER, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
		db.execSQL("CREATE VIEW phones AS SELECT numbers._id AS _id, contact_id, data1, 2 AS data2, display_name,"
				+ " sort_key, lookup, photo_id FROM numbers JOIN contacts ON contacts._id=contact_id");
		return true;
	}

	/** Adds the contacts of a contacts.txt file (nothing when there is none). */
	public void load(File file) throws IOException {
		if (!file.isFile()) {
			return;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s*,\\s*");
			if (f[0].isEmpty() || f[0].startsWith("#")) {
				continue;
			}
			ContentValues c = new ContentValues();
			c.put("display_name", f[0]);
			c.put("sort_key", f[0]);
			c.put("lookup", Integer.toHexString(f[0].hashCode()));
			c.put("has_phone_number", f.length > 1 ? 1 : 0);
			long id = db.insert("contacts", null, c);
			for (int i = 1; i < f.length; i++) {
				ContentValues n = new ContentValues();
				n.put("contact_id", id);
				n.put("data1", f[i]);
				db.insert("numbers", null, n);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		String table = "/contacts".equals(path) ? "contacts" : "/data/phones".equals(path) ? "phones" : null;
		if (table == null) {
			return null;
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(projection == null ? "*" : TextUtils.join(", ", projection))
				.append(" FROM ").append(table);
		if (!TextUtils.isEmpty(selection)) {
			sql.append(" WHERE (").append(selection).append(")");
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			sql.append(" ORDER BY ").append(sortOrder.replace("COLLATE LOCALIZED", "")); // SQLite has no LOCALIZED
		}
		return db.rawQuery(sql.toString(), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// The app only reads contacts.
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
