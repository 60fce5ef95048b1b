/*
 * Stand-in for a part of the device: the cursor that the device's DownloadManager.query returns
 * takes content and data-set observers, as every provider cursor does; Robolectric's (the host
 * here) throws on them. This shadow hands out Robolectric's rows in a cursor that keeps its
 * observers and tells them on requery; robolectric.properties installs it.
 */
package host;

import android.app.DownloadManager;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DownloadManager.class)
public class ShadowDownloadManager extends org.robolectric.shadows.ShadowDownloadManager {

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		return new ObservedCursor(super.query(query));
	}

	private static class ObservedCursor extends CursorWrapper {
		private final ContentObservable contentObservers = new ContentObservable();
		private final DataSetObservable dataSetObservers = new DataSetObservable();

		ObservedCursor(Cursor cursor) {
			super(cursor);
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {
			contentObservers.registerObserver(observer);
		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {
			contentObservers.unregisterObserver(observer);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			dataSetObservers.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservers.unregisterObserver(observer);
		}

		@Override
		public boolean requery() {
			dataSetObservers.notifyChanged();
			return !isClosed();
		}
	}
}
