// Part of the stand-in server: VIP orders and balance withdrawals. It stands in for the payment
// service too, which answers unpaid: only a test's own markPaid call pays an order.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers handlers for the vip_order, vip_pay_res and withdraw actions in the StubServer's
 * shared action table, and keeps created orders in memory by oid and withdrawal requests in a
 * list. In this class a user's VIP expiry, in epoch seconds, is raised only by markPaid, and
 * withdraw lowers the user's money string while holding a lock on this wallet.
 */
public class Wallet {
    public static class Order {
        public String oid;
        public int userId, days;
        public String price;
        public boolean paid;
    }

    public static class Withdrawal {
        public int userId;
        public String amount, account, type, status = "pending";
    }

    /** VIP plans: days and price. */
    public static final Map<Integer, String> PLANS = Map.of(30, "15.00", 90, "40.00", 365, "128.00");

    private final StubServer server;
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    public final List<Withdrawal> withdrawals = Collections.synchronizedList(new ArrayList<>());

    Wallet(StubServer server) {
        this.server = server;
        server.acts.put("vip_order", this::vipOrder);
        server.acts.put("vip_pay_res", this::vipPayRes);
        server.acts.put("withdraw", this::withdraw);
    }

    /** Marks an order paid and gives its user the VIP days: for tests only, as a payment would. */
    public void markPaid(String oid) {
        Order o = orders.get(oid);
        if (o == null || o.paid) return;
        o.paid = true;
        Users.User u = server.users.byId(o.userId);
        long now = System.currentTimeMillis() / 1000;
        u.vip = Math.max(u.vip, now) + o.days * 86400L;
    }

    private Object vipOrder(Req req) {
        Object refused = Profile.refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        int days = req.getInt("days", 0);
        if (!PLANS.containsKey(days)) return enc(fail(201, "套餐不存在"));
        Order o = new Order();
        o.oid = "VIP" + System.nanoTime();
        o.userId = u.id;
        o.days = days;
        o.price = PLANS.get(days);
        orders.put(o.oid, o);
        return enc(ok(map("oid", o.oid, "days", o.days, "price", o.price, "paid", false)));
    }

    private Object vipPayRes(Req req) {
        String oid = req.get("oid");
        Order o = orders.get(oid);
        Users.User u = req.user();
        if (o == null || u == null || o.userId != u.id) return enc(fail(201, "订单不存在"));
        if (!req.signed("oid=", oid)) return enc(fail(201, "签名错误"));
        return enc(ok(map("oid", oid, "paid", o.paid, "vip", u.vip)));
    }

    private Object withdraw(Req req) {
        Object refused = Profile.refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.get("amount").trim());
        } catch (NumberFormatException e) {
            return enc(fail(201, "提现金额错误"));
        }
        String account = req.get("account").trim(), type = req.get("type");
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 2) return enc(fail(201, "提现金额错误"));
        if (account.isEmpty()) return enc(fail(201, "请填写收款账号"));
        if (!type.equals("alipay") && !type.equals("wechat")) return enc(fail(201, "提现方式错误"));
        synchronized (this) {
            BigDecimal money = new BigDecimal(u.money);
            if (amount.compareTo(money) > 0) return enc(fail(201, "余额不足"));
            u.money = money.subtract(amount).setScale(2).toPlainString();
            Withdrawal w = new Withdrawal();
            w.userId = u.id;
            w.amount = amount.setScale(2).toPlainString();
            w.account = account;
            w.type = type;
            withdrawals.add(w);
        }
        server.log("withdraw " + u.id + " " + amount + " to " + type + " " + account);
        return enc(ok(map("money", u.money)));
    }
}
