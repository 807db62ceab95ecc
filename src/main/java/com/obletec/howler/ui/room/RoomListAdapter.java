package com.obletec.howler.ui.room;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.AvatarUtils;
import com.obletec.howler.util.FileUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of rooms: the partner's avatar and name, the last message and the unread badge. While my
 * own howls wait for a match, a hint row with an empty room id comes first.
 */
public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.ViewHolder> implements RoomManager.RoomUpdateListener {
    private static final int TYPE_HINT = 0;
    private static final int TYPE_ROOM = 1;

    private final Context context;
    private final RoomManager roomManager;
    private final MessageManager messageManager;
    private final Me me;
    private final Session session;

    private final List<Room> rooms = new ArrayList<>();
    private final Map<String, Message> lastMessages = new HashMap<>();
    private Map<String, Integer> unreadCounts = new HashMap<>();
    private int matchingRoomCount;
    private boolean showBadge = true;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onClick(String roomId);

        void onLongClick(String roomId);
    }

    public RoomListAdapter(Context context, RoomManager roomManager, MessageManager messageManager, Me me, Session session) {
        this.context = context;
        this.roomManager = roomManager;
        this.messageManager = messageManager;
        this.me = me;
        this.session = session;
    }

    /**
     * With the badge off, an unread room shows the badge without its count.
     */
    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(int matchingRoomCount, Map<String, Integer> unreadCounts, Map<Room, Message> lastMessages, List<Room> rooms) {
        this.matchingRoomCount = matchingRoomCount;
        this.unreadCounts = new HashMap<>(unreadCounts);
        this.lastMessages.clear();
        for (Map.Entry<Room, Message> entry : lastMessages.entrySet()) {
            this.lastMessages.put(entry.getKey().getId(), entry.getValue());
        }
        this.rooms.clear();
        this.rooms.addAll(rooms);
    }

    public void updateMatchingRoomCount(int matchingRoomCount) {
        this.matchingRoomCount = matchingRoomCount;
        notifyDataSetChanged();
    }

    public boolean matchHintRoomShouldShow() {
        return matchingRoomCount > 0;
    }

    /**
     * New rooms go first, with their last message and unread count.
     */
    public void addRooms(List<Room> newRooms) {
        for (Room room : newRooms) {
            if (!isRoomIdInAdapter(room.getId())) {
                rooms.add(0, room);
                refreshRoomData(room.getId());
            }
        }
        notifyDataSetChanged();
    }

    public void removeRooms(List<Room> oldRooms) {
        for (Room room : oldRooms) {
            int index = indexOf(room.getId());
            if (index >= 0) {
                rooms.remove(index);
                lastMessages.remove(room.getId());
            }
        }
        notifyDataSetChanged();
    }

    public void updateRooms(List<Room> changedRooms) {
        for (Room room : changedRooms) {
            int index = indexOf(room.getId());
            if (index >= 0) {
                rooms.set(index, room);
                refreshRoomData(room.getId());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onRoomUpdate(List<Room> changedRooms) {
        updateRooms(changedRooms);
    }

    public void updateLastMessage(String roomId, Message message) {
        lastMessages.put(roomId, message);
    }

    public int getRoomSize() {
        return rooms.size();
    }

    public Room getRoomById(String roomId) {
        int index = indexOf(roomId);
        return index >= 0 ? rooms.get(index) : null;
    }

    public boolean isRoomIdInAdapter(String roomId) {
        return indexOf(roomId) >= 0;
    }

    private int indexOf(String roomId) {
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).getId().equals(roomId)) {
                return i;
            }
        }
        return -1;
    }

    private void refreshRoomData(String roomId) {
        Message lastMessage = messageManager.getLastMessageInRoom(roomId);
        if (lastMessage != null) {
            lastMessages.put(roomId, lastMessage);
        }
        unreadCounts.put(roomId, messageManager.getUnreadMessageCount(roomId));
    }

    @Override
    public int getItemCount() {
        return rooms.size() + (matchHintRoomShouldShow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return matchHintRoomShouldShow() && position == 0 ? TYPE_HINT : TYPE_ROOM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HINT ? R.layout.room_list_hint_item : R.layout.room_list_item;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HINT) {
            holder.roomId = "";
            holder.nameTextView.setText(context.getResources().getQuantityString(
                    R.plurals.room_list_matching_hint, matchingRoomCount, matchingRoomCount));
            return;
        }
        Room room = rooms.get(position - (matchHintRoomShouldShow() ? 1 : 0));
        holder.roomId = room.getId();
        holder.nameTextView.setText(roomManager.getDisplayName(room));
        holder.avatarImageView.setBackgroundColor(AvatarUtils.getAvatarColor(room, me));
        if (TextUtils.isEmpty(room.getAvatarURL())) {
            holder.avatarImageView.setImageResource(AvatarUtils.getAvatarResId(room, me));
        } else {
            Picasso.with(context).load(FileUtils.getAvatarUrl(room.getAvatarURL(), session))
                    .placeholder(AvatarUtils.getAvatarResId(room, me)).into(holder.avatarImageView);
        }
        holder.lastMessageTextView.setText(describe(lastMessages.get(room.getId())));
        Integer unread = unreadCounts.get(room.getId());
        boolean hasUnread = unread != null && unread > 0;
        holder.badgeTextView.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        holder.badgeTextView.setText(hasUnread && showBadge ? String.valueOf(unread) : "");
    }

    private String describe(Message message) {
        if (message == null) {
            return "";
        }
        switch (message.getType()) {
            case TextMessage.MESSAGE_TYPE:
                return ((TextMessage) message).getText();
            case AudioMessage.MESSAGE_TYPE:
                return context.getString(R.string.room_list_last_audio);
            case PhotoMessage.MESSAGE_TYPE:
                return context.getString(R.string.room_list_last_photo);
            default:
                return context.getString(R.string.room_list_last_sticker);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarImageView;
        final TextView nameTextView;
        final TextView lastMessageTextView;
        final TextView badgeTextView;
        String roomId;

        ViewHolder(View itemView) {
            super(itemView);
            avatarImageView = (ImageView) itemView.findViewById(R.id.room_avatar_image_view);
            nameTextView = (TextView) itemView.findViewById(R.id.room_name_text_view);
            lastMessageTextView = (TextView) itemView.findViewById(R.id.room_last_message_text_view);
            badgeTextView = (TextView) itemView.findViewById(R.id.room_unread_badge_text_view);
            itemView.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(roomId);
                }
            });
            itemView.setOnLongClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onLongClick(roomId);
                }
                return true;
            });
        }
    }
}
