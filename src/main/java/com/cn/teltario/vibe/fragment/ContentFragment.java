/*
 * Shows one page of catalogue content in a ContentAdapter and fetches it through AsyncTaskFactory
 * requests whose parameters live in the bundle field. A normal load writes the category and row
 * range into that bundle. For web content in thumbnail mode it then pages forward one block at a
 * time while loadingNext and requestOk allow it. In search mode, getSearchBundle and
 * loadingSearchItems chain one request per entry of InitData.SEARCH_SEQUENCE until getSearchBundle
 * returns null. The paging and search state is saved in onSaveInstanceState and read back in
 * onCreate, and onResume uses refreshCode and the item count to choose between a global refresh, a
 * reload or a redraw.
 */
package com.cn.teltario.vibe.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.adapter.ContentAdapter;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.bean.VibeInfo;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.api.SearchAllContent;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.util.AsyncTaskFactory;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.Tools;
import com.cn.teltario.vibe.util.ViewControl;

import java.util.ArrayList;
import java.util.List;

public class ContentFragment extends Fragment {

	public static final String TAG = "ContentFragment";
	
	private View view;
	/**
	 * Shown when the adapter holds no rows (see notifyDataSetChanged) and hidden while a request
	 * runs.
	 */
	protected TextView emptyView;
	/**
	 * Press reader panel, shown instead of the list when the current tab is the news paper one.
	 */
	private View pressReader;
	/**
	 * Progress view, made visible in each request's pre-execute step and hidden when the result
	 * arrives or the search chain ends.
	 */
	private View loading;
	
	protected ContentAdapter adapter;
	/**
	 * Rows kept across recreation: saved as a parcelable list in onSaveInstanceState, read back in
	 * onCreate and handed to the adapter there.
	 */
	protected ArrayList<Parcelable> items;
	/**
	 * Activity-wide state taken from the Vibe host in onAttach, so it is set before onCreate runs.
	 * Read for search mode, current category, edit mode, sort order and the download cursor.
	 */
	protected VibeInfo vibeInfo;
	
	// try to avoid be reset in memory restart. 
	// if value not equal, it means the view already in memory, no need to refresh
	private int refreshCode = InitData.RefCode;
	
	/**
	 * Parameters of the latest request. Paging advances its firstcontent and lastcontent in place,
	 * and getSearchBundle rewrites its category for each search step.
	 */
	protected Bundle bundle;
	/**
	 * Set only after a successful response that filled a whole page while the adapter was below
	 * its cap; loadingNextData does nothing while it is false.
	 */
	protected boolean loadingNext = false;
	/**
	 * False from the pre-execute step until the result arrives. While it is false, loadingNextData
	 * resends the same row range instead of advancing it.
	 */
	protected boolean requestOk = false;
	/**
	 * Position in InitData.SEARCH_SEQUENCE. It is reset to 0 when a search starts and only moves
	 * forward inside getSearchBundle.
	 */
	private int searchCategoryIndex = 0;

	public List<Parcelable> getItems() {
		return items;
	}
	
	/**
	 * Appends to the list, creating it if needed; a null list is ignored.
	 */
	public void addItems(List<? extends Parcelable> newItems) {
		if (newItems != null) {
			if (items == null) {
				items = new ArrayList<Parcelable>();
			}
			items.addAll(newItems);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Replaces the contents of the same list object rather than assigning a new one. A null
	 * argument leaves the list as it is, and an empty one clears it.
	 */
	public void setItems(List<? extends Parcelable> newItems) {
		if (newItems != null) {
			if (items == null) {
				items = new ArrayList<Parcelable>();
			} else {
				items.clear();
			}
			
			items.addAll(newItems);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * Unlike addItems and setItems, this does not notify the adapter.
	 */
	public void clearItems() {
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * Besides refreshing the adapter, enables the action bar edit and sort controls only when
	 * there is at least one row. Otherwise it shows the empty text. Needs an attached activity and
	 * a created view.
	 */
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
		ActionBar bar = getActivity().getActionBar();
		if (adapter.getCount() > 0) {
			emptyView.setVisibility(View.GONE);
			ViewControl.setViewEnabled(ActionBarHolder.getEdit(bar), true);
			ViewControl.setSpinnerEnabled(ActionBarHolder.getSort(bar), true);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			ViewControl.setViewEnabled(ActionBarHolder.getEdit(bar), false);
			ViewControl.setSpinnerEnabled(ActionBarHolder.getSort(bar), false);
		}
	}
	
	/**
	 * Subclasses return their InitData mode. The value decides paging in loadingNextData, whether
	 * pages accumulate, and the control visibility set in onActivityCreated.
	 */
	public int getFragmentMode() {
		return -1;
	}
	
	/**
	 * Hook run when the download cursor data changes and from onResume. It does nothing here.
	 */
	public void invalidateShowChildView() {
	}
	
	public Bundle getBundle() {
		return bundle;
	}
	
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
	
	public boolean isLoadingNext() {
		return loadingNext;
	}
	
	public void synRefreshCode() {
		refreshCode = InitData.RefCode;
	}

	public void loadingItems() {
		loadingItems(bundle);
	}
	
	public void loadingItems(Bundle bd) {
		if (vibeInfo.onSearch) {
			searchCategoryIndex = 0;
			SearchAllContent.stop();
			// Passing ALL_COUNT as the response count means the first category in the sequence is
			// never treated as exhausted, so a request is built for it.
			loadingSearchItems(getSearchBundle(bd, InitData.ALL_COUNT), true);
		} else {
			loadingItems(bd, true);
		}
	}
	
	private View.OnClickListener onPressReaderStart = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TodoMethod.openPressReader(getActivity());
		}
	};
	
	/**
	 * Builds the request in bd and, if the user is logged in, queues it. A null bd does nothing. A
	 * first load also sets content type, price and the first row range.
	 */
	public void loadingItems(Bundle bd, final boolean isFirst) {
		if (bd != null) {
			bd.putInt(InitData.TAG_REQUEST_ID, vibeInfo.currentCategoryId);
			bd.putInt("tag_mode", getFragmentMode());
			bd.putString("logF", LogFlag.getLogFlag(!isFirst));
			
			if (isFirst) {
				bd.putString("contenttype", GeneralRequest.getContentType(vibeInfo.currentCategoryId));
				bd.putString("contentprice", GeneralRequest.getContentPrice(0));
				bd.putString("firstcontent", String.valueOf(1));
				// For example, the first page asks for rows 1 to ALL_COUNT, and loadingNextData
				// then moves the range to ALL_COUNT+1 to 2*ALL_COUNT.
				bd.putString("lastcontent", String.valueOf(InitData.ALL_COUNT));
			}
			
			// Stored so that loadingNextData and onSaveInstanceState work on the parameters just
			// sent.
			bundle = bd;
			if (checkLogin()) {
				if (getString(R.string.news_paper).equals(bd.getString("tag_current"))) {
					// for news and magazine, no need request
					adapter.clear();
					pressReader.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					// Only a first load clears the adapter, so follow-up pages can be appended to
					// what is already shown.
					AsyncTaskFactory.getInstance().addSyncTask(new AsyncTaskFactory.IPreExecuteCallback() {
						@Override
						public void preExecuteCallback() {
							if (isFirst) {
								adapter.clear();
							}
							requestOk = false;
							pressReader.setVisibility(View.GONE);
							emptyView.setVisibility(View.GONE);
							loading.setVisibility(View.VISIBLE);
						}
					}, null, new AsyncTaskFactory.IResultCallback() {	
						@Override
						public void resultCallback(AsyncTaskFactory.AsyncResult result) {
							loading.setVisibility(View.GONE);
							requestOk = true;
							BaseInfo.log(TAG, "responseStatus = " + result.responseStatus +
									", responseCount = " + result.responseCount +
									", size = " + result.size);
							// Only a zero status changes the list; any other status goes straight
							// to the refresh below.
							if (result.responseStatus == 0) {
								// True only when a full page came back, meaning more rows may
								// exist, and the list is below its cap of 5000 rows.
								loadingNext = (result.responseCount >= InitData.ALL_COUNT) && (adapter.getCount() < InitData.MAX_ITEM_ADAPTER_COUNT);
								// An empty result, or reaching the cap, hands over to
								// loadingNextData, which asks for no more once the cap is reached.
								if (result.size > 0 && adapter.getCount() < InitData.MAX_ITEM_ADAPTER_COUNT) {
									// Web content in thumbnail mode keeps earlier pages. Every
									// other mode replaces the list with this result.
									if (Tools.webContent(vibeInfo.currentCategoryId) && getFragmentMode() == InitData.MODE_THUMBNAIL) {
										adapter.addAll(result.items);
									} else {
										adapter.clear();
										adapter.addAll(result.items);
									}
								} else {
									loadingNextData();
								}
							}
							
							try {
								// this exception cause by if AsyncTaskFactory delay callback
								// tackle it at the other hand, here make a crash protect
								notifyDataSetChanged();
							} catch(Exception e) {
							}
						}
					}, bd);
				} 
			}
		}
	}
	
	/**
	 * Each result callback computes the next search bundle and calls this method again, so the
	 * categories are fetched one after another on a single chain. A null bd ends the chain: it
	 * hides the loading view, shows the empty text if nothing was found and resets the search
	 * text.
	 */
	public void loadingSearchItems(Bundle bd, final boolean isFirst) {
		if (bd == null) {
			// search sequence finished
			loading.setVisibility(View.GONE);
			emptyView.setVisibility(adapter.getCount()>0?View.GONE:View.VISIBLE);
			try {
				(((ContentControlFragment)getFragmentManager().findFragmentById(R.id.content_control)))
					.setSearchText(R.string.searchText);
			} catch(Exception e) {
			}
		} else {
			// Kept so that the callback's getSearchBundle compares against the category that was
			// just requested.
			bundle = bd;
			AsyncTaskFactory.getInstance().addSyncTask(new AsyncTaskFactory.IPreExecuteCallback() {
				@Override
				public void preExecuteCallback() {
					if (isFirst) {
						adapter.clear();
					}
					emptyView.setVisibility(View.GONE);
					loading.setVisibility(View.VISIBLE);
				}
			}, null, new AsyncTaskFactory.IResultCallback() {
				@Override
				public void resultCallback(AsyncTaskFactory.AsyncResult result) {
					BaseInfo.log(TAG, "responseStatus = " + result.responseStatus +
							", responseCount = " + result.responseCount +
							", size = " + result.size);
					if (adapter.getCount() < InitData.MAX_ITEM_ADAPTER_COUNT) {
						if (result.size > 0) {
							adapter.addAll(result.items);
						}
						// The response count tells getSearchBundle whether a featured or all
						// category came back short and should be left behind.
						loadingSearchItems(getSearchBundle(bundle, result.responseCount), false);
					} else {
						// At the cap the chain ends as a used-up sequence does.
						loadingSearchItems(null, false);
					}
				}
			}, bd);
		}
	}

	/**
	 * Pages only when the last response was a full page, the category is web content and the mode
	 * is thumbnail. Needs a lastcontent value in the bundle, which the first load sets; without it
	 * Integer.valueOf throws.
	 */
	public void loadingNextData() {
		if (loadingNext && Tools.webContent(vibeInfo.currentCategoryId) && getFragmentMode() == InitData.MODE_THUMBNAIL) {
			BaseInfo.log(TAG, "requestOk = " + requestOk);
			if (requestOk) {
				int last = Integer.valueOf(bundle.getString("lastcontent"));
				bundle.putString("firstcontent", String.valueOf(last+1));
				bundle.putString("lastcontent", String.valueOf(last+InitData.ALL_COUNT));
			}
			loadingItems(bundle, false);
		}
	}
	
	/**
	 * to control show login or loading page<p>
	 * showLoading = true. show loading page<p>
	 * showLoading = false. show login page
	 */
	public boolean checkLogin() {
		LoginFragment lf = (LoginFragment) getFragmentManager().findFragmentByTag("LoginFragment");
		boolean showLoading = true;
		if (Tools.needLogin(vibeInfo)) {
			// for config change, with rotation cause login fragment duplicate
			// so check the login fragment for dismiss
			// it can go to login for logged out, and exit
			AsyncTaskFactory.getInstance().cancelTask();
			loading.setVisibility(View.GONE);
			
			adapter.clear();
			pressReader.setVisibility(View.GONE);
			// The adapter is now empty, so this shows the empty text and disables the edit and
			// sort controls.
			notifyDataSetChanged();
			showLoading = false;
			
			if (lf == null) {
				lf = new LoginFragment();
				lf.show(getFragmentManager(), "LoginFragment");
			}
		} else {
			// Logged in: close any login dialog left over from before, and report true so the
			// caller sends its request.
			if (lf != null) {
				lf.dismiss();
			}
		}
		return showLoading;
	}
	
	/**
	 * Writes the request for the current SEARCH_SEQUENCE entry into bd, or returns null when bd is
	 * null or the sequence is used up. Every recursive call comes after the index has been
	 * increased, so the recursion ends. Trace: at ID_FEATURED, a previous request for ID_FEATURED
	 * with fewer than ALL_COUNT rows moves the index on; if the next entry is ID_ALL, the bundle's
	 * id differs from it, so an ID_ALL request is written.
	 */
	public Bundle getSearchBundle(Bundle bd, int responseCount) {
		BaseInfo.log(TAG, "searchCategoryIndex = " + searchCategoryIndex);
		if (bd != null && searchCategoryIndex < InitData.SEARCH_SEQUENCE.length) {
			int searchCategory = InitData.SEARCH_SEQUENCE[searchCategoryIndex];
			switch(searchCategory) {
			case InitData.ID_FEATURED:
			case InitData.ID_ALL:
				int cateId = bd.containsKey(InitData.TAG_REQUEST_ID) ? 
						bd.getInt(InitData.TAG_REQUEST_ID) : -1;
				// The same category stays current until one of its own responses comes back
				// shorter than a full page.
				if (cateId == searchCategory && responseCount < InitData.ALL_COUNT) {
					searchCategoryIndex++;
					bd = getSearchBundle(bd, InitData.ALL_COUNT);
				} else {
					bd.putInt(InitData.TAG_REQUEST_ID, searchCategory);
					bd.putString("contenttype", GeneralRequest.getContentType(searchCategory));
					bd.putString("contentprice", GeneralRequest.getContentPrice(0));
				}
				break;
				
			case InitData.ID_CONTENT:
				// Downloaded content and both shop list steps take one request each, and are
				// skipped through recursion when the user is not logged in.
				searchCategoryIndex++;
				if (BaseInfo.getInstance().isLogin()) {
					bd.putInt(InitData.TAG_REQUEST_ID, InitData.ID_CONTENT);
					bd.putInt("tag_sort", vibeInfo.sortBy);
				} else {
					bd = getSearchBundle(bd, InitData.ALL_COUNT);
				}
				break;
				
			case InitData.ID_SHOPLIST_CART:
				searchCategoryIndex++;
				if (BaseInfo.getInstance().isLogin()) {
					// Cart and history both query ID_SHOPLIST and are told apart by tag_shopping.
					bd.putInt(InitData.TAG_REQUEST_ID, InitData.ID_SHOPLIST);
					bd.putInt("tag_shopping", InitData.ID_SHOPLIST_CART);
				} else {
					bd = getSearchBundle(bd, InitData.ALL_COUNT);
				}
				break;
				
			case InitData.ID_SHOPLIST_HISTORY:
				searchCategoryIndex++;
				if (BaseInfo.getInstance().isLogin()) {
					bd.putInt(InitData.TAG_REQUEST_ID, InitData.ID_SHOPLIST);
					bd.putInt("tag_shopping", InitData.ID_SHOPLIST_HISTORY);
				} else {
					bd = getSearchBundle(bd, InitData.ALL_COUNT);
				}
				break;
			}
		} else {
			bd = null;
		}
		return bd;
	}
	
	// requery the download cursor while searching or showing downloads
	private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (!vibeInfo.downloadCursor.isClosed() && (vibeInfo.onSearch || 
					vibeInfo.currentCategoryId == InitData.ID_CONTENT)) {
				vibeInfo.downloadCursor.requery();
			}
		}
	};
	
	// redraw the child views when the download cursor data changes
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			invalidateShowChildView();
		}
	};
	
	/**
	 * In edit mode a tap toggles the row's checkbox. Otherwise only ItemAll rows open
	 * DetailActivity, and taps on other item types are ignored.
	 */
	protected AdapterView.OnItemClickListener onItemClick = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (vibeInfo.editMode) {
				CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
				if (cb != null) {
					cb.setChecked(!cb.isChecked());
				}
			} else {
				if (adapter.getItem(position) instanceof ItemAll) {
					ItemAll item = (ItemAll) adapter.getItem(position);
					Intent i = new Intent(getActivity(), DetailActivity.class);
					i.putExtra(InitData.TAG_ITEM, item);
					startActivityForResult(i, InitData.CODE_REQUEST_DETAIL);	
				}

			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		BaseInfo.log(TAG, "onAttach");
		super.onAttach(activity);
		vibeInfo = ((Vibe)getActivity()).getVibeInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// avoid config change like rotation, Category and Content replace
		// as they carry Fixed bundle, now get them from saved Ins
		if (savedInstanceState == null) {
			bundle = getArguments();
		} else {
			// The restored refreshCode is compared with the global value in onResume to choose
			// between a refresh and a reload.
			refreshCode = savedInstanceState.getInt("refreshCode");
			bundle = savedInstanceState.getBundle("bundle");
			loadingNext = savedInstanceState.getBoolean("loadingNext");
			requestOk = savedInstanceState.getBoolean("requestOk");
			searchCategoryIndex = savedInstanceState.getInt("searchCategoryIndex");
			items = savedInstanceState.getParcelableArrayList("items");
		}
		// Queried again on every create; onResume and onPause attach and detach the observers on
		// this cursor.
		vibeInfo.downloadCursor = DownloadUtil.getInstance().queryInProcess();

		// Ensures the adapter is always built on a non-null list.
		if (items == null) {
			items = new ArrayList<Parcelable>();
		}
		if (adapter == null) {
			adapter = new ContentAdapter(getActivity(), items);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		// Inflated once and cached, so later calls return the same root with its child views.
		if (view == null) {
			view = inflater.inflate(R.layout.content, null);
			emptyView = (TextView)view.findViewById(R.id.empty_text);
			pressReader = view.findViewById(R.id.news_logo);
			loading = view.findViewById(R.id.loading); 
			
			pressReader.findViewById(R.id.news_start).setOnClickListener(onPressReaderStart);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		BaseInfo.log(TAG, "adapter.getCount() = " + adapter.getCount() + 
				", saveIns = false");
		ContentControlFragment ccf = (ContentControlFragment)getFragmentManager()
			.findFragmentById(R.id.content_control);
		// Thumbnail mode shows the return button and spinners on the control fragment; other modes
		// hide them.
		if (getFragmentMode() == InitData.MODE_THUMBNAIL) {
			ccf.setReturnVisible(View.VISIBLE);
			ccf.setSpinnersVisible(View.VISIBLE);
		} else {
			ccf.setSpinnersVisible(View.GONE);
			ccf.setReturnVisible(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseInfo.log(TAG, "onActivityResult requestCode = " + requestCode + 
				", resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		BaseInfo.log(TAG, "onStart");
		super.onStart();	
	}

	@Override
	public void onResume() {
		BaseInfo.log(TAG, "onResume saveIns = false" + 
				", refreshCode = " + (refreshCode != InitData.RefCode));
		super.onResume();
		// Registered here and removed in onPause, so cursor changes reach the fragment only while
		// it is resumed.
		vibeInfo.downloadCursor.registerContentObserver(mContentObserver);
		vibeInfo.downloadCursor.registerDataSetObserver(mDataSetObserver);

		if (refreshCode != InitData.RefCode) {
			TodoMethod.refreshCurrentData(getActivity());
		} else {
			CategoryFragment cf = (CategoryFragment)getFragmentManager()
				.findFragmentById(R.id.category);
			cf.setCategoryEnabled();

			// With no rows, do a full load. A search resumes from the restored index without
			// clearing the list. Web content keeps its rows and only redraws. Other categories
			// reload.
			if (items.size() <= 0) {
				loadingItems(bundle);
			} else {
				if (vibeInfo.onSearch) {
					invalidateShowChildView();
					loadingSearchItems(getSearchBundle(bundle, InitData.ALL_COUNT), false);
				} else {
					if (Tools.webContent(vibeInfo.currentCategoryId)) {
						invalidateShowChildView();
					} else {
						loadingItems();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		BaseInfo.log(TAG, "onPause");
		super.onPause();
		vibeInfo.downloadCursor.unregisterContentObserver(mContentObserver);
		vibeInfo.downloadCursor.unregisterDataSetObserver(mDataSetObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		BaseInfo.log(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Saves the paging and search position along with the rows, so a recreated instance
		// continues from the same point.
		outState.putInt("refreshCode", refreshCode);
		outState.putBundle("bundle", bundle);
		outState.putBoolean("loadingNext", loadingNext);
		outState.putBoolean("requestOk", requestOk);
		outState.putInt("searchCategoryIndex", searchCategoryIndex);
		
		outState.putParcelableArrayList("items", items);
	}

	@Override
	public void onStop() {
		BaseInfo.log(TAG, "onStop");
		super.onStop();	
	}

	@Override
	public void onDestroyView() {
		BaseInfo.log(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		BaseInfo.log(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		BaseInfo.log(TAG, "onDetach");
		super.onDetach();
	}

}
