/*
 * Parses the chat history reply for ChatRoomActivity and merges it into the activity's messages
 * list, seenMessageIds and lastMessageId, which the room's poll also updates. The loading view is
 * hidden whichever way the request ends.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.view.View;
import android.widget.Toast;

import androidx.base.CryptoUtils;
import androidx.base.StringCallback;
import androidx.base.ApiResponse;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The chat room's history reply: lists the messages not yet listed (the poll may have brought some
 * first) in id order and scrolls to the newest.
 */
public class ChatMessagesCallback extends StringCallback {
    public final ChatRoomActivity activity;

    public ChatMessagesCallback(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        activity.loadingView.setVisibility(View.GONE);
        try {
            // The body is decrypted before Gson reads it. The key msg holds the error text when
            // code is not 200, and the payload object otherwise.
            JsonObject root = new Gson().fromJson(CryptoUtils.decrypt(response.body), JsonObject.class);
            if (root.get("code").getAsInt() != 200) {
                Toast.makeText(activity, root.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                return;
            }
            JsonArray list = root.getAsJsonObject("msg").getAsJsonArray("messages");
            for (int i = 0; i < list.size(); i++) {
                ChatRoomActivity.ChatMessage msg = activity.parseMessage(list.get(i).getAsJsonObject());
                // add returning false means the id is already listed, so the message is skipped.
                if (!activity.seenMessageIds.add(msg.id)) continue;
                activity.messages.add(msg);
                // lastMessageId keeps the highest id seen; for example, ids 7, 9, 8 leave it at 9.
                if (msg.id > activity.lastMessageId) activity.lastMessageId = msg.id;
            }
            // Sorting after the merge keeps the list in id order even when polled messages were
            // appended earlier.
            activity.messages.sort((x, y) -> Long.compare(x.id, y.id));
            activity.messageAdapter.notifyDataSetChanged();
            if (!activity.messages.isEmpty()) activity.messageList.scrollToPosition(activity.messages.size() - 1);
        } catch (Exception e) {
            Toast.makeText(activity, "消息加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(ApiResponse<String> response) {
        activity.loadingView.setVisibility(View.GONE);
        Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
    }
}
