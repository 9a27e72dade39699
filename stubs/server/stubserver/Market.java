// Part of the stand-in server: the device market's goods and categories, the orders that buying
// creates (paid from the balance at once, or online), the payment page and its result. The payment
// stand-in answers unpaid: only markPaid, which a test calls itself, pays an order.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Market {
    public static class Goods {
        public int id, stock = -1, amount, categoryId, sales, purchaseLimit;
        public double price;
        public String name, type, description = "", image = "";
        public boolean physical;
    }

    public static class Order {
        public String oid;
        public int userId, num;
        public Goods goods;
        public double total;
        public boolean paid;
    }

    private final StubServer server;
    public final Map<Integer, String> categories = new LinkedHashMap<>();
    public final List<Goods> goods = new ArrayList<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();

    Market(StubServer server) {
        this.server = server;
        categories.put(1, "会员");
        categories.put(2, "积分");
        categories.put(3, "余额");
        categories.put(4, "配件");
        add(1, "月度会员", "vip", 30, 19.9, -1, false);
        add(2, "1000积分", "fen", 1000, 9.9, 100, false);
        add(3, "余额充值10元", "money", 10, 10, -1, false);
        add(4, "蓝牙遥控器", "", 0, 39, 5, true).purchaseLimit = 3;
        add(4, "盒子支架", "", 0, 15, 0, true);
        server.acts.put("goods_list", req -> goodsList());
        server.acts.put("goods_buy", this::buy);
        server.acts.put("pay_res", this::payResult);
        server.paths.put("/pay.php", this::payPage);
    }

    public synchronized Goods add(int categoryId, String name, String type, int amount, double price, int stock, boolean physical) {
        Goods g = new Goods();
        g.id = goods.size() + 1;
        g.categoryId = categoryId;
        g.name = name;
        g.type = type;
        g.amount = amount;
        g.price = price;
        g.stock = stock;
        g.physical = physical;
        goods.add(g);
        return g;
    }

    private synchronized Object goodsList() {
        List<Object> cats = new ArrayList<>();
        categories.forEach((id, name) -> cats.add(map("id", id, "name", name)));
        List<Object> list = new ArrayList<>();
        for (Goods g : goods) {
            list.add(map("id", g.id, "name", g.name, "price", g.price, "description", g.description, "stock", g.stock,
                    "type", g.type, "amount", g.amount, "is_physical", g.physical ? 1 : 0, "image", g.image,
                    "category_id", g.categoryId, "sales", g.sales, "purchase_limit", g.purchaseLimit));
        }
        return enc(ok(map("categories", cats, "goods", list)));
    }

    private synchronized Object buy(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        if (!req.signed("token=", req.get("token"))) return enc(fail(201, "签名错误"));
        Goods g = null;
        for (Goods x : goods) if (x.id == req.getInt("goods_id", 0)) g = x;
        int num = req.getInt("num", 0);
        if (g == null) return enc(fail(404, "商品不存在"));
        if (num < 1) return enc(fail(201, "购买数量无效"));
        if (g.stock != -1 && g.stock < num) return enc(fail(201, "库存不足"));
        if (g.purchaseLimit > 0 && num > g.purchaseLimit) return enc(fail(201, "超出限购数量"));
        Order o = new Order();
        o.oid = "GD" + (System.currentTimeMillis() / 1000) + (orders.size() + 1);
        o.userId = u.id;
        o.goods = g;
        o.num = num;
        o.total = Math.round(g.price * num * 100) / 100.0;
        orders.put(o.oid, o);
        if ("balance".equals(req.get("pay_type"))) {
            double money = Double.parseDouble(u.money.replace(",", ""));
            if (money < o.total) {
                orders.remove(o.oid);
                return enc(fail(201, "余额不足"));
            }
            u.money = String.format(Locale.US, "%.2f", money - o.total);
            deliver(o);
            return enc(ok(map("oid", o.oid, "paid", true, "message", message(o))));
        }
        server.log("order " + o.oid + " unpaid " + o.total);
        return enc(ok(map("oid", o.oid, "paid", false, "pay_url", server.url() + "/pay.php?oid=" + o.oid)));
    }

    /** Pays an order as if the user had paid it online; for a test's own use. */
    public synchronized void markPaid(String oid) {
        Order o = orders.get(oid);
        if (o != null && !o.paid) deliver(o);
    }

    private void deliver(Order o) {
        o.paid = true;
        Goods g = o.goods;
        if (g.stock != -1) g.stock -= o.num;
        g.sales += o.num;
        Users.User u = server.users.byId(o.userId);
        if ("vip".equals(g.type)) u.vip = Math.max(Linked.now(), u.vip) + (long) g.amount * o.num * 86400;
        if ("fen".equals(g.type)) u.fen += g.amount * o.num;
        if ("money".equals(g.type)) {
            u.money = String.format(Locale.US, "%.2f", Double.parseDouble(u.money.replace(",", "")) + g.amount * o.num);
        }
    }

    private static String message(Order o) {
        return "成功购买 " + o.goods.name + " x" + o.num + "，共 ¥" + String.format(Locale.US, "%.2f", o.total);
    }

    private synchronized Object payResult(Req req) {
        String oid = req.get("oid");
        if (!req.signed("oid=", oid)) return fail(201, "签名错误");
        Order o = orders.get(oid);
        if (o == null) return fail(404, "订单不存在");
        return ok(map("oid", o.oid, "status", o.paid ? "paid" : "unpaid", "message", message(o), "is_physical", o.goods.physical));
    }

    /** The payment page: it shows the order and stays unpaid. */
    private synchronized Object payPage(Req req) {
        Order o = orders.get(req.get("oid"));
        String body = o == null ? "订单不存在" : "订单 " + o.oid + "<br>" + o.goods.name + " x" + o.num + "<br>应付 ¥"
                + String.format(Locale.US, "%.2f", o.total) + "<br>" + (o.paid ? "已支付" : "待支付");
        return ("<html><meta charset=\"utf-8\"><body><h3>支付</h3><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
