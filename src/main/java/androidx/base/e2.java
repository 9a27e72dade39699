package androidx.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.BindPhoneActivity;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.fragment.MineFragment;
import com.jalrezo.llq.osc.ui.fragment.TaskFragment;
import android.widget.EditText;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class e2 implements View.OnClickListener {
    public final int kind;
    public final Object a;
    public final Object b;

    /** A task row: does the task and claims its points (the phone task opens the binding screen). */
    public e2(TaskFragment fragment, TaskFragment.TaskItem task) {
        kind = 0;
        a = fragment;
        b = task;
    }

    /** A community post card's share-code copy button. */
    public e2(CommunityActivity.PostViewHolder holder, CommunityActivity.PostItem item) {
        kind = 1;
        a = holder;
        b = item;
    }

    /** An emoji cell: puts its emoji into the chat input at the cursor (over any selection). */
    public e2(ChatRoomActivity.EmojiAdapter adapter, String emoji) {
        kind = 2;
        a = adapter;
        b = emoji;
    }

    /** The account tab's exchange dialog: turns it to balance to points. */
    public e2(MineFragment fragment, ih0 painter) {
        kind = 3;
        a = fragment;
        b = painter;
    }

    /** The account tab's logout confirm: signs out, closes the dialog and repaints the tab. */
    public e2(MineFragment fragment, android.app.AlertDialog dialog) {
        kind = 4;
        a = fragment;
        b = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                doTask((TaskFragment) a, (TaskFragment.TaskItem) b);
                break;
            case 1:
                CommunityActivity.PostViewHolder postCard = (CommunityActivity.PostViewHolder) a;
                CommunityActivity.copyToClipboard((CommunityActivity) postCard.itemView.getContext(),
                        ((CommunityActivity.PostItem) b).fxmCode);
                break;
            case 2:
                EditText input = ((ChatRoomActivity) v.getContext()).inputEditText;
                int start = Math.max(input.getSelectionStart(), 0);
                int end = Math.max(input.getSelectionEnd(), 0);
                input.getText().replace(Math.min(start, end), Math.max(start, end), (String) b);
                break;
            case 3:
                ((MineFragment) a).fenToMoney = false;
                ((ih0) b).run();
                break;
            case 4:
                ef0.i(null);
                ((android.app.AlertDialog) b).dismiss();
                ((MineFragment) a).refreshUserView();
                v5.a((MineFragment) a, "已退出登录", 0);
                break;
        }
    }

    private static void doTask(TaskFragment f, TaskFragment.TaskItem task) {
        if (task.disabled || !f.checkLogin()) return;
        switch (task.taskType) {
            case "watch_ad":
                r1.a().c(f.requireActivity(), () -> claim(f, task));
                break;
            case "share":
                share(f, "推荐一个好用的应用给你，快来下载一起用吧！");
                claim(f, task);
                break;
            case "invite":
                share(f, "注册时填写我的邀请码 " + f.userId + "，一起来赚积分吧！");
                claim(f, task);
                break;
            case "bind_phone":
                f.startActivity(new Intent(f.requireContext(), BindPhoneActivity.class));
                break;
            default:
                claim(f, task);
                break;
        }
    }

    private static void share(TaskFragment f, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        f.startActivity(Intent.createChooser(send, "分享到"));
    }

    private static void claim(TaskFragment f, TaskFragment.TaskItem task) {
        if (f.getContext() == null) return;
        f.progressDialog = ProgressDialog.show(f.getContext(), null, "正在领取积分...");
        f.addPointsToServer(task.taskType, task.points);
    }
}
