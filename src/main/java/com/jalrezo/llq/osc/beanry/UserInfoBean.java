package com.jalrezo.llq.osc.beanry;

/** The user_info reply: the user's VIP expiry (epoch seconds) and points. */
public class UserInfoBean {
    public Integer code;
    public MsgDTO msg;

    public static class MsgDTO {
        /**
         * A primitive int, so a missing vip reads as 0, while a missing fen is null.
         */
        public int vip;
        public Integer fen;
    }
}
