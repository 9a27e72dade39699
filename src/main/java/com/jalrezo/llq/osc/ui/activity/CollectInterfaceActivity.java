/*
 * Lets a logged-in user submit an interface URL to the server's "caiji" endpoint and shows how
 * many categories and videos came back. onCreate reads the saved user's token and closes the
 * screen if there is none. performCollection sends the request with that token, a timestamp and a
 * signature. Both request callbacks end in showResult, which re-enables the button and prints the
 * counts or a failure line.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.CryptoUtils;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.SignHelper;
import androidx.base.StringCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import org.json.JSONObject;

import java.util.Locale;

/**
 * 采集接口页面
 */
public class CollectInterfaceActivity extends AppCompatActivity {
    
    public EditText urlInput;
    public Button collectButton;
    public TextView resultView;
    public ProgressBar progressBar;
    /**
     * Stays empty unless onCreate finds a logged-in user; performCollection sends it as the token
     * parameter and signs it.
     */
    public String token = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_caiji);
        
        // 返回按钮
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        
        urlInput = findViewById(R.id.etUrl);
        collectButton = findViewById(R.id.btnCollect);
        resultView = findViewById(R.id.tvResult);
        progressBar = findViewById(R.id.progressBar);
        
        // 设置输入框默认值
        urlInput.setText("http://tvbox.example:8231/file/tvbox.json");
        
        collectButton.setOnClickListener(v -> performCollection());
        
        // 检查用户登录状态
        ReUserBean userBean = UserService.getUser("");
        // A null user or a blank token closes the screen, but only after the views above have been
        // wired.
        if (userBean != null && ApiUtils.isNotEmpty(userBean.msg.token)) {
            token = userBean.msg.token;
        } else {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void performCollection() {
        String url = urlInput.getText().toString().trim();
        // Only emptiness is checked; the text is sent as entered, minus surrounding spaces.
        if (url.isEmpty()) {
            Toast.makeText(this, "请输入接口地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // The server reads the interface at the URL and keeps what it found for this user.
        progressBar.setVisibility(View.VISIBLE);
        // Stays disabled until showResult runs, so a second tap cannot send another request
        // meanwhile.
        collectButton.setEnabled(false);
        resultView.setText("");
        new ApiRequest<String>(ApiUtils.buildUrl("caiji")).params("token", token).params("url", url)
                .params("t", System.currentTimeMillis() / 1000).params("sign", SignHelper.sign("token=", token))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        showResult(CryptoUtils.decrypt(response.body));
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        // Passing null makes the JSON parse fail, so the catch prints the network
                        // message.
                        showResult(null);
                    }
                });
    }

    private void showResult(String reply) {
        progressBar.setVisibility(View.GONE);
        collectButton.setEnabled(true);
        try {
            JSONObject json = new JSONObject(reply);
            if (json.optInt("code") == 200) {
                JSONObject msg = json.getJSONObject("msg");
                // Missing counts show as 0; for example, classes 4 and total 120 give "分类：4 个" and
                // "视频：120 部".
                resultView.setText(String.format(Locale.getDefault(), "采集成功\n分类：%d 个\n视频：%d 部",
                        msg.optInt("classes"), msg.optInt("total")));
            } else {
                resultView.setText("采集失败：" + json.optString("msg"));
            }
        } catch (Exception e) {
            resultView.setText("采集失败，请检查网络");
        }
    }
}
