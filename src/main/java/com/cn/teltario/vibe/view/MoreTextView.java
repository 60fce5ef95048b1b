package com.cn.teltario.vibe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cn.teltario.vibe.net.BaseInfo;

/**
 * Shows vMore only when the laid-out text is taller than the view's room for text, meaning the
 * text is cut off.
 */
public class MoreTextView extends TextView {

    private static final String TAG = "DeTextView";
    private View vMore;
    
    
	public MoreTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MoreTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreTextView(Context context) {
		super(context);
	}
	

    public View getvMore() {
        return vMore;
    }

    public void setvMore(View vMore) {
        this.vMore = vMore;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        BaseInfo.log(TAG, "onDraw");
        // A shown vMore is hidden while drawing and decided again once the text is drawn. A gone
        // one stays gone until then: each switch between gone and invisible asks for a new layout,
        // and so for another draw.
        if( vMore !=null && vMore.getVisibility() != View.GONE ){
        	vMore.setVisibility(View.INVISIBLE);
        }
        super.onDraw(canvas);

        BaseInfo.log(TAG, "tvDetail = " + getHeight() + ", Count = " + getLineCount() + ", LineHeight = " + getLineHeight() + ", layoutHeight = " + getLayout().getHeight());
        if (vMore != null) {
            // For example, a 300 px text layout in a view with 200 px for text (its height less
            // the top and bottom padding) makes vMore VISIBLE. If the text fits, vMore becomes GONE.
            if (getLayout().getHeight() > getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom()) {
                vMore.setVisibility(View.VISIBLE);
            } else {
                vMore.setVisibility(View.GONE);
            }
        }
    }
}
