/*
 * Caches the child views of one push list row so that the adapter's recycled rows skip repeated
 * lookups. Each getter searches root with findViewById on its first call and returns the stored
 * view afterward.
 */
package com.pelmelor.totalsearch.push;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmelor.totalsearch.R;

public class PushListWrapper {
    View root = null;
    TextView titleView = null;
    TextView contentView = null;
    ImageView imageView = null;
    TextView dateView = null;
    Button linkBtnView = null;


    public PushListWrapper(View root) {
        this.root = root;
    }
    public TextView getTitleView() {
        if(titleView == null) {
            // Only a non-null result is cached, so a lookup that finds nothing is tried again on
            // the next call.
            titleView = (TextView) root.findViewById(R.id.text_view_push_list_item_title);
        }
        return titleView;
    }

    public TextView getContentView() {
        if(contentView == null) {
            contentView = (TextView) root.findViewById(R.id.text_view_push_list_item_content);
        }
        return contentView;
    }

    public ImageView getImageView() {
        if(imageView == null) {
            imageView = (ImageView) root.findViewById(R.id.text_view_push_list_item_image);
        }
        return imageView;
    }

    public TextView getDateView() {
        if(dateView == null) {
            dateView = (TextView) root.findViewById(R.id.text_view_push_list_item_date);
        }
        return dateView;
    }

    public Button getLinkBtnView() {
        if(linkBtnView == null) {
            linkBtnView = (Button) root.findViewById(R.id.text_view_push_list_item_link);
        }
        return linkBtnView;
    }
}
