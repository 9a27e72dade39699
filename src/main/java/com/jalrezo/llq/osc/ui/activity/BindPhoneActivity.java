/*
 * Screen for binding a phone number to the logged-in account, with a phone field, a code field, a
 * send-code button and a submit button. onCreate checks the login, stores the token, and wires the
 * back icon and both buttons to listeners that each receive this activity. onDestroy cancels
 * countDownTimer when it has been set.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.ba;
import androidx.base.ca;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.y1;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;

public class BindPhoneActivity extends AppCompatActivity {

    public EditText phoneInput;
    public EditText codeInput;
    public Button sendCodeButton;
    public Button submitButton;
    /**
     * Never assigned in this class. The null check in onDestroy covers the not-logged-in path as
     * well, where it stays unset.
     */
    public CountDownTimer countDownTimer;
    /**
     * Starts false, and nothing in this class changes it.
     */
    public boolean codeSent = false;
    public String token = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_phone);

        // Only a logged-in user whose token passes ApiUtils.isNotEmpty may continue. The early return leaves
        // every field unset, including countDownTimer.
        ReUserBean reUserBean = UserService.getUser("");
        if (reUserBean == null || reUserBean.msg == null || !ApiUtils.isNotEmpty(reUserBean.msg.token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        token = reUserBean.msg.token;

        findViewById(R.id.ivBack).setOnClickListener(new ca(this));
        phoneInput = findViewById(R.id.etPhone);
        codeInput = findViewById(R.id.etCode);
        sendCodeButton = findViewById(R.id.btnSendCode);
        submitButton = findViewById(R.id.btnSubmit);
        sendCodeButton.setOnClickListener(new ba(this));
        submitButton.setOnClickListener(new y1(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) countDownTimer.cancel();
    }

}
