/*
 * Shows the local server address as text and as a square QR code, so another device can open it by
 * scanning the code or typing the address.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.base.PushLocalClickListener;
import androidx.base.QrCodeEncoder;
import androidx.base.ServerManager;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * 扫码推屏：显示二维码和地址
 */
public class PushActivity extends BaseActivity {

    public ImageView ivQRCode;
    public TextView tvAddress;

    @Override
    public int getLayoutId() {
        return R.layout.activity_push;
    }

    @Override
    public void init() {
        ivQRCode = findViewById(R.id.ivQRCode);
        tvAddress = findViewById(R.id.tvAddress);

        // The same address string feeds both the label and the QR code, so the two always match.
        String address = ServerManager.getInstance().getAddress(false);
        tvAddress.setText(String.format("手机/电脑扫描上方二维码或者直接浏览器访问地址\n%s", address));

        // Width and height get the same converted value, which keeps the code square.
        Bitmap qrBitmap = QrCodeEncoder.encode(address,
                AutoSizeUtils.mm2px(this, 300), AutoSizeUtils.mm2px(this, 300), 4);
        ivQRCode.setImageBitmap(qrBitmap);

        findViewById(R.id.pushLocal).setOnClickListener(new PushLocalClickListener(this));
    }
}
