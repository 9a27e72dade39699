/*
 * Shows a remote device's model, system, hardware and network details, fetched through
 * DeviceControlActivity's static command channel. fetchDeviceInfo hides the card, shows a spinner
 * and sends the action with an empty JSON body. On the UI thread it then either fills the fields
 * through updateUI or shows the error in hintText. updateUI also handles "device_info_push" events
 * from the listener registered when the view is created. Within this class, the refresh button is
 * the only caller of fetchDeviceInfo.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.DeviceControlActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备详细信息页面
 * 展示设备的硬件、系统、网络信息
 */
public class DeviceInfoFragment extends Fragment {

    public TextView modelText, modelIconText, androidVersionText, androidIconText;
    public TextView resolutionText, screenIconText, cpuText, cpuIconText;
    public TextView ramText, ramIconText, storageText, storageIconText;
    public TextView productCodeText, serialText, ipText, macText;
    public TextView appVersionText, buildTimeText;
    public ProgressBar progressBar;
    public TextView hintText;
    public CardView infoCard;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_info, container, false);

        infoCard = view.findViewById(R.id.cardDevice);
        progressBar = view.findViewById(R.id.progressInfo);
        hintText = view.findViewById(R.id.tvHintInfo);
        
        modelText = view.findViewById(R.id.tvDeviceModel);
        modelIconText = view.findViewById(R.id.tvDeviceIcon);
        androidVersionText = view.findViewById(R.id.tvAndroidVersion);
        androidIconText = view.findViewById(R.id.tvAndroidIcon);
        resolutionText = view.findViewById(R.id.tvScreenResolution);
        screenIconText = view.findViewById(R.id.tvScreenIcon);
        cpuText = view.findViewById(R.id.tvCpuInfo);
        cpuIconText = view.findViewById(R.id.tvCpuIcon);
        ramText = view.findViewById(R.id.tvRamInfo);
        ramIconText = view.findViewById(R.id.tvRamIcon);
        storageText = view.findViewById(R.id.tvStorageInfo);
        storageIconText = view.findViewById(R.id.tvStorageIcon);
        productCodeText = view.findViewById(R.id.tvProductCode);
        serialText = view.findViewById(R.id.tvSerialNumber);
        ipText = view.findViewById(R.id.tvIpAddress);
        macText = view.findViewById(R.id.tvMacAddress);
        appVersionText = view.findViewById(R.id.tvAppVersion);
        buildTimeText = view.findViewById(R.id.tvBuildTime);

        // The button always sends refresh_device_info. Other action strings passed to
        // fetchDeviceInfo only change the wording of the log line.
        view.findViewById(R.id.btnRefreshInfo).setOnClickListener(v -> fetchDeviceInfo("refresh_device_info"));

        // 注册推送监听
        DeviceControlActivity.setPushListener((action, payload) -> {
            // The push path calls updateUI directly, without runOnUiThread, and leaves the spinner
            // and card visibility as they are.
            if ("device_info_push".equals(action)) {
                try {
                    updateUI((JSONObject) payload);
                } catch (Exception e) {
                    // updateUI has printed it; a push has no parse-error log.
                }
            }
        });

        return view;
    }

    /**
     * Visibility is reset first so that a stale card or hint never shows next to the spinner. Both
     * callbacks return early once the fragment is detached, which leaves the spinner showing.
     */
    public final void fetchDeviceInfo(String action) {
        infoCard.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // isRefresh only picks the verb in the log line.
        boolean isRefresh = "refresh_device_info".equals(action);
        DeviceControlActivity.appendLog("\uD83D\uDCF1 " + (isRefresh ? "\u5237\u65b0" : "\u83b7\u53d6") + "\u8bbe\u5907\u4fe1\u606f...");

        // The payload is always an empty JSON object, so the action alone selects what is
        // requested.
        DeviceControlActivity.sendCommand(action, "{}", new DeviceControlActivity.DeviceCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // The card is shown before parsing, and updateUI hides it again for an offline
                    // device.
                    infoCard.setVisibility(View.VISIBLE);
                    DeviceControlActivity.appendLog("\u2705 \u8bbe\u5907\u4fe1\u606f\u83b7\u53d6\u6210\u529f");

                    try {
                        updateUI(result);
                    } catch (Exception e) {
                        // Fields filled before the failure stay on screen, and the message goes to
                        // logError.
                        DeviceControlActivity.logError("Info Parse Error: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    hintText.setText("\u26a0\ufe0f " + error);
                    hintText.setVisibility(View.VISIBLE);
                    DeviceControlActivity.appendLog("Info Error: " + error);
                });
            }
        });
    }

    /**
     * Expects result.data to be an array of entries, each with source, type and data. Only the
     * first entry's status is checked for "offline". An empty array counts as online and changes
     * nothing. Unknown sources are skipped. On an exception, the fields set so far stay and the
     * exception goes on to the caller.
     */
    private void updateUI(JSONObject result) throws Exception {
        try {
            JSONArray data = result.getJSONArray("data");
            
            // 检查下是否有 online 状态
            boolean isOnline = true;
            // For example, [{"status":"offline"}, …] shows the offline hint and hides the card. An
            // offline status in any later entry is ignored.
            if (data.length() > 0 && "offline".equals(data.getJSONObject(0).optString("status"))) {
                isOnline = false;
            }

            if (!isOnline) {
                hintText.setText("\u8bbe\u5907\u79bb\u7ebf\u6216\u4fe1\u606f\u83b7\u53d6\u8d85\u65f6");
                hintText.setVisibility(View.VISIBLE);
                infoCard.setVisibility(View.GONE);
                return;
            }

            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // optString returns an empty string for a missing key, so an entry without a
                // source matches no case and changes nothing.
                String infoData = item.optString("data");
                String source = item.optString("source");
                String type = item.optString("type");

                switch (source) {
                    case "device":
                        // A device entry carries brand and model at its top level rather than
                        // inside data. A missing brand shows as Android.
                        String brand = item.optString("brand", "Android");
                        String model = item.optString("model", "");
                        modelText.setText(brand + " " + model);
                        modelIconText.setText("\uD83D\uDCF1");
                        break;
                    case "system":
                        if ("android_version".equals(type)) {
                            androidVersionText.setText(infoData);
                            androidIconText.setText("\uD83E\uDD16");
                        } else if ("screen_resolution".equals(type)) {
                            resolutionText.setText(infoData);
                            screenIconText.setText("\uD83D\uDCF1");
                        } else if ("app_version".equals(type)) {
                            appVersionText.setText(infoData);
                        } else if ("build_timestamp".equals(type)) {
                            buildTimeText.setText(infoData);
                        }
                        break;
                    case "hardware":
                        if ("hardware_info".equals(type)) {
                            try {
                                // hardware_info and network_info carry a nested JSON object as a
                                // string in data. A bad string only skips the rest of this entry.
                                JSONObject hw = new JSONObject(infoData);
                                double cpuFreq = hw.optDouble("cpu_freq_mhz", 0);
                                // For example, cpu_freq_mhz 2400 gives "2.4GHz", and a missing
                                // value gives "0.0GHz". String.format uses the default locale, so
                                // the decimal mark can vary.
                                cpuText.setText(hw.optString("cpu_cores") + "\u6838 @ " + String.format("%.1f", cpuFreq / 1000) + "GHz");
                                cpuIconText.setText("\uD83E\uDDE0");
                                
                                // A missing total shows as 1 B, and a missing available value as 0
                                // B.
                                long totalRam = hw.optLong("total_ram_bytes", 1);
                                long availRam = hw.optLong("available_ram_bytes", 0);
                                ramText.setText("\u6240\u6709: " + formatBytes(totalRam) + "\n\u4f59\u91cf: " + formatBytes(availRam));
                                ramIconText.setText("\uD83D\uDCBE");

                                long totalStor = hw.optLong("total_storage_bytes", 0);
                                long availStor = hw.optLong("available_storage_bytes", 0);
                                storageText.setText("\u6240\u6709: " + formatBytes(totalStor) + "\n\u4f59\u91cf: " + formatBytes(availStor));
                                storageIconText.setText("\uD83D\uDDAA");

                                productCodeText.setText(hw.optString("product_code", ""));
                                serialText.setText(hw.optString("serial_number", ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if ("network_info".equals(type)) {
                            try {
                                JSONObject net = new JSONObject(infoData);
                                ipText.setText(net.optString("ip_address", ""));
                                macText.setText(net.optString("mac_address", ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing so the caller decides what happens: fetchDeviceInfo logs it,
            // and the push listener drops it.
            throw e;
        }
    }

    /**
     * Thresholds are powers of 1024. For example, 1536 gives "1.5 KB" and 3221225472 gives "3.00
     * GB". A negative value falls into the first branch as plain bytes.
     */
    public final String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1048576) return String.format("%.1f KB", (double) bytes / 1024);
        if (bytes < 1073741824) return String.format("%.1f MB", (double) bytes / 1048576);
        return String.format("%.2f GB", (double) bytes / 1073741824);
    }
}
