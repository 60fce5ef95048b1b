/*
 * Wraps one list row view and finds its child widgets lazily, caching each one after its first
 * findViewById so later binds reuse it. The progress helpers switch the row between a download
 * progress bar with percentage text and the favorite marker. Through setProgressVisible the
 * progress views and the favorite marker are never visible at the same time.
 */
package com.cn.teltario.vibe.bean;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.util.ViewControl;

public class ContentItemHolder {
    private View view;
    private TextView vContent;
    private TextView vSp;
    private TextView vSubcategory;
    private ImageView vImage;
    private TextView vFlag;
    private TextView vTodo;
    private TextView vFavorite;
    private ProgressBar vProgressBar;
    private TextView vProgressText;
    private TextView vCategory;
    private View vDivide;
    private CheckBox vCheckBox;
    private View itemView;
    private String downloading;

    public ContentItemHolder(View view) {
        this.view = view;
        // The downloading prefix is read once here, so setProgress does not fetch the string
        // resource on every update.
        downloading = view.getContext().getString(R.string.downloading);
    }

    public View getItemView() {
        // A null field means the view has not been looked up yet. If the row has no such id, the
        // lookup repeats on every call and returns null each time.
        if (itemView == null) {
            itemView = view.findViewById(R.id.itemView);
        }
        return itemView;
    }

    public TextView getvContent() {
        if (vContent == null) {
            vContent = (TextView) view.findViewById(R.id.content_name);
        }
        return vContent;
    }

    public TextView getvSp() {
        if (vSp == null) {
            vSp = (TextView) view.findViewById(R.id.sp_name);
        }
        return vSp;
    }

    public TextView getvSubcategory() {
        if (vSubcategory == null) {
            vSubcategory = (TextView) view.findViewById(R.id.sub_name);
        }
        return vSubcategory;
    }

    public ImageView getvImage() {
        if (vImage == null) {
            vImage = (ImageView) view.findViewById(R.id.image);
        }
        return vImage;
    }
    public TextView getvFlag() {
        if (vFlag == null) {
            vFlag = (TextView) view.findViewById(R.id.flag);
        }
        return vFlag;
    }

    public TextView getvTodo() {
        if (vTodo == null) {
            vTodo = (TextView) view.findViewById(R.id.todo);
        }
        return vTodo;
    }

    public TextView getvFavorite() {
        if (vFavorite == null) {
            vFavorite = (TextView) view.findViewById(R.id.favorite);
        }
        return vFavorite;
    }

    public ProgressBar getvProgressBar() {
        if (vProgressBar == null) {
            vProgressBar = (ProgressBar) view.findViewById(R.id.downloadProcess);
        }
        return vProgressBar;
    }

    public TextView getvProgressText() {
        if (vProgressText == null) {
            vProgressText = (TextView) view.findViewById(R.id.processText);
        }
        return vProgressText;
    }

    public TextView getvCategory() {
        if (vCategory == null) {
            vCategory = (TextView) view.findViewById(R.id.category);
        }
        return vCategory;
    }

    public View getvDivide() {
        if (vDivide == null) {
            vDivide = view.findViewById(R.id.divide_line);
        }
        return vDivide;
    }

    public CheckBox getvCheckBox() {
        if (vCheckBox == null) {
            vCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
        return vCheckBox;
    }

    /**
     * The progress bar and text take the given visibility and favorite takes the opposite. Only
     * View.VISIBLE hides favorite, so passing either GONE or INVISIBLE shows it.
     */
    public void setProgressVisible(int type) {
        ViewControl.setViewVisible(getvProgressBar(), type);
        ViewControl.setViewVisible(getvProgressText(), type);
        ViewControl.setViewVisible(getvFavorite(), type == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the progress bar, the progress text and favorite together, so the row shows neither a
     * download nor the favorite marker.
     */
    public void setProgressAndFavoriteGone() {
        ViewControl.setViewVisible(getvProgressBar(), View.GONE);
        ViewControl.setViewVisible(getvProgressText(), View.GONE);
        ViewControl.setViewVisible(getvFavorite(), View.GONE);
    }

    /**
     * percent goes to the bar unchanged and into the text after the downloading prefix, so 40
     * gives the prefix followed by 40%. The progress views are then shown and favorite is hidden.
     */
    public void setProgress(int percent) {
        getvProgressBar().setProgress(percent);
        getvProgressText().setText(downloading + percent + "%");
        setProgressVisible(View.VISIBLE);
    }
}
