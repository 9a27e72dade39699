/*
 * Handles the gallery picker's result on the settings screen. The picked content is first copied
 * to a cache file, because the upload sends a File. Then an upload_pic multipart request goes out
 * with the stored user's token. On success the returned picture path is written into the stored
 * user and shown. The temporary file is deleted on both success and error.
 */
package androidx.base;

import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Uploads the picture picked from the gallery as the avatar, then stores and shows its path. */
public class AvatarPickCallback implements ActivityResultCallback<Uri> {
    public final MobileSettingActivity activity;

    public AvatarPickCallback(MobileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Uri uri) {
        ReUserBean user = UserService.getUser("");
        // A cancelled pick (null uri) or no stored user ends here without any message.
        if (uri == null || user == null || user.msg == null) return;
        // The millisecond suffix keeps picks made at different moments from sharing one file name.
        File file = new File(activity.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until the end of the stream.
            for (int len; (len = in.read(buf)) > 0; ) out.write(buf, 0, len);
        } catch (Exception e) {
            // Any read failure, including openInputStream returning null, ends here before a
            // request is sent.
            Toast.makeText(activity, "读取图片失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, "头像上传中...", Toast.LENGTH_SHORT).show();
        String token = user.msg.token;
        // The file param makes ApiRequest send multipart, with token, t and sign as text parts.
        new ApiRequest<String>(ApiUtils.buildUrl("upload_pic"))
                .params("token", token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .params("file", file)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        // Deleted before the reply is parsed, so it is removed whatever the reply
                        // contains.
                        file.delete();
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            if (json.optInt("code") != 200) {
                                Toast.makeText(activity, json.optString("msg", "上传失败"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String pic = json.getJSONObject("msg").getString("pic");
                            // The user is read again instead of reusing the copy read before the
                            // upload, so the path goes into the latest stored data.
                            ReUserBean stored = UserService.getUser("");
                            if (stored != null && stored.msg != null && stored.msg.info != null) {
                                stored.msg.info.pic = pic;
                                UserService.saveUser(stored);
                            }
                            UserInfoUpdateTask.showAvatar(activity, pic);
                            Toast.makeText(activity, "头像上传成功", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        file.delete();
                        Toast.makeText(activity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
