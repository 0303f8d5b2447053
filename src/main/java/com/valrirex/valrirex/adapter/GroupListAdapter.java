/*
 * Feeds an expandable list with friend groups as parent rows and their friends as child rows,
 * taken from the list given to setData. In multi-check mode each row shows a checkbox. Checking a
 * group sets the flag on the group and every friend in it, then redraws the list. Unchecking a
 * friend clears its group's flag. Outside that mode, group rows show an alive-over-total count and
 * child rows are selectable. Check state lives on the FriendGroup and Friend objects themselves,
 * so it survives view recycling.
 */
package com.valrirex.valrirex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.FriendGroup;

import java.util.List;

public class GroupListAdapter extends BaseExpandableListAdapter {
    /**
     * Null until setData is called. getGroupCount and getGroup index it without a null check, so
     * it must be set before the list lays out rows.
     */
    private List<FriendGroup> data;
    private Activity activity;
    private boolean multiCheckMode;

    public GroupListAdapter(Activity activity, boolean multiCheckMode) {
        super();
        this.activity = activity;
        this.multiCheckMode = multiCheckMode;
    }

    /**
     * Bases emptiness on the group list itself, so a null or empty list counts as empty.
     */
    public boolean isEmpty() {
        return FFUtils.isListEmpty(data);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // In multi-check mode taps are meant for the checkboxes, so child rows are not selectable.
        return !multiCheckMode;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GHolder holder = null;
        // The holder lookups and the mode-dependent visibility are set only when a row is
        // inflated. Recycled views keep them, which holds because multiCheckMode never changes
        // after construction.
        if (convertView == null) {
            holder = new GHolder();
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.item_fragment_tabmsg_group, parent, false);
            convertView.setTag(holder);
            holder.iv_indicator = (ImageView) convertView
                    .findViewById(R.id.iv_indicator);
            holder.cb_check = (CheckBox) convertView.findViewById(R.id.cb_check);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_people = (TextView) convertView
                    .findViewById(R.id.tv_people);

            if (multiCheckMode) {
                holder.cb_check.setVisibility(View.VISIBLE);
                holder.tv_people.setVisibility(View.GONE);
            } else {
                holder.cb_check.setVisibility(View.GONE);
                holder.tv_people.setVisibility(View.VISIBLE);
            }
        } else {
            holder = (GHolder) convertView.getTag();
        }

        // The indicator icon follows the expanded state on every bind, not just on inflation.
        if (isExpanded) {
            holder.iv_indicator
                    .setImageResource(R.drawable.ic_mainactivity_msg_friend_group_selected);
        } else {
            holder.iv_indicator
                    .setImageResource(R.drawable.ic_mainactivity_msg_friend_group_unselected);
        }

        final FriendGroup group = getGroup(groupPosition);
        holder.tv_name.setText(group.getName());
        // Counts friends whose is_alive is exactly 1. For example, a group of 5 friends with 2
        // alive shows "2/5".
        int count = 0;
        for (Friend mbean : group.getFriends()) {
            if (mbean.getIs_alive() == 1) {
                count = count + 1;
            }
        }
        holder.tv_people.setText(new StringBuilder().append(count).append("/")
                .append(group.getFriends().size()).toString());

        // 先移除旧的监听，避免复用的View在setChecked时修改上一个分组
        holder.cb_check.setOnCheckedChangeListener(null);
        holder.cb_check.setChecked(group.isChecked());
        // Checking or unchecking a group copies the state to each of its friends.
        // notifyDataSetChanged then rebinds the child rows so their checkboxes show the new flags.
        holder.cb_check
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        group.setChecked(isChecked);
                        for (Friend child : group.getFriends()) {
                            child.setChecked(isChecked);
                        }
                        GroupListAdapter.this.notifyDataSetChanged();
                    }
                });
        // 记住当前View所显示的Group位置
        convertView.setTag(R.id.ff_tag_imageLoader, groupPosition);

        return convertView;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0. This works because hasStableIds returns false, so the
        // list does not treat ids as stable identities.
        return 0;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public FriendGroup getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when the data, the group or its friend list is missing, or when the position
        // is past the end. For example, position 3 with 3 groups gives 0 rather than an index
        // error.
        int count = 0;
        if (data != null
                && groupPosition < data.size()
                && data.get(groupPosition) != null
                && data.get(groupPosition).getFriends() != null
                && data.get(groupPosition).getFriends().size() != 0) {
            count = data.get(groupPosition).getFriends().size();
        }
        return count;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        CHolder holder = null;
        // As with groups, the holder and checkbox visibility are fixed at inflation and reused for
        // recycled child rows.
        if (convertView == null) {
            holder = new CHolder();
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.item_fragment_tabmsg_frend, parent, false);
            convertView.setTag(holder);

            holder.iv_avatar = (ImageView) convertView
                    .findViewById(R.id.iv_avatar);
            holder.cb_check = (CheckBox) convertView.findViewById(R.id.cb_check);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_status = (TextView) convertView
                    .findViewById(R.id.tv_status);
            holder.tv_remark = (TextView) convertView
                    .findViewById(R.id.tv_remark);

            if (multiCheckMode) {
                holder.cb_check.setVisibility(View.VISIBLE);
            } else {
                holder.cb_check.setVisibility(View.GONE);
            }
        } else {
            holder = (CHolder) convertView.getTag();
        }
        final Friend child = getChild(groupPosition, childPosition);
        // Loads the avatar into a 50-unit square converted to pixels by FFUtils.getPx, with
        // R.drawable.alpha as the placeholder. The flag argument is true when is_alive is 0, the
        // same test the status label uses.
        FFImageLoader.load_base((FFContext) activity, child.getPic(),
                holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50),
                R.drawable.alpha, child.getIs_alive() == 0, null);

        holder.tv_remark.setText(child.getDescribe());
        holder.tv_name.setText(child.getName());
        // Only is_alive == 0 reads as offline. Any other value shows the online label in the
        // unread red colour.
        holder.tv_status.setText(child.getIs_alive() == 0 ? "[离线]" : "[在线]");
        holder.tv_status.setTextColor(activity.getResources().getColor(
                child.getIs_alive() == 0 ? R.color.text_gray
                        : R.color.noread_red));

        // 先移除旧的监听，避免复用的View在setChecked时修改上一个好友
        holder.cb_check.setOnCheckedChangeListener(null);
        holder.cb_check.setChecked(child.isChecked());
        // Outside multi-check mode the checkbox still mirrors the friend's flag, but it is
        // disabled and cannot be clicked or focused.
        if (multiCheckMode) {
            holder.cb_check.setEnabled(true);
            holder.cb_check.setFocusable(true);
            holder.cb_check.setClickable(true);
        } else {
            holder.cb_check.setEnabled(false);
            holder.cb_check.setFocusable(false);
            holder.cb_check.setClickable(false);
        }
        // Unchecking a friend clears its group's flag without a redraw, so the group checkbox
        // updates on its next bind. Checking a friend never sets the group flag, even when every
        // friend ends up checked.
        holder.cb_check
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        child.setChecked(isChecked);
                        if (!isChecked) {
                            getGroup(groupPosition).setChecked(false);
                        }
                    }
                });

        return convertView;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public Friend getChild(int groupPosition, int childPosition) {
        // Has no bounds or null guard, unlike getChildrenCount. Positions are expected to come
        // from the counts the list has already read.
        return data.get(groupPosition).getFriends().get(childPosition);
    }

    public List<FriendGroup> getData() {
        return data;
    }

    /**
     * Stores the caller's list itself and does not notify. The caller must call
     * notifyDataSetChanged for the list to show new data.
     */
    public void setData(List<FriendGroup> data) {
        this.data = data;
    }

    /**
     * View holder for a group row, stored as the row view's tag when it is inflated.
     */
    class GHolder {
        private ImageView iv_indicator;
        private CheckBox cb_check;
        private TextView tv_name;
        private TextView tv_people;

    }

    /**
     * View holder for a friend row, stored as the row view's tag when it is inflated.
     */
    class CHolder {
        private ImageView iv_avatar;
        private CheckBox cb_check;
        private TextView tv_name;
        private TextView tv_status;
        private TextView tv_remark;
    }

}
