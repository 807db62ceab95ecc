/*
 * Feeds a RecyclerView of chat messages with one placeholder item before and one after them, so
 * adapter position p holds message p - 1. A visitor sorts each message into an item type by its
 * kind and by whether the Me instance sent it. On its first bind each ViewHolder builds a matching
 * bubble cell and keeps it. The holder is itself a second visitor that fills that cell for the
 * message kind, then shows a send time or a sending notice. The activity's current state is
 * applied last. Group layout and margins are worked out on request from a message index.
 */
package com.obletec.howler.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageVisitor;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.message.cell.AudioBubbleCell;
import com.obletec.howler.ui.message.cell.MemberAudioBubbleCell;
import com.obletec.howler.ui.message.cell.MemberStickerBubbleCell;
import com.obletec.howler.ui.message.cell.MemberTextBubbleCell;
import com.obletec.howler.ui.message.cell.MessageBubbleCell;
import com.obletec.howler.ui.message.cell.MyAudioBubbleCell;
import com.obletec.howler.ui.message.cell.MyStickerBubbleCell;
import com.obletec.howler.ui.message.cell.MyTextBubbleCell;
import com.obletec.howler.ui.message.cell.StickerBubbleCell;
import com.obletec.howler.ui.message.cell.TextBubbleCell;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.TimeUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 消息列表的Adapter，用以显示消息；在首尾位置各显示一个Placeholder
 */
public class MessageRecyclerAdapter extends RecyclerView.Adapter<MessageRecyclerAdapter.ViewHolder> {

    /**
     * Every conversion between adapter positions and message indices adds or subtracts this count.
     */
    public final static int LEFT_PLACEHOLDER_ITEM_COUNT = 1; // 左侧Placeholder数量
    /**
     * Counted only in getItemCount, where it reserves the trailing position after the last
     * message.
     */
    public final static int RIGHT_PLACEHOLDER_ITEM_COUNT = 1; // 右侧Placeholder数量
    /**
     * Compared against each message to tell the user's own messages from other members' messages,
     * both for item types and for layout grouping.
     */
    private final Me me;
    private final MessageActivity messageActivity;
    /**
     * Read by index on every bind and layout query, and mutated in place by removeMessage.
     */
    private List<Message> messages;
    /**
     * Holds the message index of the most recent bind, or -1 before any bind. Placeholder binds
     * return early and leave it unchanged.
     */
    private int prevPosition = -1;

    public MessageRecyclerAdapter(MessageActivity messageActivity, Me me, List<Message> messages) {
        this.me = me;
        this.messageActivity = messageActivity;
        this.messages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type, placeholders included, inflates the same layout; what differs is the
        // bubble cell that onBindViewHolder attaches later.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_item, parent, false);
        return new ViewHolder(messageActivity, itemView, messageActivity.getSession());
    }

    @Override
    public int getItemViewType(int viewPosition) {
        // Adapter position 0 is the leading placeholder, so with three messages position 1 maps to
        // index 0 and position 4 maps to index 3, which is out of range.
        int messagePosition = viewPosition - LEFT_PLACEHOLDER_ITEM_COUNT;
        // -1 never matches an ItemType id, since those run from 1 to 6, so placeholders get their
        // own recycling pool.
        if (messagePosition < 0 || messagePosition >= messages.size()) return -1;

        Message message = messages.get(messagePosition);
        if (message != null) {
            // The visitor returns an ItemType as Object, so the cast is needed before taking its
            // int id.
            return ((ItemType) message.acceptVisitor(cellTypeVisitor)).getValue();
        } else {
            return -1;
        }
    }

    /**
     * 捆定RecyclerView中对应位置的Item
     *
     * @param viewHolder   对应位置的Item
     * @param viewPosition 该Item对应的位置
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int viewPosition) {
        // Placeholder positions have no message, so their holders are never bound and their bubble
        // cell stays null.
        int messagePosition = viewPosition - LEFT_PLACEHOLDER_ITEM_COUNT;
        if (messagePosition < 0 || messagePosition >= messages.size()) return;

        Message message = messages.get(messagePosition);
        // The cell is created only once per holder. RecyclerView reuses a holder only for items of
        // the same view type, so the cell built for the first message stays valid for later
        // messages of that type.
        if (viewHolder.messageBubbleCell == null) {
            View view = viewHolder.itemView; // cell的父view

            // 初始化cell，根据不同type类型，用不同的layout对应到不同的类型
            int viewType = ((ItemType) message.acceptVisitor(cellTypeVisitor)).getValue();
            if (viewType == ItemType.MY_AUDIO.getValue()) {
                // 用户发送的音频消息
                viewHolder.messageBubbleCell = new MyAudioBubbleCell(view, this, message);
            } else if (viewType == ItemType.OTHER_AUDIO.getValue()) {
                // 别人发送、用户接收的音频消息
                viewHolder.messageBubbleCell = new MemberAudioBubbleCell(view, this, message);
            } else if (viewType == ItemType.MY_STICKER.getValue()) {
                // 用户发送的表情消息
                viewHolder.messageBubbleCell = new MyStickerBubbleCell(view, this, message);
            } else if (viewType == ItemType.OTHER_STICKER.getValue()) {
                // 接收别人的表情消息
                viewHolder.messageBubbleCell = new MemberStickerBubbleCell(view, this, message);
            } else if (viewType == ItemType.MY_TEXT.getValue()) {
                // 用户发送的文本消息
                viewHolder.messageBubbleCell = new MyTextBubbleCell(view, this, message);
            } else if (viewType == ItemType.OTHER_TEXT.getValue()) {
                // 别人发送的文本消息
                viewHolder.messageBubbleCell = new MemberTextBubbleCell(view, this, message);
            } else {
                // Reached only if the type visitor returns an ItemType with no branch here.
                throw new RuntimeException("Unknown item type on message recycler view");
            }
        }
        MessageBubbleCell cell = viewHolder.messageBubbleCell;
        // Forces the bubble visible on every bind, whatever state a previous bind left it in.
        cell.messageLayout.setVisibility(View.VISIBLE);

        // Fills the bubble before setMessage, so the timestamp and view position are applied on
        // top of the content.
        message.acceptVisitor(viewHolder); // 按消息类型捆定bubble内容
        handleMessageClick(viewHolder); // 设定viewHolder的点击处理
        // This also sets the cell's message, which the sticker fetch callback checks later to see
        // whether the cell still shows the same message.
        viewHolder.setMessage(message, viewPosition); // 给viewHolder设定Message，显示发送时间
        // 根据当前状态更新viewHolder
        messageActivity.getCurrentState().updateMessageViewHolder(viewHolder, message);
        prevPosition = messagePosition;
    }

    /**
     * 返回item的数量，在Message前后各留出一个placeholder的位置
     *
     * @return 消息数量加上placeholder数量
     */
    @Override
    public int getItemCount() {
        // Three messages give five items: positions 0 and 4 are the placeholders and 1 to 3 are
        // the messages.
        return messages.size() + LEFT_PLACEHOLDER_ITEM_COUNT + RIGHT_PLACEHOLDER_ITEM_COUNT;
    }


    /**
     * 消息Item的ViewHolder，按消息类型绑定bubble内容
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements MessageVisitor {

        /**
         * Null until the first bind of a message. It is created for the item type of that first
         * message and is never replaced.
         */
        public MessageBubbleCell messageBubbleCell;
        private final Context context;
        /**
         * Supplies the access token appended to remote thumbnail URLs.
         */
        private final Session session;

        /**
         * 构造ViewHolder
         *
         * @param context 记录主context
         * @param view    Item的根view
         * @param session 当前会话，用于加载远程图片
         */
        public ViewHolder(Context context, View view, Session session) {
            super(view);
            this.context = context;
            this.session = session;
        }

        /**
         * 设定该ViewHolder对应的Message及位置，并显示发送时间或发送中的提示
         *
         * @param message      要显示的消息
         * @param viewPosition 该Item对应的位置
         */
        void setMessage(Message message, int viewPosition) {
            messageBubbleCell.setMessage(message);
            // Passes the adapter position, not the message index, so the cell sees the placeholder
            // offset.
            messageBubbleCell.updateMessageViewPosition(viewPosition);

            // A message that is not yet sent shows the sending string in place of a time.
            String timestamp = message.isSent()
                    ? timestampToTimeFormat(message.getCreatedTime())
                    : context.getString(R.string.sending_message);

            messageBubbleCell.messageTimeTextView.setText(timestamp);
        }

        /**
         * 将输入的时间，按当天、本周、更早分别转换为特定格式的时间字符串
         *
         * @param createdTime 需要转换为格式化字符串的时间
         * @return 转换得来的格式化时间字符串
         */
        private String timestampToTimeFormat(long createdTime) {
            DateTime messageDateTime = new DateTime(createdTime);
            DateTime today = new DateTime();

            DateTimeFormatter formatter;
            // Both sides are cut to midnight, so any two instants on the same calendar day count
            // as today.
            if (messageDateTime.withTimeAtStartOfDay().isEqual(today.withTimeAtStartOfDay())) {
                // 日内，2点37分 显示为 上午02:37
                formatter = DateTimeFormat.forPattern("a hh:mm");
            } else {
                // Measures from the day before the end of the message's week to the day after the
                // end of today's week. A message from earlier in the current week spans about two
                // days here, which is 0 weeks and gives the weekday format. A message from the
                // previous week spans about nine days, which is 1 week and gives the month/day
                // format.
                int weeksBetweenDates = Weeks.weeksBetween(messageDateTime.dayOfWeek().withMaximumValue().minusDays(1),
                        today.dayOfWeek().withMaximumValue().plusDays(1)).getWeeks();
                if (weeksBetweenDates == 0) {
                    // 周内
                    formatter = DateTimeFormat.forPattern("EE a hh:mm");
                } else {
                    // 周外
                    formatter = DateTimeFormat.forPattern("MM/d a hh:mm");
                }
            }
            // Printing uses the default locale, which sets the AM/PM marker and the weekday names.
            return formatter.print(messageDateTime);
        }

        /**
         * @param message 要visitor的文本消息，将本Item作为单位图画出来
         * @return visitor无返回值
         */
        @Override
        public Object processTextMessage(TextMessage message) {
            // Binding an unread text message marks it read, so being displayed counts as being
            // read.
            if (!message.isRead()) {
                messageActivity.getMessageManager().markMessageRead(message);
            }

            // The cast holds because text messages are typed as MY_TEXT or OTHER_TEXT, and those
            // create text bubble cells.
            TextBubbleCell cell = (TextBubbleCell) messageBubbleCell;
            cell.messageTextView.setText(message.getText());
            return null;
        }

        /**
         * @param message 要visitor的音频消息，将本Item作为单位图画出来
         * @return visitor无返回值
         */
        @Override
        public Object processAudioMessage(AudioMessage message) {
            AudioBubbleCell cell = (AudioBubbleCell) messageBubbleCell;

            // Division truncates toward zero, so a duration value of 2999 becomes 2 seconds.
            int durationInSeconds = (int) (message.getDuration() / 1000);
            String durationText = TimeUtils.secondsToDurationTimeFormat(durationInSeconds);
            cell.durationTextView.setText(durationText);

            // 显示音频消息播放按钮，将图片视图隐藏
            cell.audioControlImageView.setImageResource(android.R.drawable.ic_media_play);
            // Resets the controls that a photo message bound earlier may have hidden, because
            // audio and photo messages share the same cells.
            cell.audioControlImageView.setVisibility(View.VISIBLE);
            cell.photoImageView.setVisibility(View.INVISIBLE);
            cell.backgroundImageView.setVisibility(View.VISIBLE);
            cell.backgroundImageView.setImageResource(R.drawable.wave);
            return null;
        }

        /**
         * @param message 要visitor的照片消息，将本Item作为单位图画出来
         * @return visitor无返回值
         */
        @Override
        public Object processPhotoMessage(PhotoMessage message) {
            // Photo messages are typed as MY_AUDIO or OTHER_AUDIO by the cell type visitor, so
            // they share audio bubble cells and this cast holds.
            AudioBubbleCell cell = (AudioBubbleCell) messageBubbleCell;

            // 显示缩略图，隐藏语音播放控制按钮
            cell.durationTextView.setVisibility(View.INVISIBLE);
            cell.audioControlImageView.setVisibility(View.INVISIBLE);
            // Cancels any load still pending for this recycled ImageView, so an image from a
            // previous message cannot arrive over this one.
            Picasso.with(itemView.getContext()).cancelRequest(cell.photoImageView);

            // 设定图片缩略图
            // 先判断本地路径有没有
            String localPhotoPath = message.getLocalPhotoPath();
            // A local file, when it exists, is preferred and is resized to the message dimensions
            // with a center crop. Otherwise the remote thumbnail is loaded.
            if (localPhotoPath != null){
                Picasso.with(itemView.getContext())
                        .load(new File(localPhotoPath))
                        .resizeDimen(R.dimen.small_message_width, R.dimen.message_height)
                        .centerCrop()
                        .into(cell.photoImageView);
            } else {
                // The session's access token goes into the query string, so the thumbnail request
                // is authorized without extra headers.
                String thumbnailUrl = message.getThumbnailUrl() + "?access_token=" + session.getAccessToken();
                Picasso.with(itemView.getContext())
                        .load(thumbnailUrl)
                        .into(cell.photoImageView);
            }

            cell.photoImageView.setVisibility(View.VISIBLE);

            // The duration row is shown only for photos that carry audio, using the same
            // truncation to whole seconds as audio messages.
            if (message.hasAudio()) {
                // 显示附带语音的时长
                cell.photoMessageDurationLinearLayout.setVisibility(View.VISIBLE);
                int durationInSeconds = (int) (message.getDuration() / 1000);
                String durationText = TimeUtils.secondsToDurationTimeFormat(durationInSeconds);
                cell.photoDurationTextView.setText(durationText);
            }
            cell.backgroundImageView.setImageResource(R.drawable.photo_msg_placeholder);
            return null;
        }

        /**
         * @param message 要visitor的表情消息，将本Item作为单位图画出来
         * @return visitor无返回值
         */
        @Override
        public Object processStickerMessage(StickerMessage message) {
            // The cast holds because stickers are typed as MY_STICKER or OTHER_STICKER, and those
            // create sticker bubble cells.
            StickerBubbleCell cell = (StickerBubbleCell) messageBubbleCell;
            Sticker sticker = message.getSticker();
            // A missing sticker is fetched remotely. The callback draws it, unless the cell shows
            // another message by then, and stores it on the message, so later binds skip the fetch.
            if (sticker == null) {
                messageActivity.getStickerManager().updateStickerFromRemote(message.getStickerId(), remoteSticker -> {
                    if (message.equals(cell.getMessage())) {
                        updateStickerLayout(remoteSticker, cell);
                    }
                    message.setSticker(remoteSticker); // 记录sticker实例到message，这样下一次就不需要从stickerManager取了
                });
            }
            // A sticker that is already known is drawn at once. A missing one is drawn only
            // through the fetch callback above.
            if (sticker != null) {
                updateStickerLayout(sticker, cell);
            }
            return null;
        }

        /**
         * 加载Sticker，现在仅仅是先看本地有没有对应图片，有的话，加载本地图片；没有的话从远程加载。
         *
         * @param sticker ViewHolder对应的Message中的sticker内容
         * @param cell    对Message绑定的视图，通过其中的stickerImageView对Sticker赋值
         */
        private void updateStickerLayout(Sticker sticker, StickerBubbleCell cell) {
            // 去file中取，如果有的话，就从本地获取；没有的话，按照path从远程加载
            // 首先判断file path
            String stickerPath = messageActivity.getSystemServiceProvider().getStickerFilePath() +
                    sticker.getCacheImageFileName();
            // The cached file name is joined to the sticker directory path from the system service
            // provider. If that file exists it is loaded with a file: URI; otherwise the sticker's
            // icon path is loaded.
            if (new File(stickerPath).exists()) {
                // 有的话，就从本地加载
                Picasso.with(itemView.getContext())
                        .load("file:" + stickerPath)
                        .into(cell.stickerImageView);
            } else {
                // 没有的话，从远程加载
                Picasso.with(itemView.getContext())
                        .load(sticker.getIconFilePath())
                        .into(cell.stickerImageView);
            }
        }
    }

    /**
     * Maps each message kind and its sender to an ItemType. getItemViewType and onBindViewHolder
     * both use it, so their types always agree.
     */
    final MessageVisitor cellTypeVisitor = new MessageVisitor() {
        @Override
        public Object processAudioMessage(AudioMessage message) {
            return message.isMyMessage(me) ? ItemType.MY_AUDIO : ItemType.OTHER_AUDIO;
        }

        @Override
        public Object processPhotoMessage(PhotoMessage message) {
            // Photo messages deliberately take the audio types, because their content is drawn by
            // processPhotoMessage into audio bubble cells.
            return message.isMyMessage(me) ? ItemType.MY_AUDIO : ItemType.OTHER_AUDIO;
        }

        @Override
        public Object processStickerMessage(StickerMessage message) {
            return message.isMyMessage(me) ? ItemType.MY_STICKER : ItemType.OTHER_STICKER;
        }

        @Override
        public Object processTextMessage(TextMessage message) {
            return message.isMyMessage(me) ? ItemType.MY_TEXT : ItemType.OTHER_TEXT;
        }
    };

    /**
     * The ids must be distinct and must differ from the -1 used for placeholders, because
     * RecyclerView groups recycled holders by these values.
     */
    private enum ItemType {
        MY_AUDIO(1),
        OTHER_AUDIO(2),
        MY_STICKER(3),
        OTHER_STICKER(4),
        MY_TEXT(5),
        OTHER_TEXT(6);

        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }


    /**
     * Produced by fetchLayoutType and turned into margins by marginForLayoutType. Only LEFT, RIGHT
     * and SINGLE get nonzero margins there.
     */
    public enum LayoutType {
        LEFT(1), CENTER(2), RIGHT(3), SINGLE(4), MY(5), STICKER(6);

        private final int id;

        LayoutType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }


    protected void handleMessageClick(ViewHolder viewHolder) {
        // Delegates click setup to the bound cell, so the holder must already have a cell, which
        // onBindViewHolder guarantees before calling this.
        viewHolder.messageBubbleCell.onClick();
    }


    /**
     * 返回messages中position位置的LayoutType。该方法无副作用。
     * 自己的消息取MY或STICKER；别人的消息按与前后消息的发送者及类型分组，取left、center、right、sticker或single。
     *
     * @param messagePosition 值的范围为:[0, this.messages.size())
     * @return 返回index位置的LayoutType
     */
    public LayoutType fetchLayoutType(int messagePosition) {
        LayoutType layoutType;
        Message currentMessage = messages.get(messagePosition);
        // The user's own messages never group: stickers get STICKER and everything else gets MY.
        if (currentMessage.isMyMessage(me)) {
            layoutType = currentMessage instanceof StickerMessage ? LayoutType.STICKER : LayoutType.MY;
        } else {
            String messageSenderId = currentMessage.getSenderUserId(); // 用以确定消息的发送者，进而划分群组
            String previousSenderId = "";
            String nextSenderId = "";
            Message previousMessage = null, nextMessage = null;

            int messagesCount = messages.size();
            if (messagePosition - 1 >= 0) {
                previousMessage = messages.get(messagePosition - 1);
                previousSenderId = previousMessage.getSenderUserId();
            }
            if (messagePosition + 1 < messagesCount) {
                nextMessage = messages.get(messagePosition + 1);
                nextSenderId = nextMessage.getSenderUserId();
            }

            // 非文字消息，且与前一项或后一项同属一个发送者的非文字、非表情消息时，才进行分组
            if (!(currentMessage instanceof TextMessage) &&
                    ((previousSenderId.equals(messageSenderId) && !(previousMessage instanceof StickerMessage) && !(previousMessage instanceof TextMessage))
                            || (nextSenderId.equals(messageSenderId) && !(nextMessage instanceof StickerMessage) && !(nextMessage instanceof TextMessage)))) {
                // An item opens a group when the message before it is text or a sticker, or when
                // the sender changes before it but continues after it.
                if ((previousMessage instanceof TextMessage || previousMessage instanceof StickerMessage) || (!previousSenderId.equals(messageSenderId) && messageSenderId.equals(nextSenderId))) {
                    // 群组的起始项
                    layoutType = LayoutType.LEFT;
                } else if ((nextMessage instanceof TextMessage || nextMessage instanceof StickerMessage) || (!nextSenderId.equals(messageSenderId) && messageSenderId.equals(previousSenderId))) {
                    // 群组的结束项
                    layoutType = LayoutType.RIGHT;
                } else if (currentMessage instanceof StickerMessage) {
                    layoutType = LayoutType.STICKER;
                } else {
                    // 群组中的中间项
                    layoutType = LayoutType.CENTER;
                }
            } else {
                // Reached by other members' text messages and by non-text messages with no
                // grouping neighbor from the same sender.
                layoutType = LayoutType.SINGLE;
            }
        }
        return layoutType;
    }

    /**
     * 返回对应布局类型的margin
     *
     * @param layoutType LayoutType类型实例
     * @return 返回目标类型布局对应的margin
     */
    public Margin marginForLayoutType(LayoutType layoutType) {
        // With a message_margin of 16 px, LEFT gets 16 on the left, RIGHT gets 16 on the right,
        // and SINGLE gets 8 on each side. Integer division turns an odd 15 into 7 on each side.
        int defaultMarginWidth = messageActivity.getResources().getDimensionPixelSize(R.dimen.message_margin);
        // Top and bottom are never set here, and CENTER, MY and STICKER keep all four margins at
        // zero.
        Margin margin = new Margin(0, 0, 0, 0);
        if (layoutType == LayoutType.LEFT) {
            margin.left = defaultMarginWidth;
        } else if (layoutType == LayoutType.RIGHT) {
            margin.right = defaultMarginWidth;
        } else if (layoutType == LayoutType.SINGLE) {
            // 对于single的数据项，同时存在左右边距
            margin.left = defaultMarginWidth / 2;
            margin.right = defaultMarginWidth / 2;
        }
        return margin;
    }

    /**
     * 设定Message列表，用以显示
     *
     * @param messages 待显示的Message列表
     */
    public void setMessages(List<Message> messages) {
        // Only swaps the list reference. No notify call is made here.
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public Message getMessage(int position) {
        return messages.get(position);
    }

    public MessageActivity getMessageActivity() {
        return messageActivity;
    }

    public int getPrevPosition() {
        // Gives the message index of the last bound message, or -1 before any message has been
        // bound.
        return prevPosition;
    }

    /**
     * Margin即页边距，记录消息视图上下左右的边距
     */
    public static class Margin {
        public int left;
        public int right;
        public int top;
        public int bottom;

        /**
         * The parameters go left, top, right, bottom, which differs from the order the fields are
         * declared in.
         */
        public Margin(int left, int top, int right, int bottom) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        public int getTop() {
            return top;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public int getBottom() {
            return bottom;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }

        public int getLeft() {
            return left;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getRight() {
            return right;
        }

        public void setRight(int right) {
            this.right = right;
        }
    }

    /**
     * 从消息列表中删除与removeMessage的entityId相同的第一条消息，并通知界面移除对应的Item。
     */
    public void removeMessage(Message removeMessage) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            // Messages with a null entityId never match. Ids are compared as long values, because
            // comparing Long objects with == would check identity.
            if (removeMessage.getEntityId() != null && message.getEntityId() != null &&
                    removeMessage.getEntityId().longValue() == message.getEntityId().longValue()) {
                messages.remove(i);
                // Converts the message index back to an adapter position. Removing index 2
                // notifies position 3.
                notifyItemRemoved(i + LEFT_PLACEHOLDER_ITEM_COUNT); // +1 是为了让其在placeholder视图的后面
                // Stops after the first match, so any later messages with the same id stay in the
                // list.
                break;
            }
        }
    }
}
