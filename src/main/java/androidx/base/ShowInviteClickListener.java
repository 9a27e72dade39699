/*
 * Reveals the invite-code field and hides the button that revealed it, so the swap happens once
 * and this listener never hides the field again.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

public class ShowInviteClickListener implements View.OnClickListener {
    public final PhoneLoginActivity activity;

    public ShowInviteClickListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.inviteCodeLayout.setVisibility(View.VISIBLE);
        activity.showInviteButton.setVisibility(View.GONE);
    }
}
