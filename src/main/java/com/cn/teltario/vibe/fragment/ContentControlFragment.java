/*
 * Drives the header above the content list: the custom action bar, a strip of category title
 * items, three linked filter spinners, search, edit mode and login or logout. A title click,
 * spinner change or sort change ends in sendLoadingItems. That method packs the current choices
 * into a Bundle with buildLoadingBundle and hands it to the fragment tagged "ContentFragment",
 * creating a ListFragment there if none exists. The shared VibeInfo from the host activity holds
 * the category id, sort order, search and edit flags and the delete set that this fragment and its
 * siblings read. onAttach must run before the views are built, and the views must exist before any
 * public method here is called.
 */
package com.cn.teltario.vibe.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.bean.VibeInfo;
import com.cn.teltario.vibe.control.MyCloudInterface;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.APILogInOut;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.api.SearchAllContent;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncTaskFactory;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.Tools;
import com.cn.teltario.vibe.util.ViewControl;
import com.cn.teltario.vibe.view.MainCategoryItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reaches its sibling fragments through the FragmentManager: the list fragment by the tag
 * "ContentFragment" and the category panel by the id R.id.category. Several methods cast and call
 * these without a null check, so both must be present when those methods run.
 */
public class ContentControlFragment extends Fragment {

	private final static String TAG = "ContentControlFragment";
		
	/**
	 * Set in onAttach from the host activity; every action bar widget lookup goes through
	 * ActionBarHolder with this bar.
	 */
	private ActionBar bar;
	/**
	 * State object owned by the host activity and shared with the other fragments. Changes made
	 * here, such as sortBy, onSearch or editMode, are seen by them directly.
	 */
	private VibeInfo vibeInfo;
	
	/**
	 * Kept across onCreateView calls, so the layout is inflated and the title items are added only
	 * once per fragment instance.
	 */
	private View view;
	private View tvReturn;
	private TextView tvTitle;
	private View svTitle;
	private TextView tvSearch;
	private LinearLayout titleView;
	/**
	 * Tag of the selected title item. It is null until the first click, and it is saved and
	 * restored across re-creation. It also serves as the name key for the spinner lists and as
	 * "tag_current" in the loading bundle.
	 */
	private String clickedTag;
	/**
	 * Trimmed query of the last submitted search. It is compared case-insensitively before a new
	 * search starts and reset to "" when search ends.
	 */
	private String searchKey;
	
	private View maincategoryScroll;			
	private LinearLayout maincategoryControl;
	private View shoppingScroll;		
	private LinearLayout shoppingControl;
	private View spinnersView;
	private Spinner spinnerOne;
	private Spinner spinnerTwo;
	private Spinner spinnerThr;
	
	/**
	 * Each of these three holds the value a spinner was just set to in code. The next
	 * onItemSelected that reports the same value clears the field and returns without loading, so
	 * a programmatic restore does not start a duplicate load.
	 */
	private String spinnerSelectedOne;
	private String spinnerSelectedTwo;
	private String spinnerSelectedThr;
	/**
	 * Spinner-two position read back from saved state, with -1 meaning no position. It is only
	 * passed to setSpinnerSelectedPosition during restore.
	 */
	private int spinnerTwoPosition = -1;
		
	public String getClickedTag() {
		return clickedTag;
	}
	
	public void setSearchText(int resource){
		tvSearch.setText(resource);
	}	
	
	public void setSpinnersVisible(int visible){
		spinnersView.setVisibility(visible);
	}
	
	public void setSpinnersVisible(int vOne, int vTwo, int vThr){
		spinnerOne.setVisibility(vOne);
		spinnerTwo.setVisibility(vTwo);
		spinnerThr.setVisibility(vThr);
	}
	
	/**
	 * Showing the return control also shows the path title. For web-content categories the main
	 * category strip is hidden while the return control shows and shown again when it hides. The
	 * title is rebuilt after either change.
	 */
	public void setReturnVisible(int visible){		
		tvReturn.setVisibility(visible);
		svTitle.setVisibility(visible);
		if (Tools.webContent(vibeInfo.currentCategoryId)) {
			maincategoryScroll.setVisibility(visible==View.VISIBLE ? View.GONE : View.VISIBLE);
		}
		setTitleText();		
	}	
		
	/**
	 * Builds the path title only while it is visible, adding the selection of each visible spinner
	 * in order. Example: tag "Music", spinner one showing "Pop", spinner two showing "New" and
	 * spinner three invisible gives the all label followed by " / Music / Pop / New".
	 */
	public void setTitleText(){
		if (svTitle.getVisibility() == View.VISIBLE) {
			String title = getString(R.string.all) + " / " + clickedTag + (spinnerOne.getVisibility()==View.VISIBLE? " / " + spinnerOne.getSelectedItem() : "");
			title += spinnerTwo.getVisibility()==View.VISIBLE? " / " + spinnerTwo.getSelectedItem() : "";
			title += spinnerThr.getVisibility()==View.VISIBLE? " / " + spinnerThr.getSelectedItem() : "";
			BaseInfo.log(TAG, "str = " + title);
			tvTitle.setText(title);
		}
	}
	
	/**
	 * Only visible spinners add their selection, so hiding spinner three drops "tag_third". The
	 * search key is added only while a search is active. For the shopping list, "tag_shopping" is
	 * the cart id when clickedTag equals the cart label and the history id for any other tag.
	 */
	public Bundle buildLoadingBundle(){
		Bundle bd = new Bundle();
		bd.putInt(InitData.TAG_REQUEST_ID, vibeInfo.currentCategoryId);
		bd.putString("tag_current", clickedTag);
		if (spinnerOne.getVisibility()==View.VISIBLE ) bd.putString("tag_first", (String)spinnerOne.getSelectedItem());
		if (spinnerTwo.getVisibility()==View.VISIBLE ) bd.putString("tag_second", (String)spinnerTwo.getSelectedItem());
		if (spinnerThr.getVisibility()==View.VISIBLE ) bd.putString("tag_third", (String)spinnerThr.getSelectedItem());
		if (vibeInfo.onSearch) bd.putString("tag_search", searchKey);
		if (vibeInfo.currentCategoryId == InitData.ID_SHOPLIST)		bd.putInt("tag_shopping", clickedTag.equals(getString(R.string.shoppingcart))?InitData.ID_SHOPLIST_CART:InitData.ID_SHOPLIST_HISTORY);
		bd.putInt("tag_sort", vibeInfo.sortBy);
		return bd;
	}
	
	/**
	 * Handles a click on any title item. titleView's tag holds the category id under which
	 * clickedTag was last chosen. A repeat click on the same item in the same category does
	 * nothing, while the same tag under a new category reloads.
	 */
	private final android.view.View.OnClickListener mCategoryClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String selectedTag = ViewControl.setOneSelectedInParent(titleView, v, clickedTag);
			BaseInfo.log(TAG, "maincategoryClicked tmp = " + selectedTag);
			// This cast relies on onCreateView having set the tag to an Integer before any click
			// can arrive.
			int cateId = (Integer) titleView.getTag();
			if ( clickedTag==null || !clickedTag.equals(selectedTag) || cateId!=vibeInfo.currentCategoryId ){
				clickedTag = selectedTag;
				titleView.setTag(vibeInfo.currentCategoryId);
				// Leaves edit mode first so the delete set from the old list is not applied to the
				// new one.
				if (vibeInfo.editMode) setEditModeEnabled(false);
				ContentFragment cf = (ContentFragment) getFragmentManager().findFragmentByTag("ContentFragment");
				// In thumbnail mode only spinner one is refilled and the load is left to the
				// spinner callbacks. In other modes the list loads directly.
				if (cf !=null && cf.getFragmentMode() == InitData.MODE_THUMBNAIL) {
					ViewControl.invalidateSpinners(spinnerOne, RespVibeAuthDB.getSPNameList(clickedTag));											
				}else{					
					sendLoadingItems();
				}				
			}
		}
	};	
	
	/**
	 * Shared by the action bar buttons and the return control, and dispatched on the view id.
	 */
	private final View.OnClickListener mOnclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.account:
				// The button label picks the action: the login label opens the login dialog, and
				// any other label logs out.
				String tx = ((Button)v).getText().toString();
				logInOut(tx.equals(getString(R.string.login)));
				break;
			case R.id.edit:
				setEditModeEnabled(true);				
				break;
			case R.id.select_all:
				String text = ((TextView)v).getText().toString();
				// The label picks the action: the select-all label marks every row, and any other
				// label clears the marks.
				setEditSelectAll(text.equals(getString(R.string.select_all)));
				break;
			case R.id.delete:
				// Deletion runs only after the user confirms in the message dialog.
				MessageFragment mf = MessageFragment.newInstance(R.string.deleteMessage);
				mf.setOnButtonClicked(new MessageFragment.ButtonCallBack() {					
					@Override
					public void doButtonClick() {
						deleteItems();
					}
				});
				mf.show(getFragmentManager(), "MessageFragment");
				break;
			case R.id.done:
				setEditModeEnabled(false);
				break;
			case R.id.tv_d_category:
				CategoryFragment caf =((CategoryFragment)getFragmentManager().findFragmentById(R.id.category));		
				// Shows the category panel with a fade when it is hidden; when it is already shown
				// the click does nothing.
				if ( caf.isHidden() ) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
					ft.show(caf).commit();
				}
				break;
			case R.id.tv_return:								
				getActivity().onBackPressed();
				break;
			}
		}
	};
	
	/**
	 * Cascades the spinners. Spinner one refills spinner two. Spinner two either opens and fills
	 * spinner three or loads. Spinner three loads. The sort spinner stores its position in sortBy
	 * and reloads only when the position changed.
	 */
	private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
			case R.id.sort:
				if (position != vibeInfo.sortBy) {
					vibeInfo.sortBy = position;
					sendLoadingItems();
				}
				break;
			case R.id.spinner_one:
				BaseInfo.log( TAG, "spinnerOne position = " + position + ", get(position) = " + spinnerOne.getItemAtPosition(position) );
				String selection = (String) spinnerOne.getItemAtPosition(position);
				// A match with the value just set in code is swallowed once; the field is cleared
				// so a later real choice of the same value goes through.
				if (spinnerSelectedOne != null && spinnerSelectedOne.equals(selection)) {
					spinnerSelectedOne = null;
					break;
				}				
				// Spinner one never loads by itself. It only replaces spinner two's list with the
				// subcategories for the new choice.
				ViewControl.invalidateSpinners(spinnerTwo, 
						TodoMethod.buildSubcategory(vibeInfo.currentCategoryId, clickedTag, selection), null);
				
				break;
			case R.id.spinner_two:
				BaseInfo.log( TAG, "spinnerTwo position = " + position + ", get(position) = " + spinnerTwo.getItemAtPosition(position) );
				String selectionTwo = (String) spinnerTwo.getItemAtPosition(position);
				if (spinnerSelectedTwo != null && spinnerSelectedTwo.equals(selectionTwo)) {
					spinnerSelectedTwo = null;
					break;
				}
								
				String sOne = (String) spinnerOne.getSelectedItem();	
				// For a featured choice spinner three is shown and filled, and loading waits for
				// its selection. For other choices it is made INVISIBLE, which keeps its layout
				// space, and the list loads without a third tag.
				if ( TodoMethod.isFeatured(clickedTag, sOne, position)) {
					spinnerThr.setVisibility(View.VISIBLE);
					ViewControl.invalidateSpinners(spinnerThr, 
							RespVibeAuthDB.getSubCategoryNameList(clickedTag, sOne, GeneralRequest.getContentType(0)), null);
				} else {
					spinnerThr.setVisibility(View.INVISIBLE);					
					sendLoadingItems();					
				}		
				
				break;
			case R.id.spinner_thr:
				BaseInfo.log( TAG, "spinnerThr position = " + position + ", get(position) = " + spinnerThr.getItemAtPosition(position) );
				String selectionThr = (String) spinnerThr.getItemAtPosition(position);
				if (spinnerSelectedThr != null && spinnerSelectedThr.equals(selectionThr)) {
					spinnerSelectedThr = null;
					break;
				}				
				sendLoadingItems();
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			switch (parent.getId()) {
			case R.id.spinner_one:
				BaseInfo.log(TAG, "spinnerOne onNothingSelected");
				ViewControl.invalidateSpinners(spinnerTwo, null);
				break;
			case R.id.spinner_two:
				BaseInfo.log(TAG, "spinnerTwo onNothingSelected");
				if (spinnerThr.getVisibility()==View.VISIBLE) {
					ViewControl.invalidateSpinners(spinnerThr, null);
				}else {
					sendLoadingItems();
				}								
				break;
			case R.id.spinner_thr:
				BaseInfo.log(TAG, "spinnerThr onNothingSelected");
				sendLoadingItems();
				break;
			}
		}
	};	
	
	/**
	 * The two shorter overloads pass -1 for indexTwo, which means no positional override for
	 * spinner two.
	 */
	public void setSpinnerSelectedPosition(String selectedOne) {
		setSpinnerSelectedPosition(selectedOne, null, null, -1);
	}
	
	public void setSpinnerSelectedPosition(String selectedOne, String selectedTwo) {
		setSpinnerSelectedPosition(selectedOne, selectedTwo, null, -1);
	}
	
	/**
	 * Rebuilds all three lists from stored names, as on restore. A non-negative indexTwo that
	 * differs from the name-based position is then applied. Spinner three is filled and shown only
	 * when isFeatured holds for indexTwo.
	 */
	public void setSpinnerSelectedPosition(String selectedOne, String selectedTwo, String selectedThr, int indexTwo) {
		
		BaseInfo.log(TAG, "selectedOne = " + selectedOne + ", selectedTwo = " + selectedTwo + 
				", selectedThr = " + selectedThr + ", indexTwo = " + indexTwo);
		ViewControl.invalidateSpinners(spinnerOne, RespVibeAuthDB.getSPNameList(clickedTag), selectedOne);
		ViewControl.invalidateSpinners(spinnerTwo, 
				TodoMethod.buildSubcategory(vibeInfo.currentCategoryId, clickedTag, selectedOne), selectedTwo);
		
		if (indexTwo >= 0  && indexTwo != spinnerTwo.getSelectedItemPosition()) {
			spinnerTwo.setSelection(indexTwo);
		}		
		if ( TodoMethod.isFeatured(clickedTag, selectedOne, indexTwo)) {
				ViewControl.invalidateSpinners(spinnerThr, 
						RespVibeAuthDB.getSubCategoryNameList(clickedTag, selectedOne, GeneralRequest.getContentType(0)), selectedThr);
				setSpinnersVisible(Spinner.VISIBLE,Spinner.VISIBLE,Spinner.VISIBLE);
			} else {
				setSpinnersVisible(Spinner.VISIBLE,Spinner.VISIBLE,Spinner.INVISIBLE);
			} 
		// Records what each spinner now shows so the selection callbacks caused by the rebuild are
		// swallowed. A null argument falls back to the spinner's current item, and spinner three
		// records null while it is hidden.
		spinnerSelectedOne = selectedOne==null? (String)spinnerOne.getSelectedItem() : selectedOne;
		spinnerSelectedTwo = selectedTwo==null? (String)spinnerTwo.getSelectedItem() : selectedTwo;
		spinnerSelectedThr = spinnerThr.getVisibility() == Spinner.VISIBLE ? (selectedThr==null? (String)spinnerThr.getSelectedItem():selectedThr) : null;
	}
	
	/**
	 * Clears the delete set on both entry and exit. It then refreshes the options menu
	 * (onPrepareOptionsMenu empties it in edit mode), the action bar, the category panel and the
	 * list rows. The content fragment must exist, because its result is used without a check.
	 */
	public void setEditModeEnabled(boolean enabled) {
		vibeInfo.editMode = enabled;
		vibeInfo.clearDeleteItems();
		getActivity().invalidateOptionsMenu();
		ActionBarHolder.invalidateActionBar(vibeInfo, bar);
		((CategoryFragment) getFragmentManager().findFragmentById(R.id.category)).setCategoryEnabled();
		( (ContentFragment)getFragmentManager().findFragmentByTag("ContentFragment") ).invalidateShowChildView();
	}
	
	/**
	 * Enabling while a search is already running reloads the existing list with the new key.
	 * Enabling from normal browsing puts a fresh ListFragment on the back stack. Disabling stops
	 * the search, cancels the running task and pops that entry, so the earlier content returns.
	 */
	public void setSearchingEnabled(boolean enabled) {
		BaseInfo.log(TAG, "setSearchingEnabled enabled = " + enabled);
		if (enabled) {
			tvSearch.setText(R.string.searching);
			tvSearch.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
			if (vibeInfo.onSearch) {
				ContentFragment lf = (ContentFragment) getFragmentManager().findFragmentByTag("ContentFragment");
				lf.loadingItems(buildLoadingBundle());
			} else {
				// onSearch is set before buildLoadingBundle is called, so the new list's arguments
				// include "tag_search".
				vibeInfo.onSearch = enabled;	
				getActivity().invalidateOptionsMenu();	
				ContentFragment lf = new ListFragment();
				lf.setArguments(buildLoadingBundle());
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.content_fragment, lf, "ContentFragment");
				ft.addToBackStack("ListFragment");
				ft.commit();
			}						
		} else {
			vibeInfo.onSearch = enabled;
			// The key is emptied so the next submit of the previous query is not rejected as a
			// repeat.
			searchKey = "";
			tvSearch.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			ActionBarHolder.getSearch(bar).setQuery("", false);
			ActionBarHolder.getSearch(bar).setIconified(true);
			SearchAllContent.stop();
			AsyncTaskFactory.getInstance().cancelTask();		
			getFragmentManager().popBackStackImmediate();
		}		
		((CategoryFragment) getFragmentManager().findFragmentById(R.id.category)).setCategoryEnabled();
	}
	
	/**
	 * Select-all marks every index of the current list. For example, a list of 3 items adds 0, 1
	 * and 2 to the delete set. Either branch ends by redrawing the rows so the marks show.
	 */
	public void setEditSelectAll(boolean selectedAll){
		ContentFragment cf = (ContentFragment) getFragmentManager().findFragmentByTag("ContentFragment");
		if (selectedAll) {
			for (int i = 0, size = cf.getItems().size(); i < size; i++) {
				vibeInfo.addToDelete(i);
			}
		}else vibeInfo.clearDeleteItems();
		cf.invalidateShowChildView();			
	}
	
	/**
	 * Logging out raises the refresh code, signs out of both account services and closes both
	 * players. It then lets the list sync the new refresh code. A category that needs login has
	 * its list emptied in place; any other category reloads.
	 */
	public void logInOut(boolean login) {
		if (login) {
			LoginFragment lf = new LoginFragment();
			lf.show(getFragmentManager(), "LoginFragment");
		} else {
			InitData.incRefCode();
			// The account service is told before LogOut clears the user name that it reads.
			MyCloudInterface.logout();
			APILogInOut.logOut();
			PubMethod.closeContentPlayer(getActivity());
			PubMethod.closeMusicPlayer(getActivity());
			ContentFragment cf = (ContentFragment) getFragmentManager().findFragmentByTag("ContentFragment");
			cf.synRefreshCode();
			if (Tools.needLogin(vibeInfo)) {
				cf.getItems().clear();
				cf.notifyDataSetChanged();
			} else {
				sendLoadingItems();
			}						
			((CategoryFragment) getFragmentManager().findFragmentById(R.id.category)).setCategoryEnabled();
			ActionBarHolder.invalidateActionBar(vibeInfo, bar);			
		}
	}
	
	/**
	 * The removal runs inside ProcessFragment's doProcess callback; doHandler then refreshes the
	 * list and leaves edit mode, which also clears the delete set.
	 */
	public void deleteItems() {
		final ContentFragment cf = (ContentFragment) getFragmentManager().findFragmentByTag("ContentFragment");		
		ProcessFragment pf = ProcessFragment.newInstance(R.string.delete);
		pf.setProcessCallBack(new ProcessFragment.ProcessCallBack() {					
			@Override
			public void doProcess() {		
				List<Parcelable> items = cf.getItems();
				List<ItemAll> toDelete = new ArrayList<ItemAll>();
				try {
					List<Integer> deleteIndices =	vibeInfo.getDeleteItems();
					int size = items.size();
					// Maps the marked indices to items. The loop stops at the first index that is
					// not below the list size.
					for (int  i: deleteIndices) {
						if (i >= size) break;
						ItemAll item = (ItemAll) items.get(i);
						toDelete.add(item);						
					}
					// The rows leave the in-memory list before the database calls, which then
					// receive the same toDelete items.
					items.removeAll(toDelete);		
					if (vibeInfo.currentCategoryId == InitData.ID_CONTENT) {
						for (ItemAll deletedItem : toDelete) {
							// For saved content other than favorites, the matching row's "idindm"
							// column holds a download id. A value of 0 or more is removed from the
							// download queue before the row is deleted.
							if (!clickedTag.equals(getString(R.string.favorite))) {
								Cursor cur = DataBaseAdapter.getInstance().queryMyContentTable(deletedItem.getUserid(), deletedItem.getItemid());
								if (Tools.openCursor(cur)) {
									long downloadId = cur.getLong(cur.getColumnIndex("idindm"));
									if (downloadId >= 0) {
										DownloadUtil.getInstance().removeFromDownload(downloadId);
									}
								}
								Tools.closeCursor(cur);						
							} 
						}												
					}
					// The database table is chosen by category and tag: favorites or saved content
					// for the content category, and cart or history for the shopping list.
					if (vibeInfo.currentCategoryId == InitData.ID_CONTENT) {	
						if (clickedTag.equals(getString(R.string.favorite))) {
							DataBaseAdapter.getInstance().deleteMyFavorite(toDelete);
						}else{
							DataBaseAdapter.getInstance().deleteMyContent(toDelete);
						}
					}else if (vibeInfo.currentCategoryId == InitData.ID_SHOPLIST) {
						if (clickedTag.equals(getString(R.string.shoppingcart))) {
							DataBaseAdapter.getInstance().deleteShoppingCart(toDelete);
						}else{
							DataBaseAdapter.getInstance().deleteHistory(toDelete);
						}
					}
				} catch (Exception e) {}				
			}
		});
		pf.setHandlerCallBack(new ProcessFragment.HandlerCallBack() {					
			@Override
			public void doHandler() {
				cf.notifyDataSetChanged();
				setEditModeEnabled(false);
			}
		});
		pf.show(getFragmentManager(), "ProcessFragment");
	}
	
	public void invalidateViewsByCategory(String tag) {
		invalidateViewsByCategory(vibeInfo.currentCategoryId, tag);
	}
		
	/**
	 * Switches the header to another category. It leaves thumbnail mode by popping the back stack,
	 * except for web content. It then shows the matching strip, picks a default tag when none is
	 * given, and clicks that title item so mCategoryClicked performs the load.
	 */
	public void invalidateViewsByCategory(int categoryid, String tag) {
		ActionBarHolder.invalidateActionBar(vibeInfo, bar);
		
		ContentFragment cf = (ContentFragment) getFragmentManager().findFragmentByTag("ContentFragment");
		// cf may be null before the first list exists, so the check guards the mode lookup.
		if (cf !=null && cf.getFragmentMode() == InitData.MODE_THUMBNAIL && !Tools.webContent(categoryid)) {
			getFragmentManager().popBackStackImmediate();
		}
		
		switch (categoryid) {
		case InitData.ID_FEATURED:
		case InitData.ID_ALL:
			maincategoryScroll.setVisibility(View.VISIBLE);
			shoppingScroll.setVisibility(View.GONE);
			// Default tag per category: 0 and 1 take the first main category item, 3 the shopping
			// cart, 2 the favorite. Other ids keep tag as passed.
			if (tag == null && maincategoryControl.getChildCount() > 0) {
				tag = (String) maincategoryControl.getChildAt(0).getTag();
			}
			break;
		case InitData.ID_SHOPLIST:
			maincategoryScroll.setVisibility(View.GONE);
			shoppingScroll.setVisibility(View.VISIBLE);
			if (tag == null) tag = getString(R.string.shoppingcart);
			break;
		case InitData.ID_CONTENT:
			maincategoryScroll.setVisibility(View.GONE);
			shoppingScroll.setVisibility(View.GONE);
			if (tag == null) tag = getString(R.string.favorite);
			break;		
		}
		
		// When no title item carries this tag, nothing is clicked and no load starts.
		View v = titleView.findViewWithTag(tag);
		if (v != null) {
			v.performClick();
		}		
	}
	
	/**
	 * The title is refreshed before each load. The first call creates the list fragment without a
	 * back stack entry, so back does not return to an empty pane.
	 */
	private void sendLoadingItems() {
		setTitleText();
		ContentFragment cf = (ContentFragment) getFragmentManager().findFragmentByTag("ContentFragment");
		if (cf==null) {
			cf = new ListFragment();
			cf.setArguments(buildLoadingBundle());
			getFragmentManager().beginTransaction().replace(R.id.content_fragment, cf, "ContentFragment").commit();
		}else {
			cf.loadingItems(buildLoadingBundle());
		}					
	}
	
	/**
	 * Wires the custom action bar: the buttons go to the shared click listener, the optional sort
	 * spinner is filled from the sort_by array at the current sortBy, and the search view gets its
	 * icons and listeners.
	 */
	private void initActionBar(){
		ViewControl.setViewOnClickListener( ActionBarHolder.getLogInOut(bar), mOnclickListener);
		ViewControl.setViewOnClickListener( ActionBarHolder.getEdit(bar), mOnclickListener );
		ViewControl.setViewOnClickListener( ActionBarHolder.getSelectAll(bar), mOnclickListener );
		ViewControl.setViewOnClickListener( ActionBarHolder.getDelete(bar), mOnclickListener);
		ViewControl.setViewOnClickListener( ActionBarHolder.getDone(bar), mOnclickListener);
		ViewControl.setViewOnClickListener( ActionBarHolder.getActionCategory(bar), mOnclickListener);
				
		Spinner sort = ActionBarHolder.getSort(bar);
		// The sort spinner may be absent from the action bar, so it is only filled when present.
		if (sort != null) {						
			ViewControl.invalidateSpinners(sort, Tools.array2List(getResources().getStringArray(R.array.sort_by)), vibeInfo.sortBy);
			sort.setOnItemSelectedListener(mOnItemSelectedListener);
		}
		
		SearchView search = ActionBarHolder.getSearch(bar);
		changeSearchIcon(search);		
		// An active search is shown again in the re-created search view with its saved key.
		if ( vibeInfo.onSearch ) {
			search.setIconified(false);
			search.setQuery(searchKey, false);
		}
		// Closing the search view ends an active search and shows the other action bar items
		// again; opening it hides them. Returning false keeps the search view's own close
		// handling.
		search.setOnCloseListener( new SearchView.OnCloseListener() {			
			@Override
			public boolean onClose() {
				BaseInfo.log(TAG, "setOnCloseListener");
				if (vibeInfo.onSearch) setSearchingEnabled(false);
				ActionBarHolder.invalidateSearchActionBar(vibeInfo.currentCategoryId,bar, View.VISIBLE);
				return false;
			}
		});
		search.setOnSearchClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				BaseInfo.log(TAG, "setOnSearchClickListener");
				ActionBarHolder.invalidateSearchActionBar(vibeInfo.currentCategoryId,bar, View.GONE);
			}
		});		
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {			
			@Override
			public boolean onQueryTextSubmit(String query) {
				BaseInfo.log(TAG, "onQueryTextSubmit query = " + query + ", searchKey = " + searchKey);
				// A search starts only for a non-empty trimmed key that differs, ignoring case,
				// from the current one. With searchKey "Jazz", a submit of " jazz " becomes "jazz"
				// and is ignored. The keyboard is closed in every case.
				String key = query.trim();
				if (Tools.strAvailable(key) && !key.equalsIgnoreCase(searchKey)) {
					searchKey = key;					
					setSearchingEnabled(true);
				}							
				PubMethod.closeIME(getActivity());	
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String str) {						
				BaseInfo.log(TAG, "onQueryTextChange");
				return false;
			}
		});
	}
	
	/**
	 * Replaces the search view's icons by walking its children at fixed indices, with different
	 * paths on API 14 and above. Any lookup or cast failure is logged and the default icons stay.
	 */
	private void changeSearchIcon(SearchView search) {
		try {
			LinearLayout searchChild = (LinearLayout) search.getChildAt(0);
			((ImageView)searchChild.getChildAt(1)).setImageResource(R.xml.d_asus_ep_search);
			if (Build.VERSION.SDK_INT >= 14) {
				ViewGroup v = (ViewGroup) searchChild.getChildAt(2);
				LinearLayout linearChild = (LinearLayout) v.getChildAt(1);
				TextView sv = (TextView) linearChild.getChildAt(0);				
				SpannableStringBuilder ssb = new SpannableStringBuilder(sv.getHint());
				Drawable searchIcon = getResources().getDrawable(R.drawable.asus_ep_search); 
				searchIcon.setBounds(0,0,searchIcon.getIntrinsicWidth(),searchIcon.getIntrinsicHeight());
				// Puts the search icon over the hint characters from index 1 up to 2, which needs
				// a hint of at least two characters; a shorter hint throws into the catch below.
				ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sv.setHint(ssb);
				
				((ImageView)linearChild.getChildAt(1)).setImageResource(R.xml.d_asus_ep_close);
				((ImageView)v.getChildAt(0)).setImageResource(R.xml.d_asus_ep_search);
			}else{
				LinearLayout linearChild = (LinearLayout)((ViewGroup)searchChild.getChildAt(2)).getChildAt(0);
				((ImageView)linearChild.getChildAt(0)).setImageResource(R.xml.d_asus_ep_search);
				((ImageView)linearChild.getChildAt(2)).setImageResource(R.xml.d_asus_ep_close);
			}
		} catch (Exception e) {
			BaseInfo.log(e);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		BaseInfo.log(TAG, "onAttach");
		super.onAttach(activity);
		bar = getActivity().getActionBar();		
		vibeInfo = ((Vibe)getActivity()).getVibeInfo();
		if (bar.getCustomView() == null) {
			bar.setCustomView(R.layout.action_bar);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayShowHomeEnabled(false);
		}	
		
		// The bar background follows the orientation at attach time.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {		
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_title_p));
		}else{
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_title_l));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the fields are restored here. The views are not built yet, so the spinners are
		// rebuilt later in onActivityCreated.
		if (savedInstanceState != null) {			
			clickedTag = savedInstanceState.getString("clickedTag");			
			searchKey = savedInstanceState.getString("searchKey");
			spinnerSelectedOne = savedInstanceState.getString("spinnerSelectedOne");
			spinnerSelectedTwo = savedInstanceState.getString("spinnerSelectedTwo");
			spinnerSelectedThr = savedInstanceState.getString("spinnerSelectedThr");
			spinnerTwoPosition = savedInstanceState.getInt("spinnerTwoPosition");
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		// initActionBar runs before inflation because it uses only the action bar, and only here,
		// so the listeners are attached once.
		if (view == null) {
			initActionBar();
			view = inflater.inflate(R.layout.content_control, null);
			
			tvReturn = view.findViewById(R.id.tv_return);
			tvReturn.setOnClickListener(mOnclickListener);
			tvTitle = (TextView)view.findViewById(R.id.tv_title);
			
			svTitle  = view.findViewById(R.id.sv_tittle);
			
			tvSearch = (TextView)view.findViewById(R.id.tv_search);
			titleView = (LinearLayout)view.findViewById(R.id.content_title);
			titleView.setTag(vibeInfo.currentCategoryId);
			if (vibeInfo.onSearch) {
				titleView.setVisibility(View.GONE);
				tvSearch.setVisibility(View.VISIBLE);
			}
			maincategoryScroll = view.findViewById(R.id.maincategory_scroll);
			shoppingScroll =view.findViewById(R.id.shopping_scroll);
			maincategoryControl = (LinearLayout)view.findViewById(R.id.maincategory_control);
			shoppingControl = (LinearLayout)view.findViewById(R.id.shopping_control);
			spinnersView = view.findViewById(R.id.spinner_control);		
			spinnerOne = (Spinner) view.findViewById(R.id.spinner_one);
			spinnerTwo = (Spinner) view.findViewById(R.id.spinner_two);
			spinnerThr = (Spinner)view.findViewById(R.id.spinner_thr);
			spinnerOne.setOnItemSelectedListener(mOnItemSelectedListener);
			spinnerTwo.setOnItemSelectedListener(mOnItemSelectedListener);
			spinnerThr.setOnItemSelectedListener(mOnItemSelectedListener);
			
			// One title item per main category name, then a newspaper item at the end. The
			// shopping strip gets cart, history and favorite.
			List<String> maincategory = RespVibeAuthDB.getMainCategoryNameList();			
			if (maincategory !=null && maincategory.size() > 0) {
				for (String str : maincategory) {
					View maincategoryItem = new MainCategoryItemView(getActivity(), str);
					maincategoryItem.setOnClickListener(mCategoryClicked);
					maincategoryControl.addView(maincategoryItem);
				}
			}
  
			View reader = new MainCategoryItemView( getActivity(), getString(R.string.news_paper) );
			reader.setOnClickListener(mCategoryClicked);
			maincategoryControl.addView( reader );
			
			View shoppingCart = new MainCategoryItemView( getActivity(), 250, getString(R.string.shoppingcart) );
			shoppingCart.setOnClickListener( mCategoryClicked );
			shoppingControl.addView( shoppingCart );
			
			View shoppingHistory = new MainCategoryItemView( getActivity(), 250, getString(R.string.history) );
			shoppingHistory.setOnClickListener(mCategoryClicked);
			shoppingControl.addView(shoppingHistory);
			
			View vFavorite = new MainCategoryItemView(getActivity(), 250, getString(R.string.favorite));
			// The favorite item is hidden but is still found by findViewWithTag and clicked by
			// invalidateViewsByCategory for the content category.
			vFavorite.setVisibility(View.GONE);
			vFavorite.setOnClickListener(mCategoryClicked);
			shoppingControl.addView(vFavorite);
		}
		return view;		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// After re-creation, the saved tag is marked selected and the category is reapplied. The
		// spinners are then set to the saved names and position.
		if (savedInstanceState != null) {
			View v = titleView.findViewWithTag(clickedTag);
			if (v != null) {
				v.setSelected(true);
			}
			invalidateViewsByCategory(clickedTag);
			setSpinnerSelectedPosition(spinnerSelectedOne, spinnerSelectedTwo, spinnerSelectedThr, spinnerTwoPosition);
		}else {
			String category = null;
			// An external main category id is used once and then cleared, so later re-creations
			// fall back to the defaults.
			if (vibeInfo.externalMaincategoryId != null) {
				category =RespVibeAuthDB.getMainCategoryName(vibeInfo.externalMaincategoryId);				
				vibeInfo.externalMaincategoryId = null;
			}
			if (category == null) {
				category = (vibeInfo.currentCategoryId == InitData.ID_CONTENT ? getString(R.string.favorite) : null);
			}
			invalidateViewsByCategory(category);
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		BaseInfo.log("TAG", "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_menu, menu);		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		BaseInfo.log("TAG", "onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);
		// Edit mode empties the menu so only the action bar edit controls remain.
		if (vibeInfo.editMode) {
			menu.clear();
		} else {
			// Stops early when the menu lacks the account item, since every lookup below assumes
			// it.
			if ( menu.findItem(R.id.account) == null ) return;
			menu.findItem(R.id.account).setTitle( BaseInfo.getInstance().isLogin() ? R.string.logout : R.string.login);
			switch (vibeInfo.currentCategoryId) {
			case InitData.ID_FEATURED:
			case InitData.ID_ALL:
				menu.findItem(R.id.edit).setVisible(false);
				menu.findItem(R.id.sort_by_date).setVisible(false);
				menu.findItem(R.id.sort_by_name).setVisible(false);
				break;
			case InitData.ID_CONTENT:
			case InitData.ID_SHOPLIST:			
				// Edit and sort show only when logged in and not searching, and sort only for the
				// content category. They are enabled when no list exists yet or the list has
				// items.
				boolean visible = BaseInfo.getInstance().isLogin() && !vibeInfo.onSearch; 
				menu.findItem(R.id.edit).setVisible(visible);
				boolean sortVisible  = vibeInfo.currentCategoryId == InitData.ID_CONTENT && visible;
				menu.findItem(R.id.sort_by_date).setVisible(sortVisible);
				menu.findItem(R.id.sort_by_name).setVisible(sortVisible);
				ContentFragment cf = (ContentFragment)getFragmentManager().findFragmentByTag("ContentFragment");
				boolean enable = cf == null || cf.getItems().size() > 0;
				menu.findItem(R.id.edit).setEnabled(enable);
				// A sortBy of 0 means by name, as the sort_by_name item sets it. Only the option
				// that switches to the other order is enabled.
				boolean sortedByName = vibeInfo.sortBy == 0;
				menu.findItem(R.id.sort_by_date).setEnabled(enable&&sortedByName);
				menu.findItem(R.id.sort_by_name).setEnabled(enable&&!sortedByName);				
				break;
			}
		}							
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BaseInfo.log("TAG", "onOptionsItemSelected");
		switch ( item.getItemId()) {
		case R.id.account:
			// The item title chooses between login and logout, just as the action bar button label
			// does.
			String tx = item.getTitle().toString();
			logInOut(tx.equals(getString(R.string.login)));
			break;		
		case R.id.edit:		
			setEditModeEnabled(true);
			break;
		case R.id.contact_us_str:
			// Opens the contact URL in a new task with a VIEW intent.
			Intent i=new Intent("android.intent.action.VIEW");
	        i.setData(Uri.parse(getString(R.string.contact_us_url)));
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(i);
			break;
		case R.id.sort_by_date:
			vibeInfo.sortBy = 1;
			sendLoadingItems();
			break;
		case R.id.sort_by_name:
			vibeInfo.sortBy = 0;
			sendLoadingItems();
			break;
		}
		// The super result is returned, so handled items are not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		BaseInfo.log(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		BaseInfo.log(TAG, "onResume");
		super.onResume();
		// The logout flag is consumed once. The action bar account button is clicked, so logInOut
		// runs with whatever the button's label says.
		if(InitData.MyCloudLogout&&BaseInfo.getInstance().isLogin()) {		
			InitData.MyCloudLogout = false;
			if(vibeInfo.editMode) setEditModeEnabled(false);
			ActionBarHolder.getLogInOut(bar).performClick();
		}
	}
	
	@Override
	public void onPause() {
		BaseInfo.log(TAG, "onPause");
		super.onPause();
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		BaseInfo.log(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);		
		outState.putString("clickedTag", clickedTag);		
		outState.putString("searchKey", searchKey);		
		outState.putString("spinnerSelectedOne", (String)spinnerOne.getSelectedItem());
		outState.putString("spinnerSelectedTwo", (String)spinnerTwo.getSelectedItem());
		outState.putString("spinnerSelectedThr", spinnerThr.getVisibility() == View.VISIBLE ? (String)spinnerThr.getSelectedItem() : null);
		outState.putInt("spinnerTwoPosition", spinnerTwo.getSelectedItemPosition());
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
	
	@Override
	public void onLowMemory() {
		BaseInfo.log(TAG, "onLowMemory");
		BaseInfo.log(TAG, "onLowMemory+++++++++++++++++++++++++++++++++++++++");
		super.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level) {
		BaseInfo.log(TAG, "onTrimMemory");
		BaseInfo.log(TAG, "onTrimMemory+++++++++++++++++++++++++++++++++++++++");
		super.onTrimMemory(level);
	}
}
