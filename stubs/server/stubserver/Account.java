// Part of the stand-in server: the account tab's exchange of points for balance and back, at RATE
// points a yuan (the account's refresh is Users' user_info).
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Account {
    public static final int RATE = 100;
    private final StubServer server;

    Account(StubServer server) {
        this.server = server;
        server.acts.put("exchange", this::exchange);
    }

    private Object exchange(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        String type = req.get("type"), text = req.get("amount");
        if (!req.signed("token=" + req.get("token") + "&type=" + type + "&amount=", text)) return enc(fail(201, "签名错误"));
        BigDecimal amount;
        try {
            amount = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return enc(fail(201, "请输入兑换数量"));
        }
        boolean fenToMoney = type.equals("fen_to_money");
        if (!fenToMoney && !type.equals("money_to_fen")) return enc(fail(201, "未知兑换类型"));
        if (amount.signum() <= 0) return enc(fail(201, "请输入兑换数量"));
        synchronized (u) {
            BigDecimal money = new BigDecimal(u.money);
            if (fenToMoney) {
                if (amount.stripTrailingZeros().scale() > 0) return enc(fail(201, "积分须为整数"));
                if (amount.compareTo(BigDecimal.valueOf(u.fen)) > 0) return enc(fail(201, "积分不足"));
                BigDecimal gain = amount.divide(BigDecimal.valueOf(RATE), 2, RoundingMode.DOWN);
                u.fen -= amount.intValue();
                u.money = money.add(gain).setScale(2, RoundingMode.DOWN).toPlainString();
                Points.record(u, true, "exchange", "兑换余额", "积分兑换余额", 2, amount.intValue());
                Points.record(u, false, "exchange", "积分兑换", "积分兑换余额", 1, gain.toPlainString());
            } else {
                amount = amount.setScale(2, RoundingMode.DOWN);
                if (amount.compareTo(money) > 0) return enc(fail(201, "余额不足"));
                int gain = amount.multiply(BigDecimal.valueOf(RATE)).intValue();
                u.money = money.subtract(amount).toPlainString();
                u.fen += gain;
                Points.record(u, false, "exchange", "兑换积分", "余额兑换积分", 2, amount.toPlainString());
                Points.record(u, true, "exchange", "余额兑换", "余额兑换积分", 1, gain);
            }
            server.log("exchange " + u.id + " " + type + " " + text + " -> fen " + u.fen + " money " + u.money);
            return enc(ok(map("fen", u.fen, "money", u.money)));
        }
    }
}
