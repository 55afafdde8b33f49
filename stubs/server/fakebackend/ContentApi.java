package fakebackend;

import static fakebackend.FakeBackend.str;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Content endpoints of www.store.example: today's banner pictures (rows of "banners").
 */
final class ContentApi {

    static void register(FakeBackend fb) {
        // Success is a reply without "error" (RandomPicManager).
        fb.route("/TinTinAppServlet/randompic/json/todayPic", req -> {
            List<Map<String, Object>> banners = new ArrayList<>(fb.rows("banners"));
            banners.sort(Comparator.comparingLong(b -> Long.parseLong(str(b, "index"))));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("urls", new ArrayList<Object>(banners));
            return r;
        });
    }
}
