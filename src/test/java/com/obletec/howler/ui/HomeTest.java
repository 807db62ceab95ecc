/*
 * Robolectric tests of the home screen (MainActivity), run against a TestBackend started once for
 * the class, with Partner accounts registered on it. Each test signs up a fresh user through
 * signUp and builds the home. A partner then acts, and the test polls with await until the room
 * lists show the expected rows. Room state is checked three ways: in the app's RoomManager, in the
 * visible rows, and on the backend through the partner's own requests.
 */
package com.obletec.howler.ui;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obletec.howler.AppTestCase;
import com.obletec.howler.R;
import com.obletec.howler.backend.Partner;
import com.obletec.howler.backend.TestBackend;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home: challenges, chats, the waiting howl and leaving a room, against the stand-in.
 */
public class HomeTest extends AppTestCase {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Measures the list and lays it out on a 1080 by 1920 frame before returning it, because a
     * RecyclerView creates its child rows only during layout. Without this pass, getChildCount
     * would not reflect the adapter. It is called again inside each await poll, so every poll sees
     * rows that arrived since the last one.
     */
    private static RecyclerView list(MainActivity main, int id) {
        RecyclerView list = (RecyclerView) main.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException, and an id missing from the row throws NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aChallengeShowsWithItsBadgeAndMovesToTheChatsOnceIReply() throws Exception {
        signUp("Uma");
        // setup() takes the home through create, start and resume, so the screen is live before
        // the partner howls and the challenge reaches it while it runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The partner howls for a woman; the app's user is the newest who fits.
        Partner.register("Vic", "male", "1990/01/02", "en", "female").howlForAWoman();

        // The room arrives by one event and its howl by the next; the row shows the howl once both are in.
        await("challenge row with its howl", () -> list(main, R.id.lv_room_list).getChildCount() == 1
                && text(list(main, R.id.lv_room_list).getChildAt(0), R.id.room_last_message_text_view).equals("Voice message"));
        // The row is read only after the await has seen both the room and its howl. The unread
        // badge is visible because the howl has not been heard yet.
        View row = list(main, R.id.lv_room_list).getChildAt(0);
        assertEquals("Vic", text(row, R.id.room_name_text_view));
        assertEquals("Voice message", text(row, R.id.room_last_message_text_view));
        assertEquals(View.VISIBLE, row.findViewById(R.id.room_unread_badge_text_view).getVisibility());

        // Replying with text is what moves the challenge out of lv_room_list. The await below
        // passes once that list is empty.
        Room room = service.getRoomManager().getChallengingRooms().get(0);
        service.getMessageManager().sendTextMessage("hi Vic", room);
        await("row gone", () -> list(main, R.id.lv_room_list).getChildCount() == 0);
        // Cycling pause and resume makes the home refresh. The chats list is then checked at once,
        // with no await, so the new room must already be in it after resume.
        controller.pause().resume();
        RecyclerView chats = list(main, R.id.chatting_room_list);
        assertEquals(1, chats.getChildCount());
        assertEquals("hi Vic", text(chats.getChildAt(0), R.id.room_last_message_text_view));
    }

    @Test
    public void myWaitingHowlShowsTheHintRowAndLeavingARoomRemovesItEverywhere() throws Exception {
        signUp("Uma");
        Partner partner = Partner.register("Walt", "male", "1990/01/02", "en", "female");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The partner was registered before this howl, so he is the user it can reach. The home
        // then shows a single hint row in place of a room.
        howlForAMan();
        await("hint row", () -> list(main, R.id.lv_room_list).getChildCount() == 1);
        assertEquals("1 howl is waiting for an answer", text(list(main, R.id.lv_room_list).getChildAt(0), R.id.room_name_text_view));

        // The partner's howl adds a challenge next to the hint row. This makes two rows, with the
        // hint at index 0 and the challenge at index 1, which is why the long click targets child
        // 1.
        partner.howlForAWoman();
        await("challenge", () -> service.getRoomManager().getChallengingRooms().size() == 1
                && list(main, R.id.lv_room_list).getChildCount() == 2);
        String roomId = service.getRoomManager().getChallengingRooms().get(0).getId();

        list(main, R.id.lv_room_list).getChildAt(1).performLongClick();
        // Idling the main looper runs the tasks queued by the long click, so the room menu is
        // shown before room_menu_leave_group is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.room_menu_leave_group).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A row count of 1 means only the hint row is left after the leave is confirmed.
        await("room gone", () -> service.getRoomManager().getRoom(roomId, false) == null
                && list(main, R.id.lv_room_list).getChildCount() == 1);
        // On the backend the room keeps exactly one member, the partner, so the leave reached the
        // server as well as the local RoomManager.
        assertEquals(1, partner.get("/rooms/" + roomId).getJSONArray("members").length());
        // No room has reached the chats, so the chats title stays hidden.
        assertTrue(main.findViewById(R.id.chatting_title_text_view).getVisibility() != View.VISIBLE);
    }

    @Test
    public void theChallengesMadeAgainListenOnceAndALeaveOutlivesTheHome() throws Exception {
        signUp("Uma");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Reflection reads RoomManager's private roomUpdateListeners set, so the test can count
        // registered listeners before and after the fragment cycle.
        Field field = RoomManager.class.getDeclaredField("roomUpdateListeners");
        field.setAccessible(true);
        Set<?> listeners = (Set<?>) field.get(service.getRoomManager());
        int listening = listeners.size();
        android.support.v4.app.FragmentManager fragments = main.getSupportFragmentManager();
        android.support.v4.app.Fragment challenges = fragments.findFragmentById(R.id.challenging_list_container);
        // Detaching and re-attaching the challenges fragment with commitNow tears down and
        // rebuilds its view at once. An unchanged set size shows that the rebuild did not register
        // a second listener.
        fragments.beginTransaction().detach(challenges).commitNow();
        fragments.beginTransaction().attach(challenges).commitNow();
        assertEquals(listening, listeners.size());

        // The partner registers after the fragment cycle, so the rebuilt fragment must still
        // receive the challenge.
        Partner.register("Xan", "male", "1990/01/02", "en", "female").howlForAWoman();
        await("challenge row", () -> list(main, R.id.lv_room_list).getChildCount() == 1);
        String roomId = service.getRoomManager().getChallengingRooms().get(0).getId();
        list(main, R.id.lv_room_list).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.room_menu_leave_group).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The home goes before the stand-in answers.
        controller.pause().stop().destroy();
        // The await runs after the home is destroyed, so the leave has to finish even though no
        // activity is left to show it.
        await("room gone", () -> service.getRoomManager().getRoom(roomId, false) == null);
    }
}
