/*
 * Binds ItemAll entries to list or grid rows, picks the row layout from the parent's type, loads
 * cover images in the background, and sets each row's action button from login state, payment data
 * and the stored download status. getView reuses a ContentItemHolder kept in the row tag, then
 * calls getSearchItemView (which adds category headers and dividers) or getItemView directly. Rows
 * are found again after async callbacks, clicks and download progress by plain string tags such as
 * Downloading plus a download id, so the tags set while binding must match what the listeners,
 * loader callbacks and Handler search for. The field view, the last parent passed to getView, is
 * the root of each such lookup.
 */
package com.cn.teltario.vibe.adapter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.bean.ContentItemHolder;
import com.cn.teltario.vibe.bean.VibeInfo;
import com.cn.teltario.vibe.control.DownloadObserver;
import com.cn.teltario.vibe.db.DBStatus;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.RuleInfo;
import com.cn.teltario.vibe.db.RulesNetAdapter;
import com.cn.teltario.vibe.file.FileType;
import com.cn.teltario.vibe.fragment.CategoryFragment;
import com.cn.teltario.vibe.fragment.ContentFragment;
import com.cn.teltario.vibe.fragment.MessageFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncLoader;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.Tools;
import com.cn.teltario.vibe.util.ViewControl;
import com.cn.teltario.vibe.view.intf.IIsScrolling;

import java.util.ArrayList;

/**
 * Items are stored as Parcelable, but the bind paths and click cases cast them to ItemAll.
 */
public class ContentItemAdapter extends ArrayAdapter<Parcelable> {
	public static final String TAG = "ContentItemAdapter";
	/**
	 * Shared state from the Vibe activity: onSearch, editMode, the delete selection, the download
	 * cursor and the download observer map.
	 */
	private VibeInfo vibeInfo = null;
	/**
	 * Recomputed on every getView call, so it reflects the parent that is being bound now.
	 */
	private boolean isGridView = false;
	private boolean isA66 = false;
	/**
	 * Placeholder shown while scrolling, when there is no cover URL, and until a load finishes;
	 * getItemView also compares against it to decide whether to reload.
	 */
	private Drawable defaultDrawable = null;
	private static final String IMAGE_TAG = "image";
	/**
	 * Prefix for row and button tags that carry a download id, e.g. Downloading42; the Handler and
	 * the stop case search for or parse this form.
	 */
	private static final String DOWNLOADING = "Downloading";
	/**
	 * Prefix for rows with no active download, followed by the position (e.g. Download_Stop5), so
	 * these tags never match a download-id lookup.
	 */
	private static final String DOWNLOAD_STOP = "Download_Stop";
	/**
	 * Set by getView; clicks, loader callbacks and the Handler look rows up under it, so no row
	 * can be found before the first bind.
	 */
	private View view;

	/**
	 * The context must be a Vibe, since it is cast to read the shared VibeInfo; the layout id is 0
	 * because getView inflates its own layouts.
	 */
	public ContentItemAdapter(Context context, ArrayList<Parcelable> objects) {
		super(context, 0, objects);
		vibeInfo = ((Vibe) context).getVibeInfo();
		isA66 = PubMethod.isA66(context);
		defaultDrawable = context.getResources().getDrawable(DRAWABLE_ID);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentItemHolder holder = null;
		view = parent;
		isGridView = parent instanceof GridView;
		// A recycled view is reused only if its tag holds a holder; otherwise a grid or list
		// layout is inflated and its listener is attached once here.
		if ((convertView != null) && (convertView.getTag() instanceof ContentItemHolder)) {
			holder = (ContentItemHolder) convertView.getTag();
		} else {
			if (isGridView) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.thumbnail_item, null);
			} else {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
			}
			holder = new ContentItemHolder(convertView);
			convertView.setTag(holder);
			holder.getItemView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position set under R.id.position in getItemView and forwards it as
					// a normal item click, so the list's item click listener handles it.
					int itemId = (Integer) v.getTag(R.id.position);
					((AbsListView) ContentItemAdapter.this.view).performItemClick(v, itemId, v.getId());
				}
			});
		}
		// While the parent reports scrolling, covers are not loaded and the next page is not
		// requested.
		boolean isScrolling = false;
		if (parent instanceof IIsScrolling) {
			isScrolling = ((IIsScrolling) parent).isScrolling();
		}
		// Search headers need the category view, which only some layouts contain; otherwise a
		// header left over from reuse is hidden.
		if (vibeInfo.onSearch && (holder.getvCategory() != null)) {
			getSearchItemView(holder, position, isScrolling);
		} else {
			ViewControl.setViewVisible(holder.getvCategory(), View.GONE);
			getItemView(holder, position, isScrolling);
		}
		int itemCount = getCount();
		// In a grid without a divider view, the last item of an incomplete final row gets its own
		// background: with 7 items and 3 columns, position 6 and 7 % 3 = 1 pick the alternate;
		// with 6 items, 6 % 3 = 0 keeps the normal one.
		if (isGridView && (holder.getvDivide() == null)) {
			int nCol = ((GridView) parent).getNumColumns();
			boolean lastPos = (position == (itemCount - 1)) && ((itemCount % nCol) != 0);
			convertView.setBackgroundResource(lastPos ? R.drawable.asus_ep_thum_item_bg_normar_01
					: R.drawable.asus_ep_thum_item_bg_normarl);
		}
		// Binding the last position while idle asks ContentFragment for the next page; this runs
		// again each time that row is bound.
		if (!isScrolling && (position == (itemCount - 1))) {
			loadingNextData();
		}
		return convertView;
	}

	@Override
	public void clear() {
		BaseInfo.log(TAG, "clear");
		super.clear();
	}

	@Override
	public void notifyDataSetChanged() {
		BaseInfo.log(TAG, "notifyDataSetChanged");
		super.notifyDataSetChanged();
	}

	/**
	 * Fills one row: resets its tags, loads the cover, sets the text and checkbox, then sets the
	 * action button by category, using the my-content table for downloads and favorites.
	 */
	public void getItemView(final ContentItemHolder holder, final int position, boolean isScrolling) {
		final ItemAll item = (ItemAll) getItem(position);
		int categoryId = item.getCategoryId();
		// Tags are reset to the Download_Stop form so a reused row keeps no download id from the
		// item it showed before.
		holder.getItemView().setTag(R.id.position, position);
		holder.getItemView().setTag(DOWNLOAD_STOP + position);
		holder.getvTodo().setTag(R.id.position, DOWNLOAD_STOP + position);
		final ImageView vImage = holder.getvImage();
		String picUrl = item.getCoverpicuri_small();
		// Clearing the tag makes any pending image callback for this view ignore its result.
		if (isScrolling || (picUrl == null)) {
			vImage.setTag(null);
			vImage.setImageDrawable(defaultDrawable);
		} else {
			Drawable shownDrawable = vImage.getDrawable();
			String shownTag = (String) vImage.getTag();
			// Joins prefix, position and URL, e.g. position 3 gives "image3" followed by the URL,
			// so a recycled view showing another item forces a reload.
			final String tag = IMAGE_TAG + position + picUrl;
			// Loads only when the shown image is not for this tag or is still the placeholder, so
			// rebinding the same row does not fetch again.
			if ((shownTag == null) || !shownTag.equalsIgnoreCase(tag) || (shownDrawable == null) || shownDrawable.equals(defaultDrawable)) {
				vImage.setTag(tag);
				vImage.setImageDrawable(defaultDrawable);
				AsyncLoader.getInstance().loadImageDrawable(tag, picUrl, new AsyncLoader.IImageCallback() {
					@Override
					public void imageLoaded(String tag, Drawable imageDrawable) {
						// The view may have been rebound while loading, so the image is set only
						// if the tag still matches.
						String currentTag = (String) vImage.getTag();
						if ((currentTag != null) && currentTag.equals(tag) && (imageDrawable != null)) {
							vImage.setImageDrawable(imageDrawable);
						}
					}
				});
			}
		}
		ViewControl.setTextViewText(holder.getvContent(), item.getContentname(), R.string.contentname, isGridView);
		ViewControl.setTextViewText(holder.getvSp(), item.getSpName(), R.string.spname, isGridView);
		ViewControl.setTextViewText(holder.getvSubcategory(), item.getSubCategoryName(), R.string.subtitle, isGridView);
		// The plain tag on the action button is the position as text; click cases parse it for
		// getItem and loaders pass it back to find the button.
		holder.getvTodo().setTag(String.valueOf(position));
		holder.getvTodo().setOnClickListener(mOnClickListener);
		if (holder.getvCheckBox() != null) {
			holder.getvCheckBox().setTag(R.id.position, position);
			// The listener is attached before setChecked, so restoring a recycled box's state also
			// runs mCheckBoxListener when its state changes.
			holder.getvCheckBox().setOnCheckedChangeListener(mCheckBoxListener);
			ViewControl.setViewVisible(holder.getvCheckBox(), vibeInfo.editMode ? View.VISIBLE : View.GONE);
			if (vibeInfo.editMode) {
				boolean checked = vibeInfo.isInDelete(position);
				holder.getvCheckBox().setChecked(checked);
			}
		}
		if (holder.getvFavorite() != null) {
			holder.getvFavorite().setTag(R.id.position, position);
			holder.getvFavorite().setOnClickListener(mOnClickListener);
		}
		PubMethod.setViewFlag(getContext(), holder.getvFlag(), item, true, !vibeInfo.onSearch && !isA66);
		// Categories not listed here leave the action button as it was set above.
		switch (categoryId) {
		case InitData.ID_FEATURED:// feature item
		case InitData.ID_ALL:// show all item
			ViewControl.setViewVisible(holder.getvCheckBox(), View.GONE);
			holder.setProgressAndFavoriteGone();
			// Items whose "spid|maincategoryid" string equals InitData.EXCEPTE_SP get no action
			// button.
			if ((item.getSpid() + "|" + item.getMaincategoryid()).equalsIgnoreCase(InitData.EXCEPTE_SP)) {
				holder.getvTodo().setVisibility(View.GONE);
			} else {
				setTodoView(holder.getvTodo(), item);
			}
			break;
		// Downloads and favorites show the favorite toggle and take the button state from the
		// my-content row for this user and item.
		case InitData.ID_CONTENT:// my download
		case InitData.ID_MYFAVORITE:
			ViewControl.setViewBack(holder.getvFavorite(), DataBaseAdapter.getInstance().isInMyFavorite(item) ? R.xml.d_asus_ep_fav_nor
					: R.xml.d_asus_ep_fav_dis);
			holder.getvFavorite().setBackgroundDrawable(null);
			holder.setProgressVisible(View.GONE);
			Cursor cursor = DataBaseAdapter.getInstance().queryMyContentTable(item.getUserid(), item.getItemid());
			if (Tools.openCursor(cursor)) {
				int downStatus = cursor.getInt(cursor.getColumnIndex("downloadstatus"));
				long idIndm = cursor.getLong(cursor.getColumnIndex("idindm"));
				// A stored idindm of 0 or more retags the row as Downloading plus that id, so
				// Handler progress and the stop case can find it.
				if (idIndm >= 0) {
					holder.getItemView().setTag(DOWNLOADING + idIndm);
					holder.getvTodo().setTag(R.id.position, DOWNLOADING + idIndm);
				}
				boolean play = false;
				if (downStatus == DBStatus.DownloadStatus.PLAY) {
					play = true;
				} else if (downStatus == DBStatus.DownloadStatus.DOWNLOAD) {
					// A progress of 100 or more counts as finished and gets play or install;
					// negative values are shown as 0.
					int process = DownloadUtil.getInstance().getDownloadProcess(vibeInfo.downloadCursor, idIndm);
					if (process >= 100) {
						play = true;
					} else {
						if (process <= 0) {
							process = 0;
						}
						holder.setProgress(process);
						ViewControl.setViewBack(holder.getvTodo(), R.xml.d_asus_ep_stop_downloading);
					}
				} else if (downStatus == DBStatus.DownloadStatus.STOP) {
					ViewControl.setViewBack(holder.getvTodo(), R.xml.d_asus_ep_start_downloading);
				}
				// installAPK's result picks the button: false shows install, true shows play.
				if (play) {
					String title = cursor.getString(cursor.getColumnIndex("savedfilename"));
					String packageName = cursor.getString(cursor.getColumnIndex("packagename"));
					if (!TodoMethod.installAPK(getContext(), title, packageName)) {
						ViewControl.setViewBack(holder.getvTodo(), R.xml.d_asus_ep_install);
					} else {
						ViewControl.setViewBack(holder.getvTodo(), R.xml.d_asus_ep_play);
					}
				}
			}
			// Runs whether or not openCursor succeeded.
			Tools.closeCursor(cursor);
			break;
		// Among purchase lists, only the cart shows an action button, with the same exception rule
		// as above.
		case InitData.ID_SHOPLIST: // purchased
		case InitData.ID_SHOPLIST_CART: // shopping cart
		case InitData.ID_SHOPLIST_HISTORY: // purchased history
			holder.setProgressAndFavoriteGone();
			if (categoryId == InitData.ID_SHOPLIST_CART) {
				if ((item.getSpid() + "|" + item.getMaincategoryid()).equalsIgnoreCase(InitData.EXCEPTE_SP)) {
					holder.getvTodo().setVisibility(View.GONE);
				} else {
					setTodoView(holder.getvTodo(), item);
				}
			} else {
				holder.getvTodo().setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Adds search grouping: a header when the category differs from the previous item's, and a
	 * divider set from the next item's category, then runs the normal bind.
	 */
	public void getSearchItemView(final ContentItemHolder holder, final int position, boolean isScrolling) {
		ItemAll item = (ItemAll) getItem(position);
		int categoryId = item.getCategoryId();
		// -1 stands for no neighbour, so the first row always starts a group.
		int lastCategoryId = -1;
		int nextCategoryId = -1;
		if (position >= 1) {
			lastCategoryId = ((ItemAll) getItem(position - 1)).getCategoryId();
		}
		if (categoryId != lastCategoryId) {
			ViewControl.setViewVisible(holder.getvCategory(), View.VISIBLE);
			switch (categoryId) {
			case InitData.ID_FEATURED:
				holder.getvCategory().setText(R.string.feature);
				break;
			case InitData.ID_ALL:
				holder.getvCategory().setText(R.string.all);
				break;
			case InitData.ID_CONTENT:
			case InitData.ID_MYFAVORITE:
				// Downloads and favorites share one content header, so it is hidden when the
				// previous item is also a content category.
				if (Tools.isContent(lastCategoryId)) {
					ViewControl.setViewVisible(holder.getvCategory(), View.GONE);
				} else {
					holder.getvCategory().setText(R.string.content);
				}
				break;
			case InitData.ID_SHOPLIST_CART:
				holder.getvCategory().setText(R.string.shoppingcart);
				break;
			case InitData.ID_SHOPLIST_HISTORY:
				holder.getvCategory().setText(R.string.history);
				break;
			}
		} else {
			ViewControl.setViewVisible(holder.getvCategory(), View.GONE);
		}
		if (position < (getCount() - 1)) {
			nextCategoryId = ((ItemAll) getItem(position + 1)).getCategoryId();
		}
		// Between two different categories, the divider shows only if both are content categories;
		// within one category, and on the last row, it always shows.
		if ((categoryId != nextCategoryId) && position != (getCount() - 1)) {
			ViewControl.setViewVisible(holder.getvDivide(), Tools.isContent(categoryId)
					&& Tools.isContent(nextCategoryId) ? View.VISIBLE : View.GONE);
		} else {
			ViewControl.setViewVisible(holder.getvDivide(), View.VISIBLE);
		}
		getItemView(holder, position, isScrolling);
	}

	/**
	 * Sets the buy, free, got or package button; logged-in paid items without payment info or
	 * details show a disabled buy until loadItemDetail returns and setPaidItemTodo runs.
	 */
	private void setTodoView(final TextView tv, final ItemAll item) {
		tv.setEnabled(true);
		if (BaseInfo.getInstance().isLogin()) {
			if (Tools.isFree(item.getIsfree())) {
				// free item
				DataBaseAdapter.getInstance().validateContent(item);
				// validateContent comes first; then a contentstatus of 1 means the free item is
				// already taken and the button is disabled.
				if (item.getContentstatus() == 1) {
					// already got
					ViewControl.setTodoViewTextForFreeItem(tv, R.string.got, item.getCategoryId());
					tv.setEnabled(false);
				} else {
					// not got yet
					ViewControl.setTodoViewTextForFreeItem(tv, R.string.free, item.getCategoryId());
				}
			} else {
				if (Tools.strAvailable(item.getPaid()) || item.isContainsDetail()) {
					// set paid item view
					setPaidItemTodo(tv, item);
				} else {
					ViewControl.setTodoViewText(tv, R.string.buy);
					tv.setEnabled(false);
					// The loader gets the button's position tag; the callback finds the button by
					// it and skips the update if shouldReturn says the row moved or changed.
					AsyncLoader.getInstance().loadItemDetail((String) tv.getTag(), item, new AsyncLoader.IItemDetailCallback() {
						@Override
						public void doItemDetail(String tag, ItemAll item) {
							TextView v = (TextView) view.findViewWithTag(tag);
							if (!shouldReturn(v, item, Integer.valueOf(tag))) {
								setPaidItemTodo(v, item);
							}
						}

					});
				}
			}
		} else {
			if (Tools.isFree(item.getIsfree())) {
				// free item
				ViewControl.setTodoViewTextForFreeItem(tv, R.string.free, item.getCategoryId());
			} else {
				getPackage(tv, item);
			}
		}
		// Edit mode disables the button whatever state was set above.
		tv.setEnabled(tv.isEnabled() && !vibeInfo.editMode);
	}

	/**
	 * Paid items get download, or a disabled purchased button when contentstatus is 2; other
	 * non-free items go to getPackage.
	 */
	private void setPaidItemTodo(final TextView tv, final ItemAll item) {
		tv.setEnabled(true);
		String paid = item.getPaid();
		// Details loaded but no payment value: buy is shown disabled.
		if (!Tools.strAvailable(paid) && item.isContainsDetail()) {
			// no paid info
			ViewControl.setTodoViewText(tv, R.string.buy);
			tv.setEnabled(false);
		} else {
			if (Tools.isPaid(paid)) {
				// paid item
				DataBaseAdapter.getInstance().validateContent(item);
				if (item.getContentstatus() == 2) {
					// already purchased
					ViewControl.setTodoViewText(tv, R.string.purchased);
					tv.setEnabled(false);
				} else {
					// display download view
					ViewControl.setTodoViewText(tv, R.string.download);
				}
			} else {
				// package
				getPackage(tv, item);
			}
		}
		tv.setEnabled(tv.isEnabled() && !vibeInfo.editMode);
	}

	/**
	 * Shows a disabled buy button, then fills it from the package list, loading that list first if
	 * the item does not yet have one.
	 */
	private void getPackage(final TextView tv, final ItemAll item) {
		ViewControl.setTodoViewText(tv, R.string.buy);
		tv.setEnabled(false);
		if (item.isContainsPackage()) {
			ViewControl.setTodoPackage(tv, item.getPkgItemList());
		} else {
			AsyncLoader.getInstance().loadItemPackage((String) tv.getTag(), item, new AsyncLoader.IPackageCallback() {
				@Override
				public void getItemPackage(String tag, ItemAll item) {
					TextView tv = (TextView) view.findViewWithTag(tag);
					if (!shouldReturn(tv, item, Integer.valueOf(tag))) {
						ViewControl.setTodoPackage(tv, item.getPkgItemList());
						tv.setEnabled(tv.isEnabled() && !vibeInfo.editMode);
					}
				}
			});
		}
	}

	/**
	 * True when the position is past the end, not an ItemAll, or ViewControl.shouldReturn rejects
	 * the view and item pair; async callbacks then leave the view alone.
	 */
	private boolean shouldReturn(View view, ItemAll item, int position) {
		return (position >= getCount()) || !(getItem(position) instanceof ItemAll)
				|| ViewControl.shouldReturn(view, item, (ItemAll) getItem(position));
	}

	/**
	 * Requires a fragment tagged "ContentFragment" in the activity.
	 */
	private void loadingNextData() {
		Activity activity = (Activity) getContext();
		ContentFragment contentFragment = (ContentFragment) activity.getFragmentManager().findFragmentByTag(
				"ContentFragment");
		contentFragment.loadingNextData();
	}

	/**
	 * Instance initializers run before the constructor body, so this is set when the constructor
	 * reads it.
	 */
	private final int DRAWABLE_ID = R.drawable.asus_ep_c86;

	/**
	 * Dispatches on the integer under R.id.tag; the cases are the drawable and string resource ids
	 * that binding passes to ViewControl, so the tag gives the button's current role.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// use tag with resource Id to distinguish which type button
			TextView tv = (TextView) v;
			switch ((Integer) v.getTag(R.id.tag)) {
			// Play falls through to install; both call playItem and fall back to start-download if
			// it fails.
			case R.xml.d_asus_ep_play: {
			}
			case R.xml.d_asus_ep_install: {
				String tag = (String) tv.getTag();
				ItemAll item = (ItemAll) getItem(Integer.valueOf(tag));
				if (!TodoMethod.playItem((Activity) getContext(), item, v)) {
					ViewControl.setViewBack(tv, R.xml.d_asus_ep_start_downloading);
				}
				break;
			}
			case R.xml.d_asus_ep_start_downloading: {
				String tag = (String) tv.getTag();
				final ItemAll item = (ItemAll) getItem(Integer.valueOf(tag));
				// URL type: 3 if the download URI is usable, 2 if getDealMethod(2, item) is 1, 1
				// if the premium URI is unusable and getDealMethod(1, item) is 1; otherwise the
				// button turns to play and nothing downloads.
				int urlType = 0;
				if (Tools.uriitemAvailable(item.getDownloaduri())) {
					urlType = 3;
				} else if (DataBaseAdapter.getInstance().getDealMethod(2, item) == 1) {
					urlType = 2;
				} else if (!Tools.uriitemAvailable(item.getPremiumuri())
						&& (DataBaseAdapter.getInstance().getDealMethod(1, item) == 1)) {
					urlType = 1;
				} else {
					ViewControl.setViewBack(tv, R.xml.d_asus_ep_play);
					break;
				}
				// The button stays disabled while the rule info loads.
				tv.setEnabled(false);
				// This is the row's Download_Stop form (e.g. Download_Stop5), which
				// findViewWithTag matches on the row view so it can be retagged with the new
				// download id.
				final String itemTag = (String) tv.getTag(R.id.position);
				RulesNetAdapter.getInstance().loadRuleInfo(null, urlType, item, new RulesNetAdapter.IRuleInfoCallback() {
					@Override
					public void ruleInfoLoaded(Activity activity, int urlType, ItemAll item, RuleInfo ruleInfo) {
						long downloadId = DownloadUtil.getInstance().addToDownload(ruleInfo.getUrl(),
								ruleInfo.getSuffix(), ruleInfo.getCookies(), (item == null) ? null : item.getContentname());
						View v = view.findViewWithTag(itemTag);
						if (v != null) {
							v.setTag(DOWNLOADING + downloadId);
							ContentItemHolder holder = new ContentItemHolder(v);
							holder.setProgress(0);
							holder.getvTodo().setTag(R.id.position, DOWNLOADING + downloadId);
							ViewControl.setViewBack(holder.getvTodo(), R.xml.d_asus_ep_stop_downloading);
						}
						// The observer posts progress to handler, which updates the row tagged
						// with this id.
						vibeInfo.addToObserverMap(getContext(), downloadId, new DownloadObserver(getContext(), handler, downloadId));
						// Saving idindm and DOWNLOAD status lets later binds restore the progress
						// and stop button.
						ContentValues values = new ContentValues();
						values.put("idindm", String.valueOf(downloadId));
						values.put("downloadstatus", DBStatus.DownloadStatus.DOWNLOAD);
						DataBaseAdapter.getInstance().updateMyContentTable(item.getUserid(), item.getItemid(), values);
					}
				});
				break;
			}
			case R.xml.d_asus_ep_stop_downloading: {
				String rowTag = (String) tv.getTag(R.id.position);
				// The row tag has the form Downloading<id>; stripping the prefix from
				// "Downloading42" gives 42.
				long downloadId = Integer.valueOf(rowTag.substring(DOWNLOADING.length(), rowTag.length()));
				BaseInfo.log(TAG, "mTag = " + rowTag + ", downloadId = " + downloadId);
				DownloadUtil.getInstance().removeFromDownload(downloadId);
				ContentValues values = new ContentValues();
				// Status STOP makes later binds show the start button.
				values.put("downloadstatus", DBStatus.DownloadStatus.STOP);
				DataBaseAdapter.getInstance().updateMyContentTable(downloadId, values);
				View row = view.findViewWithTag(rowTag);
				if (row != null) {
					ContentItemHolder holder = new ContentItemHolder(row);
					holder.setProgressVisible(View.GONE);
				}
				ViewControl.setViewBack(tv, R.xml.d_asus_ep_start_downloading);
				break;
			}
			// Favorite toggles work only outside edit mode; on success the icon flips and the
			// category fragment recounts favorites.
			case (R.xml.d_asus_ep_fav_dis): {
				if (!vibeInfo.editMode) {
					int position = (Integer) tv.getTag(R.id.position);
					ItemAll item = (ItemAll) getItem(position);
					if (DataBaseAdapter.getInstance().addMyFavorite(item)) {
						ViewControl.setViewBack(tv, R.xml.d_asus_ep_fav_nor);
						tv.setBackgroundDrawable(null);
						((CategoryFragment) ((Activity) getContext()).getFragmentManager().findFragmentById(
								R.id.category)).invalidateFavoriteCount();
					}
				}
				break;
			}
			case (R.xml.d_asus_ep_fav_nor): {
				if (!vibeInfo.editMode) {
					int position = (Integer) tv.getTag(R.id.position);
					ItemAll item = (ItemAll) getItem(position);
					if (DataBaseAdapter.getInstance().deleteMyFavorite(item)) {
						ViewControl.setViewBack(tv, R.xml.d_asus_ep_fav_dis);
						tv.setBackgroundDrawable(null);
						((CategoryFragment) ((Activity) getContext()).getFragmentManager().findFragmentById(
								R.id.category)).invalidateFavoriteCount();
					}
				}
				break;
			}
			// Free, get and download fall through to one path, which loads item details first.
			case (R.string.free): {
			}
			case (R.string.get): {
			}
			case (R.string.download): {
				tv.setEnabled(false);
				String tag = (String) tv.getTag();
				ItemAll item = (ItemAll) getItem(Integer.valueOf(tag));
				// Kept to detect an item that was listed as free but whose free flag changed in
				// the loaded details.
				final String freeTag = item.getIsfree();
				AsyncLoader.getInstance().loadItemDetail(tag, item, new AsyncLoader.IItemDetailCallback() {
					@Override
					public void doItemDetail(String tag, ItemAll item) {
						TextView v = (TextView) view.findViewWithTag(tag);
						if (!item.isContainsDetail()) {
							if (!shouldReturn(v, item, Integer.valueOf(tag))) {
								v.setEnabled(true);
							}
							TodoMethod.toast(getContext(), item.getContentname(), R.string.itemDetailURLMessage);
						} else {
							// The dialog shows when a free item's flag changed, or the item is not
							// free and not paid; its button loads the package and opens it, or
							// toasts when the list is empty.
							boolean tshow = ((Tools.isFree(freeTag) && !freeTag.equals(item.getIsfree()))
									|| (!Tools.isFree(item.getIsfree()) && !Tools.isPaid(item.getPaid())));
							if (tshow) {
								final ItemAll tmp = item;
								MessageFragment messageFragment = MessageFragment
										.newInstance(R.string.message, R.string.freeTagMessage);
								messageFragment.setOnButtonClicked(new MessageFragment.ButtonCallBack() {
									@Override
									public void doButtonClick() {
										AsyncLoader.getInstance().loadItemPackage(null, tmp, new AsyncLoader.IPackageCallback() {
											@Override
											public void getItemPackage(String tag, ItemAll item) {
												if ((item.getPkgItemList() != null) && (item.getPkgItemList().size() > 0)) {
													TodoMethod.openPackage((Activity) getContext(), item);
												} else {
													TodoMethod.toast(getContext(), item.getContentname(),
															R.string.packageErrorMessage);
												}
											}
										});
									}
								});
								messageFragment.show(((Activity) getContext()).getFragmentManager(), "MessageFragment");
							} else {
								// Logged in: item2Content success marks the button got or
								// purchased; failure re-enables it. Logged out: the login screen
								// opens with this item.
								if (BaseInfo.getInstance().isLogin()) {
									if (TodoMethod.item2Content((Activity) getContext(), item)) {
										if (!shouldReturn(v, item, Integer.valueOf(tag))) {
											if (Tools.isFree(item.getIsfree())) {
												ViewControl.setTodoViewTextForFreeItem(v, R.string.got,
														item.getCategoryId());
											} else {
												ViewControl.setTodoViewText(v, R.string.purchased);
											}
											v.setEnabled(false);
										}
									} else {
										if (!shouldReturn(v, item, Integer.valueOf(tag))) {
											v.setEnabled(true);
										}
									}
								} else {
									TodoMethod.openLoginWithParams((Activity) getContext(), item, 16);
								}
							}
						}
					}
				});
				break;
			}
			case (R.string.buynow): {
			}
			// Buy and buy-now both open the item's package screen.
			case (R.string.buy): {
				String tag = (String) tv.getTag();
				ItemAll item = (ItemAll) getItem(Integer.valueOf(tag));
				TodoMethod.openPackage((Activity) getContext(), item);
				break;
			}
			}
		}
	};

	/**
	 * Keeps the delete selection in step with each checkbox, enables delete when one or more items
	 * are selected, and shows unselect-all once the selection covers every item.
	 */
	private final CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer) buttonView.getTag(R.id.position);
			if (isChecked) {
				vibeInfo.addToDelete(position);
			} else {
				vibeInfo.removeFromDelete(position);
			}
			ActionBar bar = ((Activity) getContext()).getActionBar();
			ViewControl.setViewEnabled(ActionBarHolder.getDelete(bar), vibeInfo.getDeleteItems().size() > 0);
			boolean unselectAll = (vibeInfo.getDeleteItems().size() >= getCount());
			ActionBarHolder.getSelectAll(bar).setText(unselectAll ? R.string.unselect_all : R.string.select_all);
			ActionBarHolder.getSelectAll(bar).setCompoundDrawablesWithIntrinsicBounds(
					getContext().getResources().getDrawable(
							unselectAll ? R.drawable.asus_ep_unselect_all : R.drawable.asus_ep_select_all), null,
					null, null);
		}
	};

	/**
	 * msg.obj is the download id and arg1 the progress: below 0 shows an error and resets to
	 * start, 100 or more finishes, anything else updates the bar.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			long id = (Long) msg.obj;
			View v = view.findViewWithTag(DOWNLOADING + id);
			if (v != null) {
				int process = msg.arg1;
				ContentItemHolder holder = new ContentItemHolder(v);
				if (process < 0) {
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
					holder.setProgressVisible(View.GONE);
					ViewControl.setViewBack(holder.getvTodo(), R.xml.d_asus_ep_start_downloading);
				} else if (process >= 100) {
					holder.setProgressVisible(View.GONE);
					boolean offerInstall = false;
					// A finished download offers install only if its local file has an apk type
					// and its package is not installed; otherwise it shows play.
					Cursor cur = DownloadUtil.getInstance().queryDownloadById(id);
					if (Tools.openCursor(cur)) {
						String filePath = cur.getString(cur.getColumnIndex("local_filename"));
						boolean isApk = "apk".equals(FileType.getFileType(filePath));
						if (isApk) {
							Context context = getContext();
							String packageName = PubMethod.getAPKPackageName(context, filePath);
							if (!PubMethod.isInstalledAPK(context, packageName)) {
								offerInstall = true;
							}
						}
					}
					Tools.closeCursor(cur);
					ViewControl.setViewBack(holder.getvTodo(), offerInstall ? R.xml.d_asus_ep_install : R.xml.d_asus_ep_play);
				} else {
					holder.setProgress(process);
				}
			}
		}
	};

}
