/*
 * Uploads a picked image and posts it to the chat room in three stages. First the content Uri is
 * copied to a temporary cache file. The file then goes to upload_image with the user's token, and
 * the returned url goes to chat_send as an image message. Each reply is decrypted with CryptoUtils
 * and must carry code 200, and any failure ends the chain with a toast. The server's copy of the
 * sent message is parsed by the activity, its id is recorded in seenMessageIds, and the message is
 * handed to hk.
 */
package androidx.base;

import android.net.Uri;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Off the main thread: copies the picked image to the cache, uploads it, then sends it to the room
 * as an image message, which is listed at once.
 */
public class ImageUploadTask implements Runnable {
    public final ChatRoomActivity activity;
    public final Uri uri;
    public final ReUserBean user;

    public ImageUploadTask(ChatRoomActivity activity, Uri uri, ReUserBean user) {
        this.activity = activity;
        this.uri = uri;
        this.user = user;
    }

    @Override
    public void run() {
        File file;
        try {
            String type = activity.getContentResolver().getType(uri);
            // The subtype becomes the extension: image/png gives .png and image/jpeg gives .jpeg.
            // An unknown or non-image type falls back to .jpg.
            String ext = type != null && type.startsWith("image/") ? "." + type.substring(6) : ".jpg";
            // The millisecond timestamp keeps the names of separate uploads apart.
            file = new File(activity.getCacheDir(), "chat_" + System.currentTimeMillis() + ext);
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                // openInputStream may return null; transferTo then throws and the catch below
                // reports a read failure.
                in.transferTo(out);
            }
        } catch (Exception e) {
            // This part runs off the main thread, so the toast is posted through the activity's
            // handler.
            activity.handler.post(() -> toast("读取图片失败"));
            return;
        }
        new ApiRequest<String>(ApiUtils.buildUrl("upload_image"))
                .params("token", user.msg.token)
                .params("file", file)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        // The temporary copy is deleted as soon as the upload has an outcome,
                        // before the reply is read.
                        file.delete();
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            if (json.optInt("code") != 200) {
                                toast(json.optString("msg", "图片上传失败"));
                                return;
                            }
                            // A missing msg object or url throws JSONException and ends in the
                            // generic upload-failure toast.
                            send(json.getJSONObject("msg").getString("url"));
                        } catch (Exception e) {
                            toast("图片上传失败");
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        file.delete();
                        toast("图片上传失败");
                    }
                });
    }

    private void send(String url) throws Exception {
        new ApiRequest<String>(ApiUtils.buildUrl("chat_send"))
                .params("token", user.msg.token)
                .params("room_id", activity.roomId)
                .params("content", new JSONObject().put("image_url", url).toString())
                .params("msg_type", "image")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            JsonObject root = new Gson().fromJson(CryptoUtils.decrypt(response.body), JsonObject.class);
                            // If code or msg is missing, the lookup throws and ends in the
                            // send-failure toast.
                            if (root.get("code").getAsInt() != 200) {
                                toast(root.get("msg").getAsString());
                                return;
                            }
                            ChatRoomActivity.ChatMessage msg = activity.parseMessage(root.getAsJsonObject("msg"));
                            activity.seenMessageIds.add(msg.id);
                            new hk(activity, Collections.singletonList(msg)).run();
                        } catch (Exception e) {
                            toast("发送失败");
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        toast("发送失败");
                    }
                });
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
