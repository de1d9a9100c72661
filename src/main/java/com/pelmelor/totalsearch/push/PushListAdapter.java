/*
 * Binds Push records held in its own public pushList to rows inflated from the layout resource
 * passed to the constructor. getCount and getView read pushList rather than ArrayAdapter's
 * internal storage, so items added with ArrayAdapter's add are not counted. Rows are recycled
 * through a PushListWrapper kept as the view tag. Content, image and link views are hidden when
 * their field is empty.
 */
package com.pelmelor.totalsearch.push;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmelor.core.domain.Push;
import com.pelmelor.totalsearch.PushListActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PushListAdapter  extends ArrayAdapter<Push> {
    int id;
    Context context;
    Handler handler = new Handler();

        /**
         * The adapter's only data source. Callers fill and change it directly.
         */
        public List<Push> pushList;

        public PushListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            pushList = new ArrayList<>();
            this.context = context;
            this.id = textViewResourceId;
            }

        @Override
        public int getCount() {
            return pushList.size();
           }

        PushListAdapter me = this;
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            View view = v;
            PushListWrapper wrapper = null;
            // A fresh row is inflated once and given its wrapper. Recycled rows reuse the wrapper
            // from the tag, so view lookups happen only once per row.
            if(view == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(id, null);
                wrapper = new PushListWrapper(view);
                view.setTag(wrapper);
            }
            else {
                wrapper = (PushListWrapper)view.getTag();
            }

            final TextView titleView = wrapper.getTitleView();
            final TextView contentView = wrapper.getContentView();
            final ImageView imageView = wrapper.getImageView();
            final TextView dateView = wrapper.getDateView();
            final Button linkBtnView = wrapper.getLinkBtnView();
            final Push item = pushList.get(position);
            titleView.setText(item.title);
            // null, an empty string and the literal text "null" all count as missing. Visibility
            // is set in both branches because a recycled row may still carry the previous item's
            // state.
            if(item.content != null && !item.content.equals("") && !item.content.equals("null")) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(item.content);
            }
            else {
                contentView.setVisibility(View.GONE);
            }

            if(item.imageUrl != null && !item.imageUrl.equals("") && !item.imageUrl.equals("null")) {
                imageView.setVisibility(View.VISIBLE);
                // Picasso fetches the image asynchronously and fills imageView when it arrives.
                Picasso.with(context).load(item.imageUrl).into(imageView);
            }
            else {
                imageView.setVisibility(View.GONE);
            }


            dateView.setText(item.date);

            if(item.link != null && !item.link.equals("") && !item.link.equals("null")) {
                linkBtnView.setVisibility(View.VISIBLE);
            }
            else {
                linkBtnView.setVisibility(View.GONE);
            }



            // The listener is replaced on every bind so that a recycled button opens the current
            // item's link. The context must be a PushListActivity, or the cast throws
            // ClassCastException on click.
            linkBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PushListActivity activity = (PushListActivity)context;
                    activity.sendSelectUrl(item.link);
                }
            });

            return view;
        }

    /**
     * Removes only the first item with a matching id. Returning right after the removal keeps the
     * for-each loop from advancing over a modified list, which would throw
     * ConcurrentModificationException.
     */
    private void removePushListItem(int pushId) {
        for (Push item : pushList) {
            if (item.id == pushId) {
                pushList.remove(item);
                return;
            }
        }
    }
    }
