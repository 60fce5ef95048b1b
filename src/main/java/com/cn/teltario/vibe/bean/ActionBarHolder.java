/*
 * Finds the widgets of the custom action bar and sets their text, enabled state and visibility
 * from the login state and a VibeInfo. Each lookup comes in two overloads: one takes the ActionBar
 * and searches its custom view, and the other takes a view that already is that custom view. The
 * ActionBar form needs a custom view to be set, since it calls findViewById on what getCustomView
 * returns. invalidateActionBar redraws the whole bar after a change of category, edit mode, search
 * or login. invalidateSearchActionBar only shows or hides the per-category controls, using the
 * visibility the caller passes.
 */
package com.cn.teltario.vibe.bean;

import android.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.ViewControl;

public class ActionBarHolder {

    /**
     * Get ActionBar's View: The NoEdit ViewGroup
     */
    public static final View getNoEditView(ActionBar actionBar) {
        // The non-edit and edit groups live in the same custom view; invalidateActionBar shows one
        // and hides the other.
        return actionBar.getCustomView().findViewById(R.id.notEditMode);
    }

    /**
     * Get ActionBar's View: The NoEdit ViewGroup
     */
    public static final View getNoEditView(View actionBar) {
        return actionBar.findViewById(R.id.notEditMode);
    }

     /**
     * Get ActionBar's View: The edit ViewGroup
     */
    public static final View getEditView(ActionBar actionBar) {
        return actionBar.getCustomView().findViewById(R.id.editMode);
    }

     /**
     * Get ActionBar's View: The edit ViewGroup
     */
    public static final View getEditView(View actionBar) {
        return actionBar.findViewById(R.id.editMode);
    }

    /**
     * Get ActionBar's View: app_title
     */
    public static final TextView getTitle(ActionBar actionBar) {
        // Layouts differ in which title id they carry, so app_title is tried first and
        // app_title_phone only when that lookup returns null; if neither exists the result is
        // null.
        TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.app_title);
        if (tv == null) {
            tv = (TextView) actionBar.getCustomView().findViewById(R.id.app_title_phone);
        }
        return tv;
    }

    /**
     * Get ActionBar's View: app_title
     */
    public static final TextView getTitle(View actionBar) {
        // Same fallback as the ActionBar overload, but it searches the given view directly.
        TextView tv = (TextView) actionBar.findViewById(R.id.app_title);
        if (tv == null) {
            tv = (TextView) actionBar.findViewById(R.id.app_title_phone);
        }
        return tv;
    }

    /**
     * Get ActionBar's View: SearchView
     */
    public static final SearchView getSearch(ActionBar actionBar) {
        return (SearchView) actionBar.getCustomView().findViewById(R.id.search);
    }

    /**
     * Get ActionBar's View: SearchView
     */
    public static final SearchView getSearch(View actionBar) {
        return (SearchView) actionBar.findViewById(R.id.search);
    }

    /**
     * Get ActionBar's View: Sort spinner
     */
    public static final Spinner getSort(ActionBar actionBar) {
        return (Spinner) actionBar.getCustomView().findViewById(R.id.sort);
    }

    /**
     * Get ActionBar's View: Sort spinner
     */
    public static final Spinner getSort(View actionBar) {
        return (Spinner) actionBar.findViewById(R.id.sort);
    }

    /**
     * Get ActionBar's View: Region spinner
     */
    public static final Spinner getRegion(ActionBar actionBar) {
        return (Spinner) actionBar.getCustomView().findViewById(R.id.region);
    }

    /**
     * Get ActionBar's View: Region spinner
     */
    public static final Spinner getRegion(View actionBar) {
        return (Spinner) actionBar.findViewById(R.id.region);
    }

    /**
     * Get ActionBar's View: Edit Button
     */
    public static final ImageButton getEdit(ActionBar actionBar) {
        return (ImageButton) actionBar.getCustomView().findViewById(R.id.edit);
    }

    /**
     * Get ActionBar's View: Edit Button
     */
    public static final ImageButton getEdit(View actionBar) {
        return (ImageButton) actionBar.findViewById(R.id.edit);
    }

    /**
     * Get ActionBar's View: Account Button
     */
    public static final Button getLogInOut(ActionBar actionBar) {
        // The account button serves for both login and logout; invalidateActionBar sets its label
        // from the login state.
        return (Button) actionBar.getCustomView().findViewById(R.id.account);
    }

    /**
     * Get ActionBar's View: Account Button
     */
    public static final Button getLogInOut(View actionBar) {
        return (Button) actionBar.findViewById(R.id.account);
    }

    /**
     * Get ActionBar's View: SelectAll Button
     */
    public static final TextView getSelectAll(ActionBar actionBar) {
        // Select all is typed as a TextView here; invalidateActionBar resets its label to
        // select_all on every refresh.
        return (TextView) actionBar.getCustomView().findViewById(R.id.select_all);
    }

    /**
     * Get ActionBar's View: SelectAll Button
     */
    public static final TextView getSelectAll(View actionBar) {
        return (TextView) actionBar.findViewById(R.id.select_all);
    }

    /**
     * Get ActionBar's View: Delete Button
     */
    public static final TextView getDelete(ActionBar actionBar) {
        return (TextView) actionBar.getCustomView().findViewById(R.id.delete);
    }

    /**
     * Get ActionBar's View: Delete Button
     */
    public static final TextView getDelete(View actionBar) {
        return (TextView) actionBar.findViewById(R.id.delete);
    }

    /**
     * Get ActionBar's View: Done Button
     */
    public static final TextView getDone(ActionBar actionBar) {
        return (TextView) actionBar.getCustomView().findViewById(R.id.done);
    }

    /**
     * Get ActionBar's View: Done Button
     */
    public static final TextView getDone(View actionBar) {
        return (TextView) actionBar.findViewById(R.id.done);
    }

     /**
     * Get ActionBar's View: Category text
     */
    public static final TextView getActionCategory(ActionBar actionbar) {
        // This can return null in layouts without tv_d_category, which is why invalidateActionBar
        // checks it before setting the text.
        return (TextView) actionbar.getCustomView().findViewById(R.id.tv_d_category);
    }

     /**
     * Get ActionBar's View: Category text
     */
    public static final TextView getActionCategory(View actionbar) {
        return (TextView) actionbar.findViewById(R.id.tv_d_category);
    }

    /**
     * Init ActionBar's Content.
     */
    public static final void invalidateActionBar(VibeInfo vibeInfo, ActionBar actionBar) {
        // Every later lookup searches this custom view through the View overloads, so it is
        // resolved once.
        View actionbar = actionBar.getCustomView();
        // When logged in, the account button reads logout and the title is the hi string, a space
        // and the user name. When logged out, they read login and the guest string. The delete
        // control below is enabled only while at least one item is marked for deletion.
        if (BaseInfo.getInstance().isLogin()) {
            ActionBarHolder.getLogInOut(actionbar).setText(
                    R.string.logout);
            final String hiStr = actionbar.getContext().getString(R.string.hi);
            ActionBarHolder.getTitle(actionbar).setText(
                    hiStr + " "
                            + BaseInfo.getInstance().getUserName());
        } else {
            ActionBarHolder.getLogInOut(actionbar).setText(
                    R.string.login);
            ActionBarHolder.getTitle(actionbar).setText(
                    R.string.guest);
        }

        // Init the Delete's Enable/Disable State
        ViewControl.setViewEnabled(ActionBarHolder.getDelete(actionbar),
                vibeInfo.getDeleteItems().size() > 0);

        // Init the SelectAll's Text
        ActionBarHolder.getSelectAll(actionbar).setText(R.string.select_all);

        // Init the SearchView State
        if (!vibeInfo.onSearch && !ActionBarHolder.getSearch(actionbar).isIconified()) {
            // This runs only when search is off but the SearchView is still expanded. The query is
            // cleared first, with false so no submit fires, and then the view collapses. A
            // SearchView that is already collapsed is left as it is.
            ActionBarHolder.getSearch(actionBar).setQuery("", false);
            ActionBarHolder.getSearch(actionbar).setIconified(true);
        }

        // Init the Category
        if (ActionBarHolder.getActionCategory(actionbar) != null) {
            // The text is the string id that PubMethod maps the current category id to.
            ActionBarHolder.getActionCategory(actionbar).setText(
                    PubMethod.getCategoryStrId(vibeInfo.currentCategoryId));
        }

        // Init the Sort State
        switch (vibeInfo.currentCategoryId) {
            // Featured and All share one branch and ignore editMode. The non-edit group is shown;
            // sort, the edit button and the separator spe_one are hidden; the category label and
            // phone title are shown.
            case InitData.ID_FEATURED:
            case InitData.ID_ALL: {
                ActionBarHolder.getNoEditView(actionbar).setVisibility(View.VISIBLE);
                ActionBarHolder.getEditView(actionbar).setVisibility(View.GONE);
                ViewControl.setViewVisible(ActionBarHolder.getSort(actionbar),
                        View.GONE);
                ViewControl.setViewVisible(ActionBarHolder.getEdit(actionbar),
                        View.GONE);
                ViewControl.setViewVisible(actionbar.findViewById(R.id.spe_one), View.GONE);
                ViewControl.setViewVisible(ActionBarHolder.getActionCategory(actionbar),
                        View.VISIBLE);
                ViewControl.setViewVisible(actionbar.findViewById(R.id.app_title_phone), View.VISIBLE);
                return;
            }
            // Content follows editMode. In edit mode only the edit group is shown and the category
            // label and phone title are hidden, while sort and the edit button keep their current
            // visibility.
            case InitData.ID_CONTENT: {
                if (vibeInfo.editMode) {
                    ActionBarHolder.getNoEditView(actionbar).setVisibility(View.GONE);
                    ActionBarHolder.getEditView(actionbar).setVisibility(View.VISIBLE);
                    ViewControl.setViewVisible(ActionBarHolder.getActionCategory(actionbar),
                            View.GONE);
                    ViewControl.setViewVisible(actionbar.findViewById(R.id.app_title_phone),
                            View.GONE);
                } else {
                    ActionBarHolder.getNoEditView(actionbar).setVisibility(View.VISIBLE);
                    ActionBarHolder.getEditView(actionbar).setVisibility(View.GONE);
                    // Sort, the edit button and the separator share one visibility: VISIBLE only
                    // when logged in and not searching, so being logged in while searching gives
                    // GONE.
                    final int visibility = BaseInfo.getInstance().isLogin() && !vibeInfo.onSearch ? View.VISIBLE : View.GONE;
                    ViewControl.setViewVisible(ActionBarHolder.getSort(actionbar),
                            visibility);
                    ViewControl.setViewVisible(ActionBarHolder.getEdit(actionbar),
                            visibility);
                    ViewControl.setViewVisible(actionbar.findViewById(R.id.spe_one), visibility);
                    ViewControl.setViewVisible(ActionBarHolder.getActionCategory(actionbar),
                            View.VISIBLE);
                    ViewControl.setViewVisible(actionbar.findViewById(R.id.app_title_phone), View.VISIBLE);
                }
                return;
            }
            // The shopping list follows the Content layout, except that sort is always hidden
            // outside edit mode.
            case InitData.ID_SHOPLIST: {
                if (vibeInfo.editMode) {
                    ActionBarHolder.getNoEditView(actionbar).setVisibility(View.GONE);
                    ActionBarHolder.getEditView(actionbar).setVisibility(View.VISIBLE);
                    ViewControl.setViewVisible(ActionBarHolder.getActionCategory(actionbar),
                            View.GONE);
                    ViewControl.setViewVisible(actionbar.findViewById(R.id.app_title_phone),
                            View.GONE);
                } else {
                    ActionBarHolder.getNoEditView(actionbar).setVisibility(View.VISIBLE);
                    ActionBarHolder.getEditView(actionbar).setVisibility(View.GONE);
                    // Same rule as Content, written as nested ternaries: logged out gives GONE,
                    // logged in and searching gives GONE, and anything else gives VISIBLE.
                    final int visibility = !BaseInfo.getInstance().isLogin()
                            ? View.GONE : (vibeInfo.onSearch ? View.GONE
                                    : View.VISIBLE);
                    ViewControl.setViewVisible(ActionBarHolder.getEdit(actionbar),
                            visibility);
                    ViewControl.setViewVisible(actionbar.findViewById(R.id.spe_one), visibility);
                    ViewControl.setViewVisible(ActionBarHolder.getSort(actionbar),
                            View.GONE);
                    ViewControl.setViewVisible(ActionBarHolder.getActionCategory(actionbar),
                            View.VISIBLE);
                    ViewControl.setViewVisible(actionbar.findViewById(R.id.app_title_phone), View.VISIBLE);
                }
                return;
            }
            // Any other category id keeps the group and control visibility it had; only the texts,
            // the delete state and the search reset above apply.
            default:
                break;
        }
    }

    /**
     * Content toggles sort and the edit button, the shopping list toggles only the edit button,
     * and other ids toggle neither. The separator, category label and phone title are updated in
     * every case. The edit groups, texts and login state are not touched.
     */
    public static final void invalidateSearchActionBar(int categoryId, ActionBar actionBar,
            final int visibility) {
        View actionbar = actionBar.getCustomView();

        switch (categoryId) {
            case InitData.ID_CONTENT: {
                ViewControl.setViewVisible(ActionBarHolder.getSort(actionbar), visibility);
                ViewControl.setViewVisible(ActionBarHolder.getEdit(actionbar), visibility);
                break;
            }
            case InitData.ID_SHOPLIST: {
                ViewControl.setViewVisible(ActionBarHolder.getEdit(actionbar), visibility);
                break;
            }
        }

        // In categories 0 and 1 the separator stays hidden even when visibility is VISIBLE, matching
        // invalidateActionBar.
        if (categoryId == InitData.ID_FEATURED || categoryId == InitData.ID_ALL) {
            ViewControl.setViewVisible(actionbar.findViewById(R.id.spe_one), View.GONE);
        } else {
            ViewControl.setViewVisible(actionbar.findViewById(R.id.spe_one), visibility);
        }

        // In every category the category label and phone title take the passed visibility, whereas
        // invalidateActionBar keeps them visible outside edit mode.
        ViewControl.setViewVisible(ActionBarHolder.getActionCategory(actionbar), visibility);
        ViewControl.setViewVisible(actionbar.findViewById(R.id.app_title_phone), visibility);
    }
}
