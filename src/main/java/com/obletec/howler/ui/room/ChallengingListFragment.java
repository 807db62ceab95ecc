/*
 * Shows the user's challenging rooms in a vertical RecyclerView and keeps the list in step with
 * room and message events. When the view is created, a background task loads the challenging
 * rooms, unread counts, last messages and matching-room count, then hands them to a
 * RoomListAdapter on the UI thread. Room add and delete events and message updates put rooms into
 * three pending lists. updateRoomList applies those lists to the adapter only while the fragment
 * is resumed; while it is paused, a flag defers the work to onResume. Message arrivals and room
 * updates only refresh the matching-room hint, which is deferred the same way. A long press starts
 * an action mode whose leave item asks for confirmation and then asks the room manager to leave
 * the room.
 */
package com.obletec.howler.ui.room;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.ui.DialogFactory;
import com.obletec.howler.ui.common.SuperDialogFragment;
import com.obletec.howler.user.Me;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;

public class ChallengingListFragment extends RoboFragment implements ActionMode.Callback, MessageManager.MessageArriveEventListener, MessageManager.MessageUpdateListener, RoomManager.RoomAddListener, RoomManager.RoomDeleteListener, RoomManager.RoomUpdateListener {

    private RecyclerView roomListView;
    private RoomListAdapter roomListAdapter;
    /**
     * Set only while updateRoomList applies the pending lists, so a nested call made during that
     * work is skipped instead of applying the same lists twice.
     */
    private boolean reloading = false;
    /**
     * Room picked by the last accepted long press. The leave action reads it after the user
     * confirms.
     */
    Room roomForContextActionBar;

    @Inject
    RoomManager roomManager;
    @Inject
    MessageManager messageManager;
    @Inject
    Me me;
    @Inject
    Session session;
    @Inject
    DialogFactory dialogFactory;

    private OnRoomCheckedListener onRoomCheckedListener;
    private RoomNumberChangeListener roomNumberChangeListener;
    /**
     * Pending changes filled by event callbacks. updateRoomList applies them and then clears all
     * three.
     */
    private List<Room> waitingForUpdateRooms = new ArrayList<>();
    private List<Room> waitingForRemoveRooms = new ArrayList<>();
    private List<Room> waitingForAddRooms = new ArrayList<>();
    /**
     * True between onPause and onResume. While it is true, callbacks set the two flags below
     * instead of touching views.
     */
    private boolean isPausing;
    private boolean shouldUpdateRoomList;
    private boolean shouldReloadHintOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These five registrations last for the fragment's whole life, not just its view, and
        // onDestroy removes them.
        roomManager.addRoomAddListener(this);
        roomManager.addRoomUpdateListener(this);
        roomManager.addRoomDeleteListener(this);
        messageManager.addMessageUpdateListener(this);
        messageManager.addMessageArriveEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPausing = false;
        // Applies the changes queued while paused, all in one pass.
        if (shouldUpdateRoomList) {
            updateRoomList();
        }
        if (shouldReloadHintOnResume) {
            reloadHint();
            shouldReloadHintOnResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPausing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_list, container, false);
        // Setup room list view.
        roomListView = (RecyclerView) view.findViewById(R.id.lv_room_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        roomListView.setLayoutManager(linearLayoutManager);
        roomListView.setItemAnimator(new DefaultItemAnimator());

        // The empty-state texts are set here. The description is set a second time below with its
        // full-width plus sign wrapped in a font colour tag and rendered through Html.fromHtml.
        if (roomListView.getChildCount() == 0) {
            TextView emptyDescTextView = (TextView) view.findViewById(R.id.empty_desc_text_view);
            emptyDescTextView.setText(getString(R.string.recent_challenging_empty_desc));
            TextView emptyTitleTextView = (TextView) view.findViewById(R.id.recent_room_empty_state_title);
            emptyTitleTextView.setText(getString(R.string.recent_challenging_empty_title));
            String desc = getString(R.string.recent_challenging_empty_desc)
                    .replace("＋", "<font color='#0c806b'>＋</font>");
            emptyDescTextView.setText(Html.fromHtml(desc));
        }

        // A view made again (back from the back stack) gets a new adapter; the old one stops listening.
        if (roomListAdapter != null) {
            roomManager.removeRoomUpdateListener(roomListAdapter);
        }
        // The new adapter holds no data until reloadRoomList finishes. onPostExecute attaches it
        // to the RecyclerView.
        roomListAdapter = new RoomListAdapter(getActivity(), roomManager, messageManager, me, session);
        roomListAdapter.setShowBadge(false);
        roomListAdapter.setOnItemClickListener(new RoomListAdapter.OnItemClickListener() {
            @Override
            public void onClick(String roomId) {
                handleRoomListItemClick(roomId);
            }

            @Override
            public void onLongClick(String roomId) {
                handleRoomListItemLongClick(roomId);
            }
        });
        // The adapter also listens for room updates directly. It is unregistered in onDestroy, or
        // above when the view is made again.
        roomManager.addRoomUpdateListener(roomListAdapter);
        reloadRoomList();
        return view;
    }

    /**
     * For example, a room delete that arrives while another activity is on top only sets
     * shouldUpdateRoomList. onResume then applies the queued delete.
     */
    private void updateRoomListIfNotPausing() {
        if (isPausing) {
            shouldUpdateRoomList = true;
        } else {
            updateRoomList();
        }
    }

    /**
     * Update the room list in UI.
     */
    private void updateRoomList() {
        // The pending lists are applied in a fixed order: adds, then removes, then updates. A room
        // added and deleted while paused is therefore in both lists and goes to addRooms before
        // removeRooms. The lists are cleared only after the adapter has used them.
        if (!reloading) {
            reloading = true;
            roomListAdapter.addRooms(waitingForAddRooms);
            roomListAdapter.removeRooms(waitingForRemoveRooms);
            roomListAdapter.updateRooms(waitingForUpdateRooms);
            notifyRoomNumberChange();
            waitingForAddRooms.clear();
            waitingForRemoveRooms.clear();
            waitingForUpdateRooms.clear();
            // The list is hidden whenever the adapter reports zero items after the changes.
            roomListView.setVisibility(roomListAdapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            reloading = false;
            shouldUpdateRoomList = false;
        }
    }

    private void notifyRoomNumberChange() {
        if (roomNumberChangeListener != null) {
            roomNumberChangeListener.onRoomNumberChange(roomListAdapter.getRoomSize());
        }
    }

    /**
     * User long click the room list item
     *
     * @param roomId Id of the room.
     */
    public void handleRoomListItemLongClick(String roomId) {
        // Null when the id is not in the adapter. Rooms the user was kicked from also get no
        // action mode.
        roomForContextActionBar = roomListAdapter.getRoomById(roomId);
        // User should not able to delete a group that he has been kicked out.
        if (roomForContextActionBar == null || roomForContextActionBar.isKicked(me)) {
            return;
        }
        ((RoomListActivity) getActivity()).startSupportActionMode(this);
    }

    /**
     * User click an item in the room list.
     *
     * @param roomId Id of the room.
     */
    public void handleRoomListItemClick(String roomId) {
        // An empty room id while the adapter shows its matching hint is taken as a tap on that
        // hint, and only shows an info dialog. Any other id is looked up as a room, and unknown
        // ids are ignored.
        if (TextUtils.isEmpty(roomId) && roomListAdapter.matchHintRoomShouldShow()) {
            SuperDialogFragment dialogFragment = SuperDialogFragment.newInstance();
            dialogFragment.setImageDrawable(getResources().getDrawable(R.drawable.img_dialog_connect));
            dialogFragment.setTitle(getResources().getString(R.string.match_dialog_title));
            dialogFragment.setDescription(getResources().getString(R.string.match_dialog_message));
            dialogFragment.setPositiveButton(getString(R.string.yay), view -> dialogFragment.dismiss());
            dialogFragment.show(getFragmentManager(), dialogFragment.getTag());
        } else {
            Room room = roomListAdapter.getRoomById(roomId);
            if (room != null) {
                // The listener is found lazily from the hosting activity on the first click and
                // kept after that.
                if (onRoomCheckedListener == null && getActivity() instanceof OnRoomCheckedListener) {
                    onRoomCheckedListener = (OnRoomCheckedListener) getActivity();
                }
                if (onRoomCheckedListener != null) {
                    onRoomCheckedListener.onRoomChecked(room);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        roomManager.removeRoomAddListener(this);
        // Also removes the adapter's own room-update registration, made in onCreateView.
        roomManager.removeRoomUpdateListener(roomListAdapter);
        roomManager.removeRoomUpdateListener(this);
        roomManager.removeRoomDeleteListener(this);
        messageManager.removeMessageArriveEventListener(this);
        messageManager.removeMessageUpdateListener(this);
    }

    @Override
    public void onRoomAdded(List<Room> rooms) {
        // Only rooms the room manager classifies as challenges are queued. If none qualify,
        // nothing is queued and no update runs.
        List<Room> addRooms = new ArrayList<>();
        for (Room room : rooms) {
            if (roomManager.isRoomChallenge(room)) {
                addRooms.add(room);
            }
        }
        if (!addRooms.isEmpty()) {
            waitingForAddRooms.addAll(addRooms);
            updateRoomListIfNotPausing();
        }
    }

    @Override
    public void onRoomDelete(List<Room> rooms) {
        // Deleted rooms are queued without filtering, so rooms that never were in this list also
        // reach removeRooms.
        waitingForRemoveRooms.addAll(rooms);
        updateRoomListIfNotPausing();
    }

    @Override
    public void onMessagesUpdate(List<Message> messages) {
        for (Message message : messages) {
            // The message's recipient is used as its room id.
            String roomId = message.getTo();
            String senderId = message.getSenderUserId();
            // Only care about changed room that in the adapter.
            if (roomListAdapter.isRoomIdInAdapter(roomId)) {
                // Remove the room if sent by 'me'.
                if (senderId.equals(me.getUserId())) {
                    waitingForRemoveRooms.add(roomManager.getRoom(roomId, true));
                } else {
                    // Update the last message and queue the room for update
                    roomListAdapter.updateLastMessage(roomId, messageManager.getLastMessageInRoom(roomId));
                    waitingForUpdateRooms.add(roomManager.getRoom(roomId, true));
                }
            }
        }
        // Reload the room list and update
        updateRoomListIfNotPausing();
    }

    /**
     * Reload the room list, put it to the adapter.
     */
    private void reloadRoomList() {
        // Room and message data are read on a background thread. The adapter and views are touched
        // only in onPostExecute on the UI thread, which reads the fields written by
        // doInBackground.
        new AsyncTask<Void, Void, Void>() {
            private List<Room> rooms = new ArrayList<>();
            private Map<Room, Message> lastMessagesMap = new HashMap<>();
            private Map<String, Integer> roomUnreadCountMap;
            private int matchingRoomCount;

            @Override
            protected Void doInBackground(Void... params) {
                matchingRoomCount = roomManager.getMatchingRoomCount();
                rooms = roomManager.getChallengingRooms();
                roomUnreadCountMap = messageManager.getUnreadCountForAllRooms();
                for (Room room : rooms) {
                    Message message = messageManager.getLastMessageInRoom(room.getId());
                    // Rooms without a last message get no entry in the map.
                    if (message != null) {
                        lastMessagesMap.put(room, message);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                roomListAdapter.setData(matchingRoomCount, roomUnreadCountMap, lastMessagesMap, rooms);
                // The adapter is attached on the first load only. Later loads just replace its
                // data.
                if (roomListView.getAdapter() == null) {
                    roomListView.setAdapter(roomListAdapter);
                }
                roomListAdapter.notifyDataSetChanged();
                // The list stays visible when there are matching rooms but no challenging rooms.
                // For example, 0 rooms and 3 matching rooms gives VISIBLE.
                roomListView.setVisibility(rooms.size() > 0 || matchingRoomCount > 0 ? View.VISIBLE : View.INVISIBLE);
                notifyRoomNumberChange();
            }
        }.execute();
    }

    /**
     * Recounts matching rooms in the background. While paused, this is deferred to onResume.
     */
    private void reloadHint() {
        if (isPausing) {
            shouldReloadHintOnResume = true;
        } else {
            new AsyncTask<Void, Void, Void>() {
                private int matchingRoomCount;

                @Override
                protected Void doInBackground(Void... voids) {
                    matchingRoomCount = roomManager.getMatchingRoomCount();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    roomListAdapter.updateMatchingRoomCount(matchingRoomCount);
                    // Visible if there is at least one matching room or at least one adapter item.
                    roomListView.setVisibility((matchingRoomCount > 0 || roomListAdapter.getItemCount() > 0)
                            ? View.VISIBLE : View.INVISIBLE);
                }
            }.execute();
        }
    }

    @Override
    public void onMessagesArrive(List<Message> messages) {
        reloadHint();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.menu_room, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.room_menu_leave_group:
                dialogFactory.createConfirmDialog(
                        getActivity(),
                        getString(R.string.room_confirm_delete_title),
                        getString(R.string.room_confirm_delete_message),
                        R.string.delete,
                        R.string.cancel,
                        new DialogFactory.DialogListener() {
                            @Override
                            public void onClick() {
                                ((RoomListActivity) getActivity()).showProcessing(false);
                                // The id is captured now because a later long press can replace
                                // roomForContextActionBar before the leave reply arrives.
                                final String roomId = roomForContextActionBar.getId();
                                // A 401 from the leave request removes the room locally instead of
                                // showing an error. Any other error shows the failure dialog while
                                // the screen is there, and the action mode is finished in every case.
                                roomManager.leaveRoom(roomId, (error, returnRoomId) -> {
                                    // The screen may have gone (left or rotated) before the reply.
                                    RoomListActivity activity = (RoomListActivity) getActivity();
                                    if (activity != null) {
                                        activity.hideProcessingDialog();
                                    }
                                    if (error != null) {
                                        if (error instanceof HttpException &&
                                                ((HttpException) error).getStatusCode() == 401) {
                                            // On an unauthorized error, delete the room locally.
                                            roomManager.deleteLocalRoom(roomId);
                                        } else if (activity != null) {
                                            activity.showErrorDialog(getResources().getString
                                                    (R.string.room_info_leave_room_failed));
                                        }
                                    }
                                    // Finishing the mode triggers onDestroyActionMode, which
                                    // refreshes every row.
                                    mode.finish();
                                });
                            }

                            @Override
                            public void dismiss() {

                            }

                            @Override
                            public void neutral() {

                            }
                        }).show();
                break;
        }
        // Returns false for every item, including the leave item it handles.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Uses the adapter attached to the RecyclerView, which is set when the first reload
        // finishes.
        roomListView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onRoomUpdate(List<Room> rooms) {
        // Room updates only refresh the hint count here, because the adapter receives the same
        // updates through its own registration.
        reloadHint();
    }

    /**
     * Receives the adapter's room count after each applied update and after each full reload.
     */
    public interface RoomNumberChangeListener {
        public void onRoomNumberChange(int roomNumber);
    }

    /**
     * May stay null. In that case room-count changes are not reported.
     */
    public void setRoomNumberChangeListener(RoomNumberChangeListener roomNumberChangeListener) {
        this.roomNumberChangeListener = roomNumberChangeListener;
    }
}
