/*
 * Gson model for the signed-in user reply. It is also the object that UserService stores and
 * returns, and the bind pages change its info before saving it again.
 */
package com.jalrezo.llq.osc.beanry;

import com.google.gson.annotations.SerializedName;

/** The signed-in user as the server returns it: the token and the user's info. */
public class ReUserBean {
    public Integer code;
    public MsgDTO msg;

    public static class MsgDTO {
        /**
         * Sent as the token parameter on requests; the like request falls back to an empty string
         * when it is null.
         */
        public String token;
        public InfoDTO info;

        public static class InfoDTO {
            public Integer id;
            public String name;
            public String pic;
            public String phone;
            public String email;
            public String sign;
            public String money;
            public Integer fen;
            public Integer vip;
            public Integer devices;
            /**
             * All Integer fields are boxed, so a missing key leaves them null instead of 0.
             */
            public Integer i_inv;
            @SerializedName("is_default_pass")
            public Integer isDefaultPass;
        }
    }
}
