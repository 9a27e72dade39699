/*
 * Drives the chat room list against the stub server. One test loads the rooms, checks each row's
 * name, default tag and online count, then feeds the started intent into the chat room screen. The
 * other points the API at a dead address and checks the error state.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.base.ApiConfig;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.ChatRoomListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChatRoomListActivityTest extends ServerTestBase {

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRoomsWithOnlineCountsAndOpensTheTappedRoomUnderItsName() throws Exception {
        String bob = ChatRoomActivityTest.token(server.users, "bob", 0);
        // Fetching room 2's messages with bob's token is what makes the second row report one user
        // online while the first stays at zero, so it must happen before the list loads.
        ChatRoomActivityTest.call("chat_messages", "room_id", "2", "last_id", "0", "limit", "10", "token", bob);
        ChatRoomListActivity list = Robolectric.buildActivity(ChatRoomListActivity.class).setup().get();
        waitFor(() -> list.loadingView.getVisibility() == View.GONE);
        RecyclerView rooms = list.findViewById(R.id.recyclerView);
        // Measuring and laying out the RecyclerView at a fixed 1080x1800 by hand makes it create
        // and bind its rows; only then does getChildCount reflect the three rooms.
        rooms.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rooms.layout(0, 0, 1080, 1800);
        assertEquals(3, rooms.getChildCount());
        View first = rooms.getChildAt(0), second = rooms.getChildAt(1);
        assertEquals("综合大厅", text(first, R.id.tvName));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvDefaultTag).getVisibility());
        assertEquals("0人在线", text(first, R.id.tvMemberCount));
        assertEquals(View.GONE, second.findViewById(R.id.tvDefaultTag).getVisibility());
        assertEquals("1人在线", text(second, R.id.tvMemberCount));

        // The tap must start ChatRoomActivity with an intent that carries room 2 and its name,
        // which the next screen shows as its title.
        second.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityController<ChatRoomActivity> room = Robolectric.buildActivity(ChatRoomActivity.class, next).setup();
        assertEquals(2, room.get().roomId);
        assertEquals("影视交流", ((TextView) room.get().findViewById(R.id.tvTitle)).getText().toString());
        room.pause().stop().destroy();
    }

    @Test
    public void failedLoadShowsTheNetworkError() {
        // Nothing is expected to listen on port 1 of the loopback address, so the load fails and
        // the empty view shows the error instead of a list.
        ApiConfig.baseUrl = "http://127.0.0.1:1";
        ChatRoomListActivity list = Robolectric.buildActivity(ChatRoomListActivity.class).setup().get();
        waitFor(() -> list.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("网络错误", list.emptyTextView.getText().toString());
        assertEquals(View.GONE, list.loadingView.getVisibility());
    }
}
