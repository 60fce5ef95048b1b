/*
 * Stand-in for a part of the device: Android's DownloadManager answers a query with a database
 * cursor that takes content and data set observers; Robolectric's (the host here) gives a cursor
 * that refuses them. This shadow copies Robolectric's answer into a MatrixCursor, which takes
 * them; robolectric.properties installs it.
 */
package host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {
	private static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
			DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
			DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
			DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR };

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		Cursor c = super.query(query);
		MatrixCursor m = new MatrixCursor(COLUMNS);
		while (c.moveToNext()) {
			Object[] row = new Object[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++) {
				try {
					int index = c.getColumnIndex(COLUMNS[i]);
					row[i] = i == 5 ? (Object) c.getInt(index) : i == 0 || i > 5 ? (Object) c.getLong(index) : c.getString(index);
				} catch (RuntimeException e) {
					row[i] = null;
				}
			}
			m.addRow(row);
		}
		c.close();
		return m;
	}
}
