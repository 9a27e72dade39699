/*
 * Exercises ChatRoomActivity end to end against the StubServer: history, text and emoji, long-poll
 * delivery, image upload, red and mine packets, points history, nickname checks and signed-out
 * sending. Other users act through call(), which posts forms with the app's own OkHttp client and
 * ApiUtils URLs and decrypts replies with CryptoUtils. The user on this device is created by
 * signIn, which saves the logon reply through UserService. open() builds the room, keeps its
 * controller for closeRooms, and waits until loading is hidden and every request has answered.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.base.CryptoUtils;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ApiRequest;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.Chat;
import stubserver.StubServer;
import stubserver.Users;

public class ChatRoomActivityTest extends ServerTestBase {
    /**
     * Every controller built by open, so that closeRooms can shut each room down after the test.
     */
    private final List<ActivityController<ChatRoomActivity>> opened = new ArrayList<>();

    /** Android creates the manifest's providers at start; Robolectric leaves Picasso's to the test. */
    @Before
    public void startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.hzllq.app.com.squareup.picasso");
    }

    @After
    public void closeRooms() {
        // Tears each opened room down in lifecycle order: pause, then stop, then destroy.
        for (ActivityController<ChatRoomActivity> c : opened) c.pause().stop().destroy();
    }

    /** A reply from the stand-in server, as another user's device would ask for it. */
    static JsonObject call(String act, String... keyValues) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // keyValues alternates key and value. For example, ("room_id", "2", "content", "x") gives
        // room_id=2 and content=x. An odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < keyValues.length; i += 2) body.add(keyValues[i], keyValues[i + 1]);
        // Uses the app's client and ApiUtils.buildUrl(act), so the request reaches the same server
        // and route as the app's own. The body is decrypted before Gson parses it.
        try (Response r = ApiRequest.client.newCall(new Request.Builder().url(ApiUtils.buildUrl(act)).post(body.build()).build()).execute()) {
            return new Gson().fromJson(CryptoUtils.decrypt(r.body().string()), JsonObject.class);
        }
    }

    static String token(Users users, String account, int fen) throws Exception {
        // Creates the account with password "pw" and sets its fen balance before logging on. It
        // returns only msg.token and stores nothing on this device, unlike signIn.
        users.add(account, "pw", "").fen = fen;
        return call("user_logon", "account", account, "password", "pw").getAsJsonObject("msg").get("token").getAsString();
    }

    /** Signs account in on this device, as the sign-in screen stores it. */
    static ReUserBean signIn(Users users, String account, int fen) throws Exception {
        users.add(account, "pw", "").fen = fen;
        JsonObject reply = call("user_logon", "account", account, "password", "pw");
        // The whole logon reply maps to ReUserBean, so its msg.token is the token that tests later
        // pass as alice.msg.token.
        ReUserBean user = new Gson().fromJson(reply, ReUserBean.class);
        UserService.saveUser(user);
        return user;
    }

    private ChatRoomActivity open(int roomId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class)
                .putExtra("room_id", roomId).putExtra("room_name", name);
        ActivityController<ChatRoomActivity> c = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        opened.add(c);
        ChatRoomActivity a = c.get();
        // Loading must be hidden first. Otherwise waitForReplies could pass on zero calls before
        // the first request is even queued.
        waitFor(() -> a.loadingView.getVisibility() == View.GONE);
        waitForReplies();
        return a;
    }

    private static RecyclerView.ViewHolder row(ChatRoomActivity a, int position) {
        // RecyclerView creates holders only during layout, so the list is scrolled to the position
        // and laid out at 1080x1800 before the lookup. The result is null if that row still has no
        // holder.
        a.messageList.scrollToPosition(position);
        a.messageList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        a.messageList.layout(0, 0, 1080, 1800);
        return a.messageList.findViewHolderForAdapterPosition(position);
    }

    /**
     * Joins the texts of all VISIBLE TextViews in depth-first order, each followed by "|". For
     * example, a name and a message give "bob|早上好|". Hidden views add nothing.
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static ChatRoomActivity.ChatMessage last(ChatRoomActivity a) {
        // The newest message, since messages holds the history oldest first. Returns null when the
        // room is empty.
        return a.messages.isEmpty() ? null : a.messages.get(a.messages.size() - 1);
    }

    private static Dialog waitForDialog(int id) {
        // Requires the latest dialog to be showing and to contain the given id, which tells apart
        // the dialogs that a red-packet flow shows one after another.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static EditText field(AlertDialog dialog, String hint) {
        // Treats every child of the dialog's form as an EditText and matches on its hint. An
        // AssertionError naming the hint is thrown if none matches.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < form.getChildCount(); i++) {
            EditText e = (EditText) form.getChildAt(i);
            if (hint.equals(e.getHint().toString())) return e;
        }
        throw new AssertionError(hint);
    }

    @Test
    public void showsTheRoomsHistoryOldestFirst() throws Exception {
        // bob posts only through call(), while alice is signed in on this device, so view types 0
        // and 1 tell bob's row from alice's own.
        String bob = token(server.users, "bob", 0);
        ReUserBean alice = signIn(server.users, "alice", 0);
        call("chat_send", "token", bob, "room_id", "2", "content", "早上好", "msg_type", "text");
        call("chat_send", "token", alice.msg.token, "room_id", "2", "content", "晚上好", "msg_type", "text");
        // This message goes to room 1, so room 2 must still show exactly its two messages.
        call("chat_send", "token", bob, "room_id", "1", "content", "别的房间", "msg_type", "text");
        ChatRoomActivity a = open(2, "影视交流");
        waitFor(() -> a.messages.size() == 2);
        assertEquals("影视交流", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(texts(row(a, 0).itemView).contains("bob|早上好|"));
        assertEquals(0, a.messageAdapter.getItemViewType(0));
        assertEquals(1, a.messageAdapter.getItemViewType(1));
        assertTrue(texts(row(a, 1).itemView).contains("晚上好|"));
    }

    @Test
    public void textAndEmojiReachTheOtherUserByLongPoll() throws Exception {
        signIn(server.users, "alice", 0);
        String bob = token(server.users, "bob", 0);
        ChatRoomActivity a = open(1, "综合大厅");
        EditText input = a.findViewById(R.id.etMessage);
        input.setText("你好");
        // Cursor after the two characters, so the emoji is inserted at the end.
        input.setSelection(2);
        a.findViewById(R.id.btnEmoji).performClick();
        assertEquals(View.VISIBLE, a.emojiPanel.getVisibility());
        // Selects the emojiCat5 category. The grid is then laid out by hand so its holders exist
        // to click.
        a.findViewById(R.id.emojiCat5).performClick();
        RecyclerView grid = a.findViewById(R.id.emojiGrid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 600);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 inserts 👎 at the cursor. The delete button then removes the whole emoji, not
        // one half of its surrogate pair, leaving "你好".
        assertEquals("你好👎", input.getText().toString());
        a.findViewById(R.id.btnEmojiDelete).performClick();
        assertEquals("你好", input.getText().toString());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        a.findViewById(R.id.btnSend).performClick();
        // Sending clears the input, and a non-null last(a) shows the sent message reached the
        // list.
        waitFor(() -> input.length() == 0 && last(a) != null);
        assertEquals("你好👍", last(a).content);

        // bob reads room 1 from the start (last_id 0, seq 0) as his own device would, so the
        // message must be stored on the server under alice's name.
        JsonArray got = call("chat_sync", "room_id", "1", "last_id", "0", "seq", "0", "timeout", "5", "token", bob)
                .getAsJsonObject("msg").getAsJsonArray("messages");
        assertEquals("你好👍", got.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("alice", got.get(0).getAsJsonObject().get("username").getAsString());

        call("chat_send", "token", bob, "room_id", "1", "content", "嗨，alice", "msg_type", "text");
        // Nothing here refreshes the room, so bob's reply can only arrive through the room's own
        // poll.
        waitFor(() -> "嗨，alice".equals(last(a).content));
        assertEquals("2人在线", ((TextView) a.findViewById(R.id.tvMemberCount)).getText().toString());
        assertTrue(texts(row(a, 1).itemView).contains("bob|嗨，alice|"));
        // Still exactly two messages, so alice's sent message was not added again by the poll.
        assertEquals(2, a.messages.size());
    }

    @Test
    public void aPollReplyThatIsNotJsonLeavesThePollRunning() throws Exception {
        signIn(server.users, "alice", 0);
        String bob = token(server.users, "bob", 0);
        StubServer.Act sync = server.acts.get("chat_sync");
        // The sync action is swapped for a body that is not JSON. lastLog confirms the room really
        // polled before the real action is put back.
        server.acts.put("chat_sync", req -> "<html>502 Bad Gateway</html>");
        ChatRoomActivity a = open(1, "综合大厅");
        waitFor(() -> server.lastLog("/api.php chat_sync") != null);
        server.acts.put("chat_sync", sync);
        call("chat_send", "token", bob, "room_id", "1", "content", "还在吗", "msg_type", "text");
        // bob's message can only arrive through a later poll, so its arrival shows polling went on
        // after the bad reply.
        waitFor(() -> last(a) != null && "还在吗".equals(last(a).content));
    }

    @Test
    public void pickedImageIsUploadedAndShownInBothRooms() throws Exception {
        signIn(server.users, "alice", 0);
        String bob = token(server.users, "bob", 0);
        ChatRoomActivity a = open(1, "综合大厅");
        // The permission is granted in the shadow application, but the activity's result callback
        // is still called by hand below, with the request code it asked with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.btnMore).performClick();
        assertEquals(View.VISIBLE, a.morePanel.getVisibility());
        a.findViewById(R.id.btnImage).performClick();
        assertEquals(1002, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2x2 PNG, so the server's stored bytes can be compared exactly and the shown
        // drawable can be checked for a width of 2.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] image = png.toByteArray();
        Uri uri = Uri.parse("content://gallery.test/images/7");
        // The picked URI resolves to these bytes when the activity opens it through its
        // ContentResolver.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> last(a) != null && "image".equals(last(a).msgType));
        // The upload is stored at /uploads/chat/1.jpg. The local message's imageUrl is the server
        // URL plus that path, while the other user receives the relative path inside a JSON
        // content string.
        assertTrue(Arrays.equals(image, server.files.get("/uploads/chat/1.jpg")));
        assertEquals(server.url() + "/uploads/chat/1.jpg", last(a).imageUrl);
        ImageView shown = ((ChatRoomActivity.MessageAdapter.ImageSelfViewHolder) row(a, 0)).sentImageView;
        // Picasso hands its results over after a short delay on its own thread, which runs by the test clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A width of 2 shows that the downloaded image itself was set on the view.
            return shown.getDrawable().getIntrinsicWidth() == 2;
        });

        JsonObject got = call("chat_sync", "room_id", "1", "last_id", "0", "seq", "0", "timeout", "5", "token", bob)
                .getAsJsonObject("msg").getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("image", got.get("msg_type").getAsString());
        assertEquals("uploads/chat/1.jpg", new Gson().fromJson(got.get("content").getAsString(), JsonObject.class)
                .get("image_url").getAsString());
    }

    @Test
    public void redPacketFromAnotherUserIsGrabbedAndItsDetailListsTheGrab() throws Exception {
        // Both users start at 100. bob's single 10-point packet leaves him 90, and alice's grab
        // takes her to 110.
        signIn(server.users, "alice", 100);
        String bob = token(server.users, "bob", 100);
        ChatRoomActivity a = open(1, "综合大厅");
        waitFor(() -> "100".equals(a.pointsView.getText().toString()));
        call("send_red_packet", "token", bob, "room_id", "1", "total_points", "10", "total_count", "1",
                "wishes", "新年快乐", "packet_type", "0", "mine_number", "0");
        waitFor(() -> last(a) != null && "red_packet".equals(last(a).msgType));
        assertEquals(90, server.users.byAccount("bob").fen);
        ChatRoomActivity.MessageAdapter.RedPacketOtherViewHolder packet =
                (ChatRoomActivity.MessageAdapter.RedPacketOtherViewHolder) row(a, 0);
        assertTrue(texts(packet.itemView).contains("新年快乐|领取红包|10积分红包|"));
        packet.packetView.performClick();
        // The first dialog is the one with btnOpen. After opening, the detail dialog is found by
        // tvRecordTitle.
        Dialog open = waitForDialog(R.id.btnOpen);
        assertEquals("bob", text(open, R.id.tvSenderName));
        open.findViewById(R.id.btnOpen).performClick();
        Dialog detail = waitForDialog(R.id.tvRecordTitle);
        assertEquals("抢到10积分", ShadowToast.getTextOfLatestToast());
        assertEquals("110", a.pointsView.getText().toString());
        assertEquals(110, server.users.byAccount("alice").fen);
        assertEquals("bob的红包", text(detail, R.id.tvSenderName));
        assertEquals("10", text(detail, R.id.tvMyPoints));
        assertEquals("已领取 1/1 个，共 10 积分", text(detail, R.id.tvRecordTitle));
        RecyclerView records = detail.findViewById(R.id.recyclerRecords);
        // An AT_MOST height lets the list wrap its rows, up to 800 px, so each record gets a child
        // view to read.
        records.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        records.layout(0, 0, 800, 800);
        assertTrue(texts(records.getChildAt(0)).startsWith("alice|"));
        assertTrue(texts(records.getChildAt(0)).contains("+10|手气最佳|"));
        // After the grab, the packet's own row in the room shows its grabbed state too.
        assertTrue(texts(row(a, 0).itemView).contains("已领取"));
    }

    @Test
    public void grabbedEmptyOrExpiredPacketsOpenTheirDetailInstead() throws Exception {
        ReUserBean alice = signIn(server.users, "alice", 0);
        String bob = token(server.users, "bob", 100);
        // Three packets from bob, with ids 1, 2 and 3 in send order. bob empties packet 1 himself,
        // packet 2 is made expired, and alice grabs packet 3 before the room opens.
        call("send_red_packet", "token", bob, "room_id", "1", "total_points", "5", "total_count", "1",
                "wishes", "已抢完的", "packet_type", "0", "mine_number", "0");
        call("grab_red_packet", "token", bob, "packet_id", "1");
        call("send_red_packet", "token", bob, "room_id", "1", "total_points", "6", "total_count", "2",
                "wishes", "过期的", "packet_type", "0", "mine_number", "0");
        // Moves the send time back by the expiry period plus a second, so the packet counts as
        // expired without waiting.
        server.chat.packets.get(2L).time -= Chat.EXPIRE_MS + 1000;
        call("send_red_packet", "token", bob, "room_id", "1", "total_points", "4", "total_count", "2",
                "wishes", "领过的", "packet_type", "0", "mine_number", "0");
        int got = call("grab_red_packet", "token", alice.msg.token, "packet_id", "3")
                .getAsJsonObject("msg").get("points").getAsInt();
        ChatRoomActivity a = open(1, "综合大厅");
        waitFor(() -> a.messages.size() == 3);
        assertTrue(texts(row(a, 0).itemView).contains("已抢完"));
        assertTrue(texts(row(a, 1).itemView).contains("已过期"));
        assertTrue(texts(row(a, 2).itemView).contains("已领取"));

        ((ChatRoomActivity.MessageAdapter.RedPacketOtherViewHolder) row(a, 1)).packetView.performClick();
        Dialog expired = waitForDialog(R.id.tvRecordTitle);
        assertEquals("已领取 0/2 个，共 0 积分", text(expired, R.id.tvRecordTitle));
        // 100 − 5 − 6 − 4 + 5 (bob's own grab of packet 1) + 6 gives 96, so by this point the
        // expired packet's 6 points are back with bob.
        assertEquals(100 - 4, server.users.byAccount("bob").fen);
        expired.findViewById(R.id.btnClose).performClick();

        ((ChatRoomActivity.MessageAdapter.RedPacketOtherViewHolder) row(a, 0)).packetView.performClick();
        Dialog empty = waitForDialog(R.id.tvRecordTitle);
        assertEquals("已领取 1/1 个，共 5 积分", text(empty, R.id.tvRecordTitle));
        empty.findViewById(R.id.btnClose).performClick();

        ((ChatRoomActivity.MessageAdapter.RedPacketOtherViewHolder) row(a, 2)).packetView.performClick();
        Dialog grabbed = waitForDialog(R.id.tvRecordTitle);
        // got is taken from the grab reply, so these checks hold for whatever share of packet 3's
        // 4 points alice received.
        assertEquals("已领取 1/2 个，共 " + got + " 积分", text(grabbed, R.id.tvRecordTitle));
        assertEquals(String.valueOf(got), text(grabbed, R.id.tvMyPoints));
        assertEquals(got, server.users.byAccount("alice").fen);
    }

    @Test
    public void minePacketSentHereIsGrabbedAndItsDetailShowsTheHitAndPayout() throws Exception {
        signIn(server.users, "alice", 100);
        String bob = token(server.users, "bob", 50);
        ChatRoomActivity a = open(1, "综合大厅");
        waitFor(() -> a.myPoints == 100);
        a.findViewById(R.id.btnMore).performClick();
        a.findViewById(R.id.btnMinePacket).performClick();
        AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
        // A mine packet of 7 points in 1 share with mine number 7. Sending it takes alice from 100
        // to 93.
        field(send, "红包总积分").setText("7");
        field(send, "红包个数").setText("1");
        field(send, "雷号(0-9)").setText("7");
        send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> last(a) != null && last(a).packetType == 1);
        waitForReplies();
        assertEquals("93", a.pointsView.getText().toString());
        assertEquals(View.GONE, a.morePanel.getVisibility());
        assertTrue(texts(row(a, 0).itemView).contains("💣 恭喜发财，大吉大利|领取红包|💣 7积分 雷:7|"));

        // bob grabs the 7 points and hits the mine. The balances show alice back at 100 and bob
        // still at 50, so his 7-point payout cancels what he grabbed.
        JsonObject grab = call("grab_red_packet", "token", bob, "packet_id", String.valueOf(last(a).packetId))
                .getAsJsonObject("msg");
        assertTrue(grab.get("hit_mine").getAsBoolean());
        assertEquals(100, server.users.byAccount("alice").fen);
        assertEquals(50, server.users.byAccount("bob").fen);

        ((ChatRoomActivity.MessageAdapter.RedPacketSelfViewHolder) row(a, 0)).packetView.performClick();
        // alice's own packet first opens a dialog with tvViewDetail, and clicking that opens the
        // record list.
        waitForDialog(R.id.tvViewDetail).findViewById(R.id.tvViewDetail).performClick();
        Dialog detail = waitForDialog(R.id.tvRecordTitle);
        RecyclerView records = detail.findViewById(R.id.recyclerRecords);
        records.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        records.layout(0, 0, 800, 800);
        assertTrue(texts(records.getChildAt(0)).contains("bob|"));
        // bob's record shows +7 together with a payout of -7.
        assertTrue(texts(records.getChildAt(0)).contains("+7|手气最佳|踩雷|赔付-7|"));
    }

    @Test
    public void sendingAPacketChecksTheAmountsAndTheBalance() throws Exception {
        signIn(server.users, "alice", 20);
        ChatRoomActivity a = open(1, "综合大厅");
        waitFor(() -> a.myPoints == 20);
        a.findViewById(R.id.btnRedPacket).performClick();
        AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
        // 30 points exceed alice's 20. The toast is read without waiting, so this check runs on
        // the device with no request.
        field(send, "红包总积分").setText("30");
        field(send, "红包个数").setText("2");
        send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        // 1 point over 2 packets is less than 1 per packet, also rejected locally, and the dialog
        // stays open for another try.
        field(send, "红包总积分").setText("1");
        send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("每个红包至少1积分", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isShowing());
        // 4 points over 2 packets passes the local checks against the 20 the room knows. The
        // server balance is set to 0, so the server refuses, the third toast repeats the balance
        // message, and no packet or message is created.
        server.users.byAccount("alice").fen = 0;
        field(send, "红包总积分").setText("4");
        send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 3);
        assertTrue(server.chat.packets.isEmpty());
        assertTrue(a.messages.isEmpty());
    }

    @Test
    public void pointsDetailListsTheMovements() throws Exception {
        ReUserBean alice = signIn(server.users, "alice", 100);
        String bob = token(server.users, "bob", 100);
        call("send_red_packet", "token", alice.msg.token, "room_id", "1", "total_points", "10", "total_count", "1",
                "wishes", "w", "packet_type", "0", "mine_number", "0");
        call("send_red_packet", "token", bob, "room_id", "1", "total_points", "4", "total_count", "1",
                "wishes", "w", "packet_type", "0", "mine_number", "0");
        call("grab_red_packet", "token", alice.msg.token, "packet_id", "2");
        ChatRoomActivity a = open(1, "综合大厅");
        // alice sent 10 points and then grabbed bob's 4, so the list has two rows: the later grab
        // (+4) first, then the send (-10).
        a.findViewById(R.id.btnPointsDetail).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        RecyclerView list = (RecyclerView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 800);
        assertEquals(2, list.getChildCount());
        assertTrue(texts(list.getChildAt(0)).startsWith("抢红包|"));
        assertTrue(texts(list.getChildAt(0)).endsWith("+4|"));
        assertTrue(texts(list.getChildAt(1)).startsWith("发红包|w|"));
        assertTrue(texts(list.getChildAt(1)).endsWith("-10|"));
    }

    @Test
    public void sensitiveNicknameBlocksTheRoomUntilChanged() throws Exception {
        // A sign-in name containing a blocked word makes the room show the nickname dialog, and
        // cancelling it finishes the room.
        signIn(server.users, "官方小助手", 0);
        ChatRoomActivity first = open(1, "综合大厅");
        Dialog gate = waitForDialog(R.id.etNickname);
        assertTrue(text(gate, R.id.tvHint).contains("\"官方\""));
        gate.findViewById(R.id.btnCancel).performClick();
        assertTrue(first.isFinishing());

        // Reopening shows the dialog again and it cannot be cancelled, so a valid name or the
        // cancel button is the only way on.
        open(1, "综合大厅");
        Dialog again = waitForDialog(R.id.etNickname);
        assertFalse(shadowOf(again).isCancelable());
        ((EditText) again.findViewById(R.id.etNickname)).setText("Robot迷");
        again.findViewById(R.id.btnConfirm).performClick();
        // The check ignores case: "Robot迷" is rejected, and the toast names the lowercase word.
        assertEquals("昵称不能包含\"robot\"", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());
        ((EditText) again.findViewById(R.id.etNickname)).setText("小明");
        again.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> !again.isShowing());
        // The new name is saved both on the server and in the user stored on this device.
        assertEquals("小明", server.users.all.get(0).name);
        assertEquals("小明", UserService.getUser("").msg.info.name);
    }

    @Test
    public void signedOutSendingAsksForLoginAndEmptyTextIsNotSent() throws Exception {
        // Nobody is signed in on this device yet. bob's message only gives the room something to
        // show.
        String bob = token(server.users, "bob", 0);
        call("chat_send", "token", bob, "room_id", "1", "content", "有人吗", "msg_type", "text");
        ChatRoomActivity a = open(1, "综合大厅");
        waitFor(() -> a.messages.size() == 1);
        ((EditText) a.findViewById(R.id.etMessage)).setText("hi");
        // Sending while signed out shows a toast and starts PhoneLoginActivity instead of sending.
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Once alice is signed in, whitespace-only text is rejected. The server still holds only
        // bob's message, no activity was started, and the send button stays enabled.
        signIn(server.users, "alice", 0);
        ((EditText) a.findViewById(R.id.etMessage)).setText("   ");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.chat.messages.size());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(a.sendButton);
        assertTrue(a.sendButton.isEnabled());
    }
}
