/*
 * Gson model for the server's app configuration reply. The SerializedName annotations map
 * snake_case JSON keys onto camelCase fields, and keys that are missing leave their fields null.
 * The feature_ entries are kept as strings exactly as they are sent.
 */
package com.jalrezo.llq.osc.beanry;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The app's config from the server (app_auth get_config). */
public class InitBean {
    /**
     * Boxed, so it is null when the reply has no code.
     */
    public Integer code;
    public MsgDTO msg;

    public static class MsgDTO {
        @SerializedName("ui_logo")
        public String uiLogo;
        @SerializedName("app_about")
        public String appAbout;
        @SerializedName("ui_group")
        public String uiGroup;
        @SerializedName("app_bb")
        public String appBb;
        @SerializedName("app_nurl")
        public String appNurl;
        @SerializedName("app_nshow")
        public String appNshow;
        @SerializedName("feature_video")
        public String featureVideo;
        @SerializedName("feature_browser")
        public String featureBrowser;
        @SerializedName("feature_share_code")
        public String featureShareCode;
        @SerializedName("feature_share_image")
        public String featureShareImage;
        @SerializedName("feature_task")
        public String featureTask;
        @SerializedName("feature_community")
        public String featureCommunity;
        @SerializedName("feature_device")
        public String featureDevice;
        @SerializedName("feature_device_market")
        public String featureDeviceMarket;
        @SerializedName("feature_chatroom")
        public String featureChatroom;
        @SerializedName("feature_expense")
        public String featureExpense;
        /**
         * Extra name and data pairs sent along with the fixed fields; the list is null when the
         * reply has none.
         */
        public List<ExtenDTO> exten;

        public static class ExtenDTO {
            public String name;
            public String data;
        }
    }
}
