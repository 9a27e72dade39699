/*
 * Runs one of two main-thread jobs picked by the constructor. The market job hides the loading
 * views and decrypts the goods_list reply. It rebuilds the category list, keeping its first entry,
 * and rebuilds allGoods before refiltering. It falls back to an empty state on an error code, on
 * no goods, or on any parse failure. The chat job merges new messages into the list by id, keeps
 * the list sorted, scrolls to the newest and plays a sound for red packets from other users.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/** A main-thread task that several screens build under this name; each constructor is one screen's. */
public class hk implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    /** Fills the device market from the goods_list reply: its categories after "全部", and its goods. */
    public hk(DeviceMarketActivity activity, ApiResponse<?> rsp) {
        kind = 0;
        target = activity;
        arg = rsp;
    }

    /**
     * Adds newly arrived chat messages, in id order, skipping any already listed, and sounds a note
     * when someone else's red packet comes in.
     */
    public hk(ChatRoomActivity activity, List<ChatRoomActivity.ChatMessage> newMessages) {
        kind = 1;
        target = activity;
        arg = newMessages;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 0:
                fillMarket((DeviceMarketActivity) target, (ApiResponse<?>) arg);
                break;
            case 1:
                addMessages((ChatRoomActivity) target, (List<ChatRoomActivity.ChatMessage>) arg);
                break;
        }
    }

    private static void fillMarket(DeviceMarketActivity activity, ApiResponse<?> rsp) {
        // The spinner and pull-refresh stop before parsing, so every outcome below leaves them
        // off.
        activity.loadingState.setVisibility(View.GONE);
        activity.swipeRefreshLayout.setRefreshing(false);
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt((String) rsp.body));
            if (json.optInt("code") != 200) {
                DeviceMarketActivity.showEmptyState(activity, json.optString("msg", "加载失败"));
                return;
            }
            JSONObject msg = json.getJSONObject("msg");
            // Index 0 is kept and every later category removed, so a reload does not pile up
            // duplicates; e.g. [all, A, B] becomes [all] before the reply's categories are
            // appended.
            activity.categories.subList(1, activity.categories.size()).clear();
            JSONArray categories = msg.optJSONArray("categories");
            // A missing categories or goods array is treated as empty rather than as an error.
            for (int i = 0; categories != null && i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                DeviceMarketActivity.Category category = new DeviceMarketActivity.Category();
                category.id = c.optInt("id");
                category.name = c.optString("name");
                activity.categories.add(category);
            }
            activity.allGoods.clear();
            JSONArray goods = msg.optJSONArray("goods");
            for (int i = 0; goods != null && i < goods.length(); i++) {
                JSONObject g = goods.getJSONObject(i);
                DeviceMarketActivity.Goods good = new DeviceMarketActivity.Goods();
                good.id = g.optInt("id");
                good.name = g.optString("name");
                // Missing keys get defaults: price 0, stock -1, other numbers 0 and strings "".
                // is_physical counts as true only when it equals 1.
                good.price = g.optDouble("price", 0);
                good.description = g.optString("description");
                good.stock = g.optInt("stock", -1);
                good.type = g.optString("type");
                good.amount = g.optInt("amount");
                good.isPhysical = g.optInt("is_physical") == 1;
                good.imageUrl = g.optString("image");
                good.categoryId = g.optInt("category_id");
                good.salesCount = g.optInt("sales");
                good.purchaseLimit = g.optInt("purchase_limit");
                activity.allGoods.add(good);
            }
            // The adapter is notified and filterGoods runs even when the goods list came back
            // empty.
            activity.categoryAdapter.notifyDataSetChanged();
            activity.filterGoods();
            // An empty reply still rebuilds the categories, and then shows the empty state.
            if (activity.allGoods.isEmpty()) DeviceMarketActivity.showEmptyState(activity, "暂无商品");
        } catch (Exception e) {
            DeviceMarketActivity.showEmptyState(activity, "数据解析失败");
        }
    }

    private static void addMessages(ChatRoomActivity activity, List<ChatRoomActivity.ChatMessage> newMessages) {
        boolean added = false;
        boolean packetFromOthers = false;
        for (ChatRoomActivity.ChatMessage msg : newMessages) {
            // listed scans the current list. This also catches a duplicate inside newMessages once
            // its first copy has been added.
            if (listed(activity, msg.id)) continue;
            activity.messages.add(msg);
            added = true;
            if ("red_packet".equals(msg.msgType) && msg.uid != activity.myUserId) packetFromOthers = true;
        }
        // When nothing new was added, there is no sort, refresh, scroll or sound.
        if (!added) return;
        // Sorting by id puts late-arriving older messages in place; e.g. ids 5 and 7 plus a new 6
        // become 5, 6, 7.
        activity.messages.sort((x, y) -> Long.compare(x.id, y.id));
        activity.messageAdapter.notifyDataSetChanged();
        // added is true here, so the list holds at least one message and the position is never -1.
        activity.messageList.scrollToPosition(activity.messages.size() - 1);
        if (packetFromOthers) ChatRoomActivity.playNotificationSound(activity);
    }


    /**
     * A linear scan, so each merge costs one pass over the list for every new message.
     */
    private static boolean listed(ChatRoomActivity activity, long id) {
        for (ChatRoomActivity.ChatMessage msg : activity.messages) {
            if (msg.id == id) return true;
        }
        return false;
    }
}
