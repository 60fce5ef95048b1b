/*
 * Stand-in for a part of the device: Android's DownloadManager answers a query with a cursor over
 * its downloads table, which holds each download's file (local_filename, the request's
 * destination) and the media type the server sent, takes observers, is told of changes under
 * content://downloads/my_downloads and reads the table again on requery. Robolectric's shadow (the
 * host here) keeps the requests but gives a cursor without those columns that refuses observers.
 * This one answers from Robolectric's requests in such a cursor; a new download is pending and ids
 * start at 1, as on the device. A test plays the device's part of a download: it writes the file where the request
 * says, sets the request's status, sizes and server type (Request.setMimeType), notifies
 * my_downloads and sends ACTION_DOWNLOAD_COMPLETE. robolectric.properties installs it.
 */
package host;

import android.app.DownloadManager;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(DownloadManager.class)
public class ShadowDownloadManager extends org.robolectric.shadows.ShadowDownloadManager {
	/**
	 * Only these nine columns exist here, while the device's cursor also has others, such as
	 * COLUMN_REASON and COLUMN_LAST_MODIFIED_TIMESTAMP; getColumnIndex gives -1 for those, and
	 * reading that index throws in value().
	 */
	private static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
			DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME,
			DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
			DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR };

	/** The device's downloads table numbers its rows from 1. */
	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		if (id > 0)
			return id;
		remove(id);
		return super.enqueue(request);
	}

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		Rows rows = new Rows(query);
		rows.setNotificationUri(RuntimeEnvironment.getApplication().getContentResolver(),
				Uri.parse("content://downloads/my_downloads"));
		return rows;
	}

	private class Rows extends AbstractCursor {
		private final DownloadManager.Query query;
		private final List<Long> ids = new ArrayList<Long>();

		Rows(DownloadManager.Query query) {
			this.query = query;
			load();
		}

		private void load() {
			ids.clear();
			Cursor c = ShadowDownloadManager.super.query(query);
			while (c.moveToNext())
				ids.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			c.close();
		}

		@Override
		public boolean requery() {
			load();
			return super.requery();
		}

		private Object value(int column) {
			if (column < 0 || column >= COLUMNS.length)
				throw new IllegalStateException("Couldn't read row " + getPosition() + ", col " + column);
			long id = ids.get(getPosition());
			DownloadManager.Request request = getRequest(id);
			if (column == 0 || request == null)
				return column == 0 ? Long.valueOf(id) : null;
			ShadowRequest r = Shadow.extract(request);
			Uri dest = r.getDestination();
			switch (column) {
			case 1:
				return r.getTitle();
			case 2:
				return r.getUri();
			case 3:
				return dest;
			case 4:
				return dest == null ? null : dest.getPath();
			case 5:
				return r.getMimeType();
			case 6:
				return r.getStatus() == 0 ? DownloadManager.STATUS_PENDING : r.getStatus();
			case 7:
				return r.getTotalSize();
			default:
				return r.getBytesSoFar();
			}
		}

		@Override
		public int getCount() {
			return ids.size();
		}

		@Override
		public String[] getColumnNames() {
			return COLUMNS;
		}

		@Override
		public String getString(int column) {
			Object v = value(column);
			return v == null ? null : v.toString();
		}

		@Override
		public long getLong(int column) {
			Object v = value(column);
			return v instanceof Number ? ((Number) v).longValue() : 0;
		}

		@Override
		public int getInt(int column) {
			return (int) getLong(column);
		}

		@Override
		public short getShort(int column) {
			return (short) getLong(column);
		}

		@Override
		public float getFloat(int column) {
			return getLong(column);
		}

		@Override
		public double getDouble(int column) {
			return getLong(column);
		}

		@Override
		public boolean isNull(int column) {
			return value(column) == null;
		}
	}
}
