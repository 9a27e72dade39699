/*
 * Loads the app's chat room list from the server, decrypts the reply, parses it into ChatRoom
 * records and shows them in a RecyclerView. Tapping a row opens ChatRoomActivity with that room's
 * id, name and avatar. loadChatRooms runs on create and on each pull-to-refresh, and it drives the
 * loading, refresh and empty views. The empty view doubles as the message area: showMessage makes
 * it visible with text, both for an empty list and for every error path. chatRooms is the one list
 * the adapter reads.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.ApiConfig;
import androidx.base.CryptoUtils;
import androidx.base.ViewInflater;
import androidx.base.StringCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomListActivity extends AppCompatActivity implements CustomAdapt {
    
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    /**
     * Shown only through showMessage, and hidden again at the start of each load.
     */
    public View emptyView;
    public View loadingView;
    public TextView emptyTextView;
    public ChatRoomAdapter adapter;
    /**
     * Cleared and refilled only when the reply has code 200 and a msg object.
     */
    public List<ChatRoom> chatRooms = new ArrayList<>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lts_list);
        
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        
        refreshLayout = findViewById(R.id.swipeRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyState);
        loadingView = findViewById(R.id.loadingState);
        emptyTextView = findViewById(R.id.emptyText);
        
        adapter = new ChatRoomAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        
        refreshLayout.setColorSchemeResources(R.color.mobile_primary);
        refreshLayout.setOnRefreshListener(() -> loadChatRooms());
        
        loadChatRooms();
    }
    
    public final void loadChatRooms() {
        // During pull-to-refresh the layout's own spinner is already showing, so the full-screen
        // loading view stays hidden.
        if (!refreshLayout.isRefreshing()) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // Hides any earlier message so a successful reload with rooms leaves no stale text.
        emptyView.setVisibility(View.GONE);
        
        String url = ApiConfig.baseUrl + "/api.php?act=chatroom_list&app=" + ApiConfig.appId;
        
        new ApiRequest<>(url)
            .execute(new StringCallback() {
                @Override
                public void onSuccess(ApiResponse<String> response) {
                    // Both spinners are stopped before parsing, so every branch below, including
                    // the early returns, leaves them off.
                    refreshLayout.setRefreshing(false);
                    loadingView.setVisibility(View.GONE);
                    
                    try {
                        String jsonString = response.body;
                        Log.d("ChatRoomList", "Raw response: " + jsonString);
                        
                        // A blank body is reported without being decrypted.
                        if (jsonString == null || jsonString.trim().isEmpty()) {
                            Log.e("ChatRoomList", "Server returned empty response");
                            showMessage(ChatRoomListActivity.this, "服务器响应为空，请稍后重试");
                            return;
                        }
                        
                        // 解密响应数据
                        String decryptedJson = CryptoUtils.decrypt(jsonString);
                        Log.d("ChatRoomList", "Decrypted response: " + decryptedJson);
                        
                        // A null or blank result from CryptoUtils.decrypt counts as failure, and the old list is
                        // kept as well.
                        if (decryptedJson == null || decryptedJson.trim().isEmpty()) {
                            Log.e("ChatRoomList", "Decrypted response is empty");
                            showMessage(ChatRoomListActivity.this, "数据解密失败，请稍后重试");
                            return;
                        }
                        
                        JSONObject json = new JSONObject(decryptedJson);
                        // optInt gives 0 when code is missing or not numeric, which sends the
                        // reply to the failure branch.
                        int code = json.optInt("code");
                        
                        if (code == 200) {
                            // A success reply must carry msg as an object; a missing list inside
                            // it just yields an empty room list.
                            JSONObject msg = json.optJSONObject("msg");
                            if (msg != null) {
                                JSONArray list = msg.optJSONArray("list");
                                
                                // Cleared only after code and msg have checked out, so a code
                                // other than 200 or a msg that is not an object leaves the
                                // previous rooms on screen.
                                chatRooms.clear();
                                if (list != null) {
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject item = list.getJSONObject(i);
                                        ChatRoom room = new ChatRoom();
                                        // Missing fields fall back to 0 or an empty string through
                                        // optInt and optString; is_default must be exactly 1 to
                                        // mark the room as the default.
                                        room.id = item.optInt("id");
                                        room.name = item.optString("name");
                                        room.avatarUrl = item.optString("avatar");
                                        room.description = item.optString("description");
                                        room.onlineCount = item.optInt("online_count");
                                        room.isDefault = item.optInt("is_default") == 1;
                                        chatRooms.add(room);
                                    }
                                }
                                
                                // Always redraws, so an empty result also removes the old rows.
                                adapter.notifyDataSetChanged();
                                
                                if (chatRooms.isEmpty()) {
                                    showMessage(ChatRoomListActivity.this, "暂无聊天室");
                                }
                            } else {
                                Log.e("ChatRoomList", "msg is null");
                                showMessage(ChatRoomListActivity.this, "数据格式错误");
                            }
                        } else {
                            Log.e("ChatRoomList", "code != 200: " + code);
                            // On failure msg is read as a string, and the default text is shown
                            // when it is absent.
                            showMessage(ChatRoomListActivity.this, "加载失败: " + json.optString("msg", "未知错误"));
                        }
                    } catch (Exception e) {
                        Log.e("ChatRoomList", "Parse error", e);
                        // Any parse failure, such as a decrypted body that is not JSON, shows the
                        // exception message.
                        showMessage(ChatRoomListActivity.this, "数据解析错误: " + e.getMessage());
                    }
                }
                
                @Override
                public void onError(ApiResponse<String> response) {
                    refreshLayout.setRefreshing(false);
                    loadingView.setVisibility(View.GONE);
                    // A network failure keeps the previous list and only shows a message.
                    showMessage(ChatRoomListActivity.this, "网络错误");
                }
            });
    }
    
    /**
     * Static, so callers inside the request callback pass ChatRoomListActivity.this explicitly.
     */
    public static void showMessage(ChatRoomListActivity activity, String message) {
        activity.emptyView.setVisibility(View.VISIBLE);
        activity.emptyTextView.setText(message);
    }
    
    /**
     * Inner class that reads the outer chatRooms list directly, so every change to that list must
     * be followed by a notify.
     */
    public class ChatRoomAdapter extends RecyclerView.Adapter {
        
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ViewInflater.inflate(parent, R.layout.item_chatroom, parent, false);
            return new ChatRoomViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ChatRoomViewHolder holder = (ChatRoomViewHolder) viewHolder;
            ChatRoom chatRoom = chatRooms.get(position);
            
            holder.name.setText(chatRoom.name);
            holder.description.setText(chatRoom.description);
            // For example, onlineCount 12 shows "12人在线".
            holder.memberCount.setText(chatRoom.onlineCount + "人在线");
            
            // Set in both branches because recycled holders keep the previous row's visibility.
            if (chatRoom.isDefault) {
                holder.defaultTag.setVisibility(View.VISIBLE);
            } else {
                holder.defaultTag.setVisibility(View.GONE);
            }

                // An empty URL skips Glide and shows the default chat icon, which is also the
                // placeholder while Glide loads.
                if (chatRoom.avatarUrl != null && !chatRoom.avatarUrl.isEmpty()) {
                Glide.with(ChatRoomListActivity.this)
                        .load(chatRoom.avatarUrl)
                        .placeholder(R.drawable.ic_chat)
                        .circleCrop()
                        .into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_chat);
            }
            
            // The listener captures this row's room; rebinding a recycled holder replaces it.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(ChatRoomListActivity.this, ChatRoomActivity.class);
                intent.putExtra("room_id", chatRoom.id);
                intent.putExtra("room_name", chatRoom.name);
                intent.putExtra("avatar", chatRoom.avatarUrl);
                startActivity(intent);
            });
        }
        
        @Override
        public int getItemCount() {
            return chatRooms.size();
        }
        
        public class ChatRoomViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView name;
            public TextView description;
            public TextView memberCount;
            public TextView defaultTag;
            
            public ChatRoomViewHolder(@NonNull View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.ivAvatar);
                name = itemView.findViewById(R.id.tvName);
                description = itemView.findViewById(R.id.tvDescription);
                memberCount = itemView.findViewById(R.id.tvMemberCount);
                defaultTag = itemView.findViewById(R.id.tvDefaultTag);
            }
        }
    }
    
    /**
     * AutoSize scales this screen against a 360 dp design width.
     */
    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
    
    @Override
    public float getSizeInDp() {
        return 360f;
    }
    
    /**
     * One parsed room; fields keep their fallback values when the JSON lacks them.
     */
    public static class ChatRoom {
        public int id;
        public String name;
        public String avatarUrl;
        public String description;
        public int onlineCount;
        public boolean isDefault;
    }
}
