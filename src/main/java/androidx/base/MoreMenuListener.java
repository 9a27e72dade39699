/*
 * Shows a dialog titled with the account's name that offers copy and unlink. Copy puts
 * account.user on the clipboard. Unlink calls ActionClickListener.post with linked_unbind, passing
 * a callback that updates MobileHomeActivity's list.
 */
package androidx.base;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;

/** A linked account's "more" menu: copy its account name, or unlink it from the user's phone. */
public class MoreMenuListener implements View.OnClickListener {
    public final MobileHomeActivity.LinkedAccountAdapter adapter;
    public final MobileHomeActivity.LinkedAccount account;
    public final int position;

    public MoreMenuListener(MobileHomeActivity.LinkedAccountAdapter adapter, MobileHomeActivity.LinkedAccount account, int position) {
        this.adapter = adapter;
        this.account = account;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        MobileHomeActivity activity = adapter.getActivity();
        new AlertDialog.Builder(activity)
                .setTitle(account.name)
                .setItems(new String[]{"复制账号", "解除关联"}, (dialog, which) -> {
                    // Item 0 is the copy entry; every other index unlinks.
                    if (which == 0) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copied text is account.user, not the name shown in the title.
                        clipboard.setPrimaryClip(ClipData.newPlainText("账号", account.user));
                        Toast.makeText(activity, "账号已复制", Toast.LENGTH_SHORT).show();
                    } else {
                        unlink(activity);
                    }
                })
                .show();
    }

    private void unlink(MobileHomeActivity activity) {
        ActionClickListener.post(activity, "linked_unbind", account, null, null, msg -> {
            // The account is removed locally first so its row disappears at once, before
            // loadLinkedAccounts asks for the list again.
            activity.accounts.remove(account);
            adapter.notifyDataSetChanged();
            Toast.makeText(activity, "已解除关联", Toast.LENGTH_SHORT).show();
            // the counts and the empty tip come with the list
            activity.loadLinkedAccounts();
        });
    }
}
