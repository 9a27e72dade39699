/*
 * Holds a kind and up to two objects set by one of five constructors, and casts them back on
 * click. The task path first checks that the task is enabled and the user is signed in. It then
 * waits for a reward ad, opens a share chooser, opens phone binding, or claims at once. Claiming
 * shows a progress dialog on the fragment and calls addPointsToServer with the task's type and
 * points.
 */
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
    /**
     * kind picks the branch in onClick; target and arg hold the objects that branch casts them to.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    /** A task row: does the task and claims its points (the phone task opens the binding screen). */
    public e2(TaskFragment fragment, TaskFragment.TaskItem task) {
        kind = 0;
        target = fragment;
        arg = task;
    }

    /** A community post card's share-code copy button. */
    public e2(CommunityActivity.PostViewHolder holder, CommunityActivity.PostItem item) {
        kind = 1;
        target = holder;
        arg = item;
    }

    /** An emoji cell: puts its emoji into the chat input at the cursor (over any selection). */
    public e2(ChatRoomActivity.EmojiAdapter adapter, String emoji) {
        kind = 2;
        target = adapter;
        arg = emoji;
    }

    /** The account tab's exchange dialog: turns it to balance to points. */
    public e2(MineFragment fragment, ExchangeDialogPainter painter) {
        kind = 3;
        target = fragment;
        arg = painter;
    }

    /** The account tab's logout confirm: signs out, closes the dialog and repaints the tab. */
    public e2(MineFragment fragment, android.app.AlertDialog dialog) {
        kind = 4;
        target = fragment;
        arg = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                doTask((TaskFragment) target, (TaskFragment.TaskItem) arg);
                break;
            case 1:
                CommunityActivity.PostViewHolder postCard = (CommunityActivity.PostViewHolder) target;
                CommunityActivity.copyToClipboard((CommunityActivity) postCard.itemView.getContext(),
                        ((CommunityActivity.PostItem) arg).fxmCode);
                break;
            case 2:
                // The input is reached through the clicked view's context, cast to the chat
                // activity; target is not used here.
                EditText input = ((ChatRoomActivity) v.getContext()).inputEditText;
                // Selection ends are -1 when the field has no selection. They are clamped to 0,
                // which puts the emoji at the start.
                int start = Math.max(input.getSelectionStart(), 0);
                int end = Math.max(input.getSelectionEnd(), 0);
                // min and max order the range because a selection dragged backwards has its start
                // after its end; e.g. start 7 and end 3 replace characters 3 to 7.
                input.getText().replace(Math.min(start, end), Math.max(start, end), (String) arg);
                break;
            case 3:
                ((MineFragment) target).fenToMoney = false;
                ((ExchangeDialogPainter) arg).run();
                break;
            case 4:
                // Saving null deletes the stored user before the dialog closes and the tab is
                // repainted.
                UserService.saveUser(null);
                ((android.app.AlertDialog) arg).dismiss();
                ((MineFragment) target).refreshUserView();
                FragmentToast.show((MineFragment) target, "已退出登录", 0);
                break;
        }
    }

    private static void doTask(TaskFragment f, TaskFragment.TaskItem task) {
        // Disabled tasks do nothing, and checkLogin is called only for enabled tasks.
        if (task.disabled || !f.checkLogin()) return;
        switch (task.taskType) {
            case "watch_ad":
                // Points are claimed only from the ad manager's callback, not right after show
                // returns.
                RewardAdManager.getInstance().show(f.requireActivity(), () -> claim(f, task));
                break;
            case "share":
                share(f, "推荐一个好用的应用给你，快来下载一起用吧！");
                // The claim follows the chooser launch without waiting for its result.
                claim(f, task);
                break;
            case "invite":
                share(f, "注册时填写我的邀请码 " + f.userId + "，一起来赚积分吧！");
                claim(f, task);
                break;
            // This case claims nothing; it only opens the binding screen.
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
        // A detached fragment has no context, so the claim is dropped before any dialog is built.
        if (f.getContext() == null) return;
        // The dialog is stored in f.progressDialog, replacing any earlier reference.
        f.progressDialog = ProgressDialog.show(f.getContext(), null, "正在领取积分...");
        f.addPointsToServer(task.taskType, task.points);
    }
}
