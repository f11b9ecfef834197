/*
 * Lists weight users as an icon plus their real name, with one row marked as selected.
 * selectorItem holds the selected position. setSelectorItem changes it and calls
 * notifyDataSetChanged so visible rows rebind, which swaps the icons on the old and new selection.
 * Rows are reused through a ViewHolder stored in the view tag.
 */
package com.prideren.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.entity.WeightUser;

import java.util.List;

public class WeightUserAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<WeightUser> users;
    /**
     * Compared directly against the positions passed to getView; a value outside 0 to count-1
     * leaves no row marked.
     */
    private int selectorItem;

    public WeightUserAdapter(Context context, List<WeightUser> users, int selectorItem) {
        this.context = context;
        this.users = users;
        this.selectorItem = selectorItem;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public WeightUser getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (contentView == null) {
            viewHolder = new ViewHolder();
            contentView = inflater.inflate(R.layout.listitem_weight_user, null);
            viewHolder.img = (ImageView) contentView.findViewById(R.id.listitem_weight_img);
            viewHolder.tv = (TextView) contentView.findViewById(R.id.listitem_weight_tv);
            contentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) contentView.getTag();
        }

        WeightUser user = getItem(position);

        // sex "1" selects the man drawables and "2" the woman drawables, with _nor for the
        // selected row and _pre for the others. Any other value leaves the recycled background as
        // it was, and a null sex throws NullPointerException.
        if (user.sex.equals("1")) {
            if (position == selectorItem) {
                viewHolder.img.setBackgroundResource(R.drawable.man_nor);
            } else {
                viewHolder.img.setBackgroundResource(R.drawable.man_pre);
            }
        } else if (user.sex.equals("2")) {
            if (position == selectorItem) {
                viewHolder.img.setBackgroundResource(R.drawable.woman_nor);
            } else {
                viewHolder.img.setBackgroundResource(R.drawable.woman_pre);
            }
        }

        viewHolder.tv.setText(user.truename);
        return contentView;
    }

    public void setSelectorItem(int selectorItem) {
        this.selectorItem = selectorItem;
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView img;
        TextView tv;
    }
}
