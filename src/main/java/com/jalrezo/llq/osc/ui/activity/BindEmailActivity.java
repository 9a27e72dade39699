/*
 * Screen for binding an email to the logged-in account. onCreate reads the current user, keeps its
 * token in the token field, and wires the back icon, the email field and the submit button to
 * their listeners.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.he1;
import androidx.base.ie1;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;

public class BindEmailActivity extends AppCompatActivity {

    public EditText emailInput;
    public Button submitButton;
    /**
     * Stays empty until onCreate copies the user's token. On the not-logged-in path it remains
     * empty because the activity finishes first.
     */
    public String token = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_email);

        // Only a logged-in user whose token passes ApiUtils.isNotEmpty may continue. Otherwise a toast is shown
        // and the activity finishes before any view is wired.
        ReUserBean reUserBean = UserService.getUser("");
        if (reUserBean == null || reUserBean.msg == null || !ApiUtils.isNotEmpty(reUserBean.msg.token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        token = reUserBean.msg.token;

        findViewById(R.id.ivBack).setOnClickListener(new ie1(this));
        emailInput = findViewById(R.id.etEmail);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new he1(this));
    }

}
