/*
 * Builds a side panel of category items and turns a tap on one into a new current category for the
 * host activity. onCreateView builds featured, all, promotion, shopping list, a favorite item and
 * one item per main category name, then marks the item whose tag equals clickedTag as selected. A
 * tap on a category item runs through mCategoryClicked, which stores clickedTag, maps it to
 * vibeInfo.currentCategoryId, asks ContentControlFragment to refresh and clears that item's
 * new-item badge in DataBaseAdapter. Two header views collapse or expand their groups through
 * mContentClicked, using their view tag as a two-state flag. setCategoryEnabled reloads all counts
 * and enabled states, and it needs the views from onCreateView to exist.
 */
package com.cn.teltario.vibe.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.bean.VibeInfo;
import com.cn.teltario.vibe.db.CategoryCountInfo;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.MainCategoryCountInfo;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.ViewControl;
import com.cn.teltario.vibe.view.CategoryItemView;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends Fragment {
	private View view;
	private CategoryItemView featured;
	private CategoryItemView promotion;
	private CategoryItemView all;
	private CategoryItemView shoplist;
	private VibeInfo vibeInfo;
	private LinearLayout myContent;
	private View content;
	private View webContent;
	/**
	 * Tag string of the last chosen category item. It is saved under the key "clickedTag" and
	 * restored in onCreate, so the selection survives recreation.
	 */
	private String clickedTag;
	/**
	 * A tag's index in this list is its category id: feature 0, all 1, favorite 2, shoplist 3.
	 * Main category names are not in it, so indexOf returns -1 for them.
	 */
	private ArrayList<String> categoryTags;
	public static final String TAG = "CategoryFragment";
	public String getClickedTag() {
		return clickedTag;
	}
	private final View.OnClickListener mCategoryClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When the panel sits in a FrameLayout it is hidden after any tap, so it closes once a
			// choice is made.
			if (view.getParent() instanceof FrameLayout && !isHidden()) {
				getFragmentManager().beginTransaction().hide(CategoryFragment.this).commit();
			}
			String selectedTag = ViewControl.setOneSelectedInParent(view, v, clickedTag);
			BaseInfo.log(TAG, "mCategoryClicked tmp = " + selectedTag);
			// Tapping the item that is already chosen does nothing more, so the content is not
			// reloaded.
			if(null == clickedTag || !clickedTag.equals(selectedTag)){
				clickedTag = selectedTag;
				int id = categoryTags.indexOf(clickedTag);
				// For example, "all" gives id 1, while a main category name gives -1 and so maps
				// to InitData.ID_CONTENT.
				vibeInfo.currentCategoryId = (id < 0) ? InitData.ID_CONTENT : id;
				ContentControlFragment ccf = (ContentControlFragment)getFragmentManager().findFragmentById(R.id.content_control);
				// Only content categories pass their tag so the content can be filtered by it;
				// fixed categories pass null.
				ccf.invalidateViewsByCategory((vibeInfo.currentCategoryId == InitData.ID_CONTENT) ? clickedTag : null);
				CategoryItemView cv = (CategoryItemView)v;
				// The badge is cleared only while it is visible. If the tag has no main category
				// id, the favorite counter is reset instead.
				if(vibeInfo.currentCategoryId == InitData.ID_CONTENT && cv.getCategoryNewCountVisible() == View.VISIBLE){
					String mainCategoryId = RespVibeAuthDB.getMainCategoryId(clickedTag);
					if(mainCategoryId != null){
						DataBaseAdapter.getInstance().resetMainCategoryCountInfo(RespVibeAuthDB.getMainCategoryId(clickedTag));
					}else{
						DataBaseAdapter.getInstance().resetCategoryCountInfo(R.string.favorite);
					}
					cv.setCategoryNewCount(0);
				}else if(vibeInfo.currentCategoryId == InitData.ID_SHOPLIST && cv.getCategoryNewCountVisible() == View.VISIBLE){
					DataBaseAdapter.getInstance().resetCategoryCountInfo(R.string.shoplist);
					cv.setCategoryNewCount(0);
				}
			}
		}
	};
	private final View.OnClickListener mContentClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds a drawable id that acts as the state. jtr means the group is shown, so
			// a tap hides it and stores jtl; jtl means it is hidden, so a tap shows it and stores
			// jtr. The cast needs the tag to be an Integer, which onCreateView sets.
			int tag =  (Integer)v.getTag();
			switch(tag){
				case R.xml.d_asus_ep_jtl:
					((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.xml.d_asus_ep_jtl, 0, 0, 0);
					v.setTag(R.xml.d_asus_ep_jtr);
					// The web header controls all, shoplist and promotion; any other header
					// controls the myContent list.
					if(v.getId() == R.id.web_content){
						all.setVisibility(View.VISIBLE);
						shoplist.setVisibility(View.VISIBLE);
                        setPromotionVisibility();
					}else{
						myContent.setVisibility(View.VISIBLE);
					}
					break;
				case R.xml.d_asus_ep_jtr:
					((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.xml.d_asus_ep_jtr, 0, 0, 0);
					v.setTag(R.xml.d_asus_ep_jtl);
					if(v.getId() == R.id.web_content){
						all.setVisibility(View.GONE);
                        shoplist.setVisibility(View.GONE);
						promotion.setVisibility(View.GONE);
					}else{
						myContent.setVisibility(View.GONE);
					}
					break;
			}
		}
	};

    /**
     * The promotion item is shown only when a promotion page URL is stored.
     */
    private void setPromotionVisibility() {
        if(BaseInfo.getInstance().getPromotionPageUrl_DB() != null) {
            promotion.setVisibility(View.VISIBLE);
        } else {
            promotion.setVisibility(View.GONE);
        }
    }

    /**
     * Starts at index 1 because child 0 is the favorite item, which onCreateView adds first. Each
     * item is matched to a count row by name, ignoring case. With no matching row or a total of 0,
     * the item is hidden.
     */
    public void invalidateContentCategory(boolean enabled){
		List<MainCategoryCountInfo> contentCategory = DataBaseAdapter.getInstance().getMainCategoryCountInfo();
		int size = myContent.getChildCount();
		for(int i = 1; i < size; i++){
			CategoryItemView v = (CategoryItemView)myContent.getChildAt(i);
			String name = (String) v.getTag();
			MainCategoryCountInfo info = null;
			if(contentCategory != null){
				for(MainCategoryCountInfo row : contentCategory){
					if(row.getMainCategoryName() != null && row.getMainCategoryName().equalsIgnoreCase(name)){
						info = row;
						break;
					}
				}
			}
			if(info != null && info.getTotalCount() > 0){
				v.setVisibility(View.VISIBLE);
				v.setCategoryCount(info.getTotalCount());
				// A selected item is already on screen, so its new items are marked as seen in the
				// database instead of being shown as a badge.
				if(v.isSelected() && info.getNewCount() > 0){
					v.setCategoryNewCount(0); // 初始化设置新增个数为0
					DataBaseAdapter.getInstance().resetMainCategoryCountInfo(info.getMainCategoryId());
				}else{
					v.setCategoryNewCount(info.getNewCount());
				}
			}else{
			    v.setVisibility(View.GONE);
			}
			v.setEnabled(enabled);
		}
	}
	public void invalidateFavoriteCount(){
		// Child 0 is always the favorite item. Its database counter is reset only when there
		// really are new entries, but the badge goes to 0 whenever the item is selected.
		CategoryItemView v = (CategoryItemView)myContent.getChildAt(0);
		CategoryCountInfo countInfo = DataBaseAdapter.getInstance().getCategoryCountInfo(R.string.favorite);
		v.setCategoryCount(countInfo.getTotalCount());
		if(v.isSelected()){
			if(countInfo.getNewCount() > 0)
				DataBaseAdapter.getInstance().resetCategoryCountInfo(R.string.favorite);
			v.setCategoryNewCount(0);
		}else{
			v.setCategoryNewCount(countInfo.getNewCount());
		}
	}
	/**
	 * InitData.CollapseWebCategory is a one-shot flag and is cleared even when nobody is logged
	 * in. performClick goes through mContentClicked: an expanded web group (tag jtr) gets
	 * collapsed, and a collapsed content group (tag jtl) gets expanded.
	 */
	public void collapseWebContent(){
        if (InitData.CollapseWebCategory) {
            InitData.CollapseWebCategory = false;
            if (BaseInfo.getInstance().isLogin()) {
                Object obj = webContent.getTag();
                if (null != obj && (Integer) obj == R.xml.d_asus_ep_jtr) {
                    webContent.performClick();
                }
                obj = content.getTag();
                if (null != obj && (Integer) obj == R.xml.d_asus_ep_jtl) {
                    content.performClick();
                }
            }
        }
    }

	public void setCategoryEnabled(){
		// Categories are disabled while edit mode or search is active.
		setCategoryEnabled(!(vibeInfo.editMode || vibeInfo.onSearch));
	}
	/**
	 * Also reloads every total and new count. It only touches views made in onCreateView, so it
	 * must not run before that.
	 */
	public void setCategoryEnabled(boolean enabled){
		featured.setEnabled(enabled);
        promotion.setEnabled(enabled);
		all.setEnabled(enabled);
        all.setCategoryCount(BaseInfo.getInstance().getAllTotalCount());

		CategoryCountInfo countInfo = DataBaseAdapter.getInstance().getCategoryCountInfo(R.string.shoplist);
		shoplist.setEnabled(enabled);
		shoplist.setCategoryCount(countInfo.getTotalCount());
		if(shoplist.isSelected()){
			if(countInfo.getNewCount() > 0)
				DataBaseAdapter.getInstance().resetCategoryCountInfo(R.string.shoplist);
			shoplist.setCategoryNewCount(0);
		}else{
			shoplist.setCategoryNewCount(countInfo.getNewCount());
		}

		myContent.getChildAt(0).setEnabled(enabled);
		invalidateFavoriteCount();
		invalidateContentCategory(enabled);
		
	}
	@Override
	public void onAttach(Activity activity) {
		BaseInfo.log(TAG, "onAttach");
		super.onAttach(activity);
		// The host activity must be a Vibe, or this cast throws ClassCastException.
		vibeInfo = ((Vibe)getActivity()).getVibeInfo();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		if(null != savedInstanceState){
			clickedTag = savedInstanceState.getString("clickedTag");
		}
		// Built only once. The order must match the category ids used in mCategoryClicked and
		// onCreateView.
		if(null == categoryTags){
			categoryTags = new ArrayList<String>(4);
			categoryTags.add(0, getString(R.string.feature));
			categoryTags.add(1, getString(R.string.all));
			categoryTags.add(2, getString(R.string.favorite));
			categoryTags.add(3, getString(R.string.shoplist));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		// The inflated view is kept in a field and returned again on later calls, so the items and
		// listeners are built only once. It is inflated without a parent.
		if(view == null){
			view = inflater.inflate(R.layout.category, null);
			featured = (CategoryItemView)view.findViewById(R.id.feature);
			featured.setOnClickListener(mCategoryClicked);
			// The featured item is always hidden here, though it still takes taps.
			featured.setVisibility(View.GONE);
			all = (CategoryItemView)view.findViewById(R.id.all);
			all.setOnClickListener(mCategoryClicked);
            promotion = (CategoryItemView) view.findViewById(R.id.promotion);
            promotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without vibeInfo the promotion page opens with fixed fallback arguments.
                    if(vibeInfo == null) {
                        PubMethod.openPromotionPage(getActivity(), false, 1, "music");
                    } else {
                        PubMethod.openPromotionPage(getActivity(), false, vibeInfo.currentCategoryId, vibeInfo.externalMaincategoryId);
                    }
                }
            });
            setPromotionVisibility();
            shoplist = (CategoryItemView)view.findViewById(R.id.shopping_list);
			shoplist.setOnClickListener(mCategoryClicked);
			myContent = (LinearLayout)view.findViewById(R.id.my_content);
			String favorite = getString(R.string.favorite);
			CategoryItemView cateItem = new CategoryItemView(getActivity(), favorite);
			cateItem.setOnClickListener(mCategoryClicked);
			myContent.addView(cateItem);
			List<String> maincategory = RespVibeAuthDB.getMainCategoryNameList();
			if (maincategory != null && maincategory.size() > 0) {
				for (String name : maincategory) {
					cateItem = new CategoryItemView(getActivity(), name);
					cateItem.setOnClickListener(mCategoryClicked);
					myContent.addView(cateItem);
				}			
			}
			// Runs before content and webContent are assigned, which works because
			// setCategoryEnabled does not use them.
			setCategoryEnabled();
			content = view.findViewById(R.id.content);
			content.setTag(R.xml.d_asus_ep_jtr);
			content.setOnClickListener(mContentClicked);
			webContent = view.findViewById(R.id.web_content);
			webContent.setTag(R.xml.d_asus_ep_jtr);
			webContent.setOnClickListener(mContentClicked);
			BaseInfo.log(TAG, "clickedTag = " + clickedTag);
			// With no saved tag, the selection is taken from the external main category, or else
			// from categoryTags. That second case needs currentCategoryId to be between 0 and 3,
			// or get throws IndexOutOfBoundsException.
			if(null == clickedTag || clickedTag.equals("")){
				if(vibeInfo.currentCategoryId == InitData.ID_CONTENT && vibeInfo.externalMaincategoryId != null){
					clickedTag = RespVibeAuthDB.getMainCategoryName(vibeInfo.externalMaincategoryId);
				}else{
					clickedTag = categoryTags.get(vibeInfo.currentCategoryId);
				}
			}
			// Every item's tag is its name, so the saved name finds its item. If none matches,
			// nothing is selected.
			View selected = view.findViewWithTag(clickedTag);
			if(selected != null){
				selected.setSelected(true);
			}
		}
		return view;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		BaseInfo.log(TAG, "onHiddenChanged");
		super.onHiddenChanged(hidden);
		// The action bar is the reverse of the panel: shown while the panel is hidden and hidden
		// while it is visible.
		if(hidden){
			getActivity().getActionBar().show();
		}else{
			getActivity().getActionBar().hide();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onActivityCreated---"+view.getParent());
		super.onActivityCreated(savedInstanceState);
		// Uses the same FrameLayout test as mCategoryClicked, so in that layout the panel starts
		// hidden.
		if (view.getParent() instanceof FrameLayout && !isHidden()) {
			getFragmentManager().beginTransaction().hide(this).commit();
		}
		
	}

	/**
	 * This and the lifecycle overrides below only log the callback name and call the superclass.
	 */
	@Override
	public void onStart() {
		BaseInfo.log(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		BaseInfo.log(TAG, "onResume");
		super.onResume();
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
		// Pairs with the restore in onCreate, so the selected tag comes back after recreation.
		outState.putString("clickedTag", clickedTag);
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
