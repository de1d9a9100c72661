/*
 * Feeds bookmark rows to a list view from its own bookmarkList rather than ArrayAdapter storage.
 * Each row shows favicon, title and URL, has a delete button that removes the bookmark from the
 * database and the list, and when tapped passes its URL to the hosting BookmarkListActivity.
 */
package com.pelmelor.totalsearch.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmelor.core.dao.BookmarkDao;
import com.pelmelor.core.domain.Bookmark;
import com.pelmelor.totalsearch.AppCode;
import com.pelmelor.totalsearch.BookmarkListActivity;

import java.util.ArrayList;
import java.util.List;

public class BookmarkListAdapter extends ArrayAdapter<Bookmark> {
	int id;
    Context context;
    public List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
    /**
     * Lets the anonymous click listeners refresh this adapter.
     */
    BookmarkListAdapter me = this;
	
    public BookmarkListAdapter(Context context, int id){
		super(context,id);
		this.context=context;
		this.id=id;

	}

    @Override
    public int getCount() {
        // Row count comes from bookmarkList, so callers must fill that field, not the ArrayAdapter
        // add methods.
        return bookmarkList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BookmarkListWrapper wrapper;
        View row = convertView;

        // A new row is inflated only when no recycled view is given; the wrapper kept in its tag
        // caches the child view lookups.
        if(row==null){
	    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(id, null);
	        wrapper=new BookmarkListWrapper(row);
			row.setTag(wrapper);
		}else{
			wrapper=(BookmarkListWrapper)row.getTag();
		}

        final ImageView faviconView = wrapper.getFaviconView();
        final TextView titleView = wrapper.getTitleView();
        final TextView urlView = wrapper.getUrlView();
        final LinearLayout delBtnView = wrapper.getDelBtnView();
        final LinearLayout layoutView = wrapper.getLayoutView();

        final Bookmark vo = bookmarkList.get(position);

        faviconView.setImageBitmap(vo.getFavicon());
        titleView.setText(vo.getTitle());
        urlView.setText(vo.getUrl());

        // Listeners are set again on every bind, so a recycled row acts on the bookmark now at
        // this position.
        delBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes in the database first, then from the in-memory list, then refreshes the
                // rows.
                BookmarkDao.removeBookmark(AppCode.APP_DB_NAME, context, vo.getId());
                removeBookmarkListItem(vo.getId());
                me.notifyDataSetChanged();
            }
        });

        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BookmarkListActivity) context).sendSelectUrl(vo.getUrl());
            }
        });
        return row;
    }

    /**
     * Removes only the first bookmark with a matching id; breaking right after the removal keeps
     * the for-each from going on over a list it has just changed.
     */
    private void removeBookmarkListItem(int id) {
        for (Bookmark item : bookmarkList) {
            if (item.getId() == id) {
                bookmarkList.remove(item);
                break;
            }
        }
    }
}
