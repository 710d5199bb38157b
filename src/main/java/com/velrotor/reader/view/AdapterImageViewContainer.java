package com.velrotor.reader.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.network.PostUpdater;

/**
 * Gallery that shows the selected item's title in a title view and asks its PostUpdater to update
 * after each layout and selection change.
 */
@SuppressWarnings("deprecation")
public class AdapterImageViewContainer extends Gallery {

    private TextView titleView;
    private int imageViewID;
    private PostUpdater postUpdater;
    private boolean scrolling = false;

    public AdapterImageViewContainer(Context context) {
        super(context);
        setOnItemSelectedListener(null);
    }

    public AdapterImageViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemSelectedListener(null);
    }

    public AdapterImageViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemSelectedListener(null);
    }

    /** Wraps the listener so the title and the updater follow every selection change. */
    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refresh();
                if (listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                refresh();
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        refresh();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrolling = true;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction();
        if (scrolling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            scrolling = false;
            refresh();
        }
        return handled;
    }

    private void refresh() {
        updateTitle();
        if (postUpdater != null) {
            postUpdater.postUpdate();
        }
    }

    private void updateTitle() {
        if (titleView != null) {
            Object item = getSelectedItem();
            String title = item instanceof ImageContainer ? ((ImageContainer) item).getTitle(getContext()) : "";
            if (!TextUtils.equals(titleView.getText(), title)) {
                titleView.setText(title);
            }
        }
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setImageViewID(int imageViewID) {
        this.imageViewID = imageViewID;
    }

    public int getImageViewID() {
        return imageViewID;
    }

    public void setPostUpdater(PostUpdater postUpdater) {
        this.postUpdater = postUpdater;
    }

    /** True when attached to a window and not being scrolled by touch. */
    public boolean canUpdateUI() {
        return isAttachedToWindow() && !scrolling;
    }
}
