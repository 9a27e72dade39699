// Stand-ins for the outside video services the search page calls (the app keeps their URLs; the
// start and the tests route their hosts here, see routes()): the hot ranking (/360kan/v1/rank), the
// smart-box suggestions (/aiseet/.../get_search_smart_box) and the suggest service (/iqiyi/). Each
// answers from its own small table by the keyword: a title matches when it contains the keyword or
// its pinyin initials start with it. Also the app's own server's screensaver pictures: the config's
// exten entries and the images they name.
package stubserver;

import static stubserver.StubServer.map;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Videos {
    /** The ranking: category -> titles, hottest first. */
    static final String[][] RANK = {
            {"1", "繁花", "庆余年", "狂飙", "漫长的季节", "人世间", "三体", "去有风的地方", "长相思"},
            {"2", "流浪地球", "满江红", "封神", "热辣滚烫", "飞驰人生"},
    };
    /** The smart box's titles with their pinyin initials. */
    static final String[][] SMART_BOX = {
            {"西游记", "xyj"}, {"仙剑奇侠传", "xjqxz"}, {"笑傲江湖", "xajh"}, {"雪中悍刀行", "xzhdx"},
            {"庆余年", "qyn"}, {"繁花", "fh"}, {"狂飙", "kb"}, {"三体", "st"}, {"长相思", "cxs"},
    };
    /** The suggest service's titles with their pinyin initials. */
    static final String[][] SUGGEST = {
            {"西游记之大圣归来", "xyjzdsgl"}, {"西虹市首富", "xhssf"}, {"侠探杰克", "xtjk"},
            {"庆余年第二季", "qyndej"}, {"狂飙突进", "kbtj"}, {"三体动画", "stdh"},
    };
    /** The screensaver's entries: name, picture colour. */
    static final Object[][] SCREENSAVER = {
            {"繁花", Color.ORANGE}, {"三体", Color.BLUE}, {"广告：你好盒子会员", Color.RED},
    };

    private final StubServer server;

    Videos(StubServer server) {
        this.server = server;
    }

    /** The outside hosts and where their requests go on the server at base. */
    public static Map<String, String> routes(String base) {
        Map<String, String> routes = new LinkedHashMap<>();
        routes.put("api.web.360kan.com", base + "/360kan");
        routes.put("tv.aiseet.atianqi.com", base + "/aiseet");
        routes.put("suggest.video.iqiyi.com", base + "/iqiyi");
        return routes;
    }

    void register() {
        server.paths.put("/360kan/v1/rank", this::rank);
        server.paths.put("/aiseet/i-tvbin/qtv_video/search/get_search_smart_box",
                req -> map("ret", 0, "data", map("smartbox", match(SMART_BOX, req.get("key"), "title"))));
        server.paths.put("/iqiyi/", req -> map("code", "A00000", "data", match(SUGGEST, req.get("key"), "name")));
        for (int i = 0; i < SCREENSAVER.length; i++) server.files.put("/screensaver/" + i + ".png", png((Color) SCREENSAVER[i][1]));
        server.users.config.put("exten", new Screensavers());
    }

    /** A named class, not an anonymous one, since Gson writes an anonymous class's object as null. */
    private final class Screensavers extends AbstractList<Map<String, Object>> {
        @Override
        public Map<String, Object> get(int i) {
            return map("name", SCREENSAVER[i][0], "data", server.url() + "/screensaver/" + i + ".png");
        }

        @Override
        public int size() {
            return SCREENSAVER.length;
        }
    }

    private Object rank(Req req) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (String[] cat : RANK) {
            if (!cat[0].equals(req.get("cat"))) continue;
            for (int i = 1; i < cat.length; i++) data.add(map("title", cat[i], "rank", i));
        }
        return map("errno", 0, "data", data);
    }

    private static List<Map<String, Object>> match(String[][] table, String keyword, String field) {
        String key = keyword.trim().toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (String[] row : table) {
            if (!key.isEmpty() && (row[0].contains(key) || row[1].startsWith(key))) found.add(map(field, row[0]));
        }
        return found;
    }

    static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 36; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
