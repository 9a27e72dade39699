/*
 * Handles three clicks by kind; the red-packet click opens a form dialog. showSendDialog builds
 * the form and validates it when Send is pressed. If the input passes, it disables the button and
 * calls send, which posts send_red_packet. On a 200 reply, send closes the dialog, hides the more
 * panel, adds the packet message locally and sets the points from the reply. Both reply paths
 * re-enable the button, so a failure lets the user retry.
 */
package androidx.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

import org.json.JSONObject;

/**
 * A click listener that several screens build under this name; each constructor is one screen's.
 * The chat room's red-packet dialog asks for the points, the number of packets and the wishes
 * (and for a "mine" packet its number, 0-9), pays the points and lists the packet at once.
 */
public class ge1 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /** The community screen's post button: opens the post editor. */
    public ge1(CommunityActivity activity) {
        kind = 0;
        target = activity;
    }

    /** The chat room's red-packet button. */
    public ge1(ChatRoomActivity activity) {
        kind = 1;
        target = activity;
    }

    /** The account tab's exchange dialog's cancel: closes it. */
    public ge1(AlertDialog dialog) {
        kind = 2;
        target = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                CommunityActivity community = (CommunityActivity) target;
                community.startActivity(new Intent(community, PostCreateActivity.class));
                break;
            case 1:
                showSendDialog((ChatRoomActivity) target, 0);
                break;
            case 2:
                ((AlertDialog) target).dismiss();
                break;
        }
    }

    public static void showSendDialog(ChatRoomActivity activity, int packetType) {
        ReUserBean user = UserService.getUser("");
        if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 0);
        // Fields are added in this order. The mine field exists only for packet type 1, so
        // mineInput is null otherwise.
        EditText pointsInput = field(form, "红包总积分", true);
        EditText countInput = field(form, "红包个数", true);
        EditText mineInput = packetType == 1 ? field(form, "雷号(0-9)", true) : null;
        // The wishes hint doubles as the default text, used when the field is left blank.
        EditText wishesInput = field(form, "恭喜发财，大吉大利", false);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(packetType == 1 ? "发扫雷红包" : "发积分红包")
                .setMessage("我的积分：" + activity.myPoints)
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", null)
                .show();
        // The Send listener is replaced after show so a failed check keeps the dialog open; the
        // builder's own positive button would dismiss it on every click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            // number returns -1 for blank or non-numeric text, so an empty field fails the <= 0
            // check below.
            int points = number(pointsInput);
            int count = number(countInput);
            int mine = mineInput != null ? number(mineInput) : 0;
            String wishes = wishesInput.getText().toString().trim();
            if (wishes.isEmpty()) wishes = wishesInput.getHint().toString();
            if (points <= 0 || count <= 0) {
                Toast.makeText(activity, "请输入积分和个数", Toast.LENGTH_SHORT).show();
            } else if (points < count) {
                Toast.makeText(activity, "每个红包至少1积分", Toast.LENGTH_SHORT).show();
            } else if (points > activity.myPoints) {
                Toast.makeText(activity, "积分不足", Toast.LENGTH_SHORT).show();
            } else if (mineInput != null && (mine < 0 || mine > 9)) {
                Toast.makeText(activity, "请输入0-9的雷号", Toast.LENGTH_SHORT).show();
            } else {
                // Disabling the button blocks a second send while this request is out.
                b.setEnabled(false);
                send(activity, dialog, user, packetType, points, count, mine, wishes);
            }
        });
    }

    private static void send(ChatRoomActivity activity, AlertDialog dialog, ReUserBean user, int packetType,
                             int points, int count, int mine, String wishes) {
        new ApiRequest<String>(ApiUtils.buildUrl("send_red_packet"))
                .params("token", user.msg.token)
                .params("room_id", activity.roomId)
                .params("total_points", points)
                .params("total_count", count)
                .params("wishes", wishes)
                .params("packet_type", packetType)
                .params("mine_number", mine)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        // The button is re-enabled first, so a server error or a parse failure
                        // still leaves Send usable.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            if (json.optInt("code") != 200) {
                                Toast.makeText(activity, json.optString("msg", "发送失败"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONObject msg = json.getJSONObject("msg");
                            dialog.dismiss();
                            activity.hideMorePanel();
                            // The message is built from the values that were sent; only the two
                            // ids come from the reply.
                            ChatRoomActivity.addRedPacketMessage(activity, msg.getLong("message_id"), msg.getLong("packet_id"),
                                    wishes, points, count, packetType, mine);
                            // The balance is set from the server's my_points rather than by
                            // subtracting points locally.
                            ChatRoomActivity.updatePoints(activity, msg.getInt("my_points"));
                        } catch (Exception e) {
                            Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private static EditText field(LinearLayout form, String hint, boolean numeric) {
        EditText input = new EditText(form.getContext());
        input.setHint(hint);
        // The number input class accepts digits only, so typed values cannot be negative.
        if (numeric) input.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(input);
        return input;
    }

    private static int number(EditText input) {
        try {
            return Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            // -1 is below every valid value, so the callers' range checks reject it.
            return -1;
        }
    }
}
