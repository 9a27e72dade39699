/*
 * Handles the movie search broadcast by routing its "title" extra to the search screen. If
 * ActivityStack reports a SearchActivity, activities are popped and finished until one of that
 * class is reached, and the title is posted on EventBus as a ServerEvent with code 2. Otherwise a
 * new SearchActivity is started with the title as an extra.
 */
package com.jalrezo.llq.osc.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.base.ActivityStack;
import androidx.base.ServerEvent;

import com.jalrezo.llq.osc.ui.activity.SearchActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 用于接收 android.content.movie.search.Action
 */
public class SearchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.content.movie.search.Action".equals(intent.getAction())) {
            // A broadcast without extras is dropped entirely, so neither the event nor the search
            // screen is triggered.
            if (intent.getExtras() != null) {
                Activity activity = ActivityStack.Holder.INSTANCE.getActivity(SearchActivity.class);
                if (activity != null) {
                    // 调用快速跳转后会结束其他Activity
                    while (!ActivityStack.activities.empty()) {
                        Activity top = ActivityStack.activities.pop();
                        // The first SearchActivity found is pushed back, so it stays on the stack
                        // as its top. If none is on the stack, the loop finishes every activity
                        // and leaves the stack empty.
                        if (top.getClass().equals(SearchActivity.class)) {
                            ActivityStack.activities.push(top);
                            break;
                        }
                        top.finish();
                    }
                    // 已存在，发送一个消息
                    EventBus.getDefault().post(new ServerEvent(2, intent.getExtras().getString("title")));
                } else {
                    // 未运行，启动搜索页
                    Intent searchIntent = new Intent(context, SearchActivity.class);
                    searchIntent.putExtra("title", intent.getExtras().getString("title"));
                    // NEW_TASK is required because a receiver's context is not an activity.
                    // CLEAR_TOP removes any activities above an existing SearchActivity in the
                    // task.
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(searchIntent);
                }
            }
        }
    }
}
