/*
 * Caches the child views of one bookmark row so that a recycled row does not search its view tree
 * again. The wrapper is stored as the row's tag, and each getter finds its view on the first call
 * and returns the stored reference after that.
 */
package com.pelmelor.totalsearch.bookmark;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmelor.totalsearch.R;

public class BookmarkListWrapper {
    View root;
    ImageView faviconView;
    TextView titleView;
    TextView urlView;
    LinearLayout delBtnView;
    LinearLayout layoutView;

    /**
     * Only keeps the row; no lookup happens until a getter is first called.
     */
    public BookmarkListWrapper(View root){
        this.root = root;
    }

    public LinearLayout getLayoutView() {
        // The lookup runs once per wrapper, so the row passed in must be the one that stays tied
        // to this wrapper.
        if(layoutView==null){
            layoutView = (LinearLayout)root.findViewById(R.id.layout_bookmark_list_item);
        }
        return layoutView;
    }

    public ImageView getFaviconView() {
        if(faviconView==null){
            faviconView = (ImageView)root.findViewById(R.id.image_view_bookmark_list_item_favicon);
        }
        return faviconView;
    }

    public TextView getTitleView() {
        if(titleView==null){
            titleView = (TextView)root.findViewById(R.id.text_view_bookmark_list_item_title);
        }
        return titleView;
    }

    public TextView getUrlView() {
        if(urlView==null){
            urlView = (TextView)root.findViewById(R.id.text_view_bookmark_list_item_url);
        }
        return urlView;
    }

    public LinearLayout getDelBtnView() {
        if(delBtnView==null){
            delBtnView = (LinearLayout)root.findViewById(R.id.btn_bookmark_list_del);
        }
        return delBtnView;
    }
}
