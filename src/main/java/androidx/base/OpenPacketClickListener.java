/*
 * Sends grab_red_packet for one packet with the user's token and applies the decrypted Gson reply
 * to the chat room. The button stays disabled while the request runs and is turned back on only
 * after a network error. Any reply closes the dialog. On code 200 the list state and the point
 * total are updated from msg before the toast, and the packet detail is fetched afterwards
 * whatever the code.
 */
package androidx.base;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/**
 * The open-packet dialog's open button: grabs the packet, marks it grabbed in the list, shows the
 * new points (less the payout when a "mine" packet's mine is hit), then the packet's detail.
 */
public class OpenPacketClickListener implements View.OnClickListener {
    public final ChatRoomActivity activity;
    public final Dialog dialog;
    public final int packetType;
    public final long packetId;
    public final ReUserBean user;

    public OpenPacketClickListener(ChatRoomActivity activity, Dialog dialog, int packetType, long packetId, ReUserBean user) {
        this.activity = activity;
        this.dialog = dialog;
        this.packetType = packetType;
        this.packetId = packetId;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // This blocks repeat taps while the request runs; after a reply the button stays disabled
        // because its dialog is closed.
        v.setEnabled(false);
        new ApiRequest<String>(ApiUtils.buildUrl("grab_red_packet"))
                .params("token", user.msg.token)
                .params("packet_id", packetId)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        // The dialog is dismissed before parsing, so a reply that fails to parse
                        // still closes it.
                        dialog.dismiss();
                        try {
                            JsonObject root = new Gson().fromJson(CryptoUtils.decrypt(response.body), JsonObject.class);
                            if (root.get("code").getAsInt() == 200) {
                                JsonObject msg = root.getAsJsonObject("msg");
                                int points = msg.get("points").getAsInt();
                                // Marks this packet as grabbed in the list and passes along the
                                // reply's msg object.
                                ChatRoomActivity.updateRedPacketState(activity, packetId, true, msg);
                                ChatRoomActivity.updatePoints(activity, msg.get("my_points").getAsInt());
                                // hit_mine is read only for type 1 packets. Example: points 8 and
                                // penalty 20 produce a toast naming 8 points grabbed and 20 paid
                                // out.
                                if (packetType == 1 && msg.get("hit_mine").getAsBoolean()) {
                                    int penalty = msg.get("penalty").getAsInt();
                                    Toast.makeText(activity, "抢到" + points + "积分，踩雷赔付" + penalty + "积分", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "抢到" + points + "积分", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A code other than 200 shows the server's msg as the toast text.
                                Toast.makeText(activity, root.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A missing field or a body that is not JSON ends up here.
                            Toast.makeText(activity, "领取失败", Toast.LENGTH_SHORT).show();
                        }
                        // This runs after every reply, including a failed grab or parse, so the
                        // detail fetch always follows.
                        activity.fetchRedPacketDetail(packetId, user.msg.token);
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        // Only a network failure turns the button back on, and the dialog stays
                        // open for another try.
                        v.setEnabled(true);
                        Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
