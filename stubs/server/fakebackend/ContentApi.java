package fakebackend;

import static fakebackend.FakeBackend.now;
import static fakebackend.FakeBackend.reply;
import static fakebackend.FakeBackend.str;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Content endpoints: today's banner pictures ("banners"), the current DM ("dms") and paper-DM cancelling, today's
 * events ("events"), sale catalogs and items ("catalogs", "items"), all shops ("shops"), store ratings (kept in
 * "ratings") and contact questions (kept in "ecquestions").
 */
final class ContentApi {
    /** The list fields of an item (getitems); items_info gives the detail fields. */
    private static final String[] ITEM_KEYS = {"id", "order", "name", "smallicon", "bigicon", "desc", "memo",
            "price1", "price2", "prdtcode"};
    private static final String[] INFO_STR_KEYS = {"recommend", "status", "freight", "heed", "quantity", "ups",
            "barcode", "flag1", "flag2", "vichy", "datetime", "mepicture", "mfg", "adverword", "adverno"};
    private static final List<Long> SCORES = List.of(5L, 3L, 0L, -3L, -5L);

    private final FakeBackend fb;

    private ContentApi(FakeBackend fb) {
        this.fb = fb;
    }

    static void register(FakeBackend fb) {
        ContentApi api = new ContentApi(fb);
        // Success is a reply without "error" (RandomPicManager).
        fb.route("/TinTinAppServlet/randompic/json/todayPic", req -> {
            List<Map<String, Object>> banners = new ArrayList<>(fb.rows("banners"));
            banners.sort(Comparator.comparingLong(b -> Long.parseLong(str(b, "index"))));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("urls", new ArrayList<Object>(banners));
            return r;
        });
        fb.route("/AppServlet/dm/json/todayDM", api::todayDm);
        fb.route("/AppServlet/dm/json/cancelDM", api::cancelDm);
        fb.route("/TinTinAppServlet/action/json/todayAction", api::todayAction);
        fb.route("/TinTinAppServlet/necitem/json/catalogs", api::catalogs);
        fb.route("/TinTinAppServlet/necitem/json/getitems", api::getItems);
        fb.route("/TinTinAppServlet/necitem/json/items_info", api::itemsInfo);
        fb.route("/TinTinAppServlet/ecmstore/json/allshops", api::allShops);
        fb.route("/Web110/EvaluationNewAction.do", api::rate);
        fb.route("/AppServlet/ecquestion/json/insertEcquestion", api::insertEcquestion);
    }

    /** Whether today lies within the row's rundate..deadline (yyyy-MM-dd, both inclusive). */
    private static boolean running(Map<String, Object> row) {
        String today = LocalDate.now().toString();
        return str(row, "rundate").compareTo(today) <= 0 && str(row, "deadline").compareTo(today) >= 0;
    }

    private static long num(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    // Success is a reply without "error": the running DM with the latest start.
    private Map<String, Object> todayDm(Map<String, Object> req) {
        Map<String, Object> dm = null;
        for (Map<String, Object> row : fb.rows("dms")) {
            if (running(row) && (dm == null || str(row, "rundate").compareTo(str(dm, "rundate")) > 0)) dm = row;
        }
        return dm == null ? reply("404", "目前沒有當期DM") : new LinkedHashMap<>(dm);
    }

    private Map<String, Object> cancelDm(Map<String, Object> req) {
        String name = str(req, "name").trim(), telno = str(req, "telno").trim();
        if (name.isEmpty() || telno.isEmpty()) return reply("400", "請輸入姓名與電話");
        if (!telno.matches("0\\d{7,9}")) return reply("400", "電話格式錯誤");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("telno", telno);
        row.put("datetime", now());
        fb.rows("dmcancels").add(row);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("description", "已取消紙本DM訂閱");
        return r;
    }

    // Success is a reply without "error".
    private Map<String, Object> todayAction(Map<String, Object> req) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : fb.rows("events")) {
            if (running(row)) rows.add(new LinkedHashMap<>(row));
        }
        if (rows.isEmpty()) return reply("404", "目前沒有活動");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("rows", rows);
        return r;
    }

    private Map<String, Object> catalogs(Map<String, Object> req) {
        Map<String, Object> r = reply("200", "取得特價品類別成功");
        r.put("rows", new ArrayList<Object>(fb.rows("catalogs")));
        return r;
    }

    /** Items of a catalog code ("" = any) whose name matches the SQL LIKE pattern ("" = any), by order. */
    private Map<String, Object> getItems(Map<String, Object> req) {
        String catalog = str(req, "catalog_id"), name = str(req, "name");
        Pattern like = Pattern.compile(("\\Q" + name + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : fb.rows("items")) {
            if (!catalog.isEmpty() && !catalog.equals(str(item, "catalog"))) continue;
            if (!name.isEmpty() && !like.matcher(str(item, "name")).matches()) continue;
            found.add(item);
        }
        found.sort(Comparator.comparingLong(i -> num(i, "order")));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> item : found) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : ITEM_KEYS) row.put(k, item.get(k));
            rows.add(row);
        }
        Map<String, Object> r = reply("200", "共" + rows.size() + "項特價品");
        r.put("rows", rows);
        return r;
    }

    // Success is a reply without "error".
    private Map<String, Object> itemsInfo(Map<String, Object> req) {
        Map<String, Object> item = fb.find("items", "prdtcode", str(req, "prdtcode"));
        if (item == null) return reply("404", "查無此商品");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("prdtcode", str(item, "prdtcode"));
        r.put("prdtname", str(item, "name"));
        r.put("price1", num(item, "price1"));
        r.put("price2", num(item, "price2"));
        r.put("description", str(item, "desc"));
        r.put("picture1", str(item, "smallicon"));
        r.put("picture2", str(item, "bigicon"));
        r.put("memo", str(item, "memo"));
        for (String k : INFO_STR_KEYS) r.put(k, str(item, k));
        r.put("point", num(item, "point"));
        r.put("mediaequip", Boolean.TRUE.equals(item.get("mediaequip")));
        r.put("expiremonth", num(item, "expiremonth"));
        return r;
    }

    // Success is a reply without "error".
    private Map<String, Object> allShops(Map<String, Object> req) {
        List<Map<String, Object>> shops = new ArrayList<>(fb.rows("shops"));
        if (shops.isEmpty()) return reply("404", "查無分店資訊");
        shops.sort(Comparator.comparingLong(s -> num(s, "order")));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("rows", new ArrayList<Object>(shops));
        return r;
    }

    /** The rating form (name=value pairs): a member rates a visit to a shop on a past day. */
    private Map<String, Object> rate(Map<String, Object> req) {
        if (fb.find("members", "mberno", str(req, "proposer")) == null) return reply("403", "請先登入會員再評價");
        if (fb.find("shops", "id", str(req, "grpno")) == null) return reply("404", "查無此門市");
        if (str(req, "stakeholder").trim().isEmpty()) return reply("400", "請輸入服務人員");
        long score;
        LocalDate day;
        try {
            score = Long.parseLong(str(req, "score"));
            day = LocalDate.parse(str(req, "occurdate"));
        } catch (RuntimeException e) {
            return reply("400", "評分或日期格式錯誤");
        }
        if (!SCORES.contains(score)) return reply("400", "評分錯誤");
        if (day.isAfter(LocalDate.now())) return reply("400", "消費日期不可晚於今天");
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : new String[]{"proposer", "grpno", "occurdate", "stakeholder", "reason", "unicode"}) {
            row.put(k, str(req, k));
        }
        row.put("score", score);
        row.put("datetime", now());
        fb.rows("ratings").add(row);
        return reply("200", "評價成功");
    }

    /** A contact question; a refusal carries "exception" as the app reads it ("Exception" = a server fault). */
    private Map<String, Object> insertEcquestion(Map<String, Object> req) {
        String missing = str(req, "name").trim().isEmpty() ? "姓名"
                : str(req, "telno").trim().isEmpty() ? "電話"
                : str(req, "email").trim().isEmpty() ? "電子信箱"
                : str(req, "question").trim().isEmpty() ? "問題內容" : null;
        Map<String, Object> r;
        if (missing != null) {
            r = reply("400", "請輸入" + missing);
        } else if (!str(req, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            r = reply("400", "電子信箱格式錯誤");
        } else {
            List<Map<String, Object>> rows = fb.rows("ecquestions");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", (long) rows.size() + 1);
            for (String k : new String[]{"name", "orderid", "telno", "email", "question"}) row.put(k, str(req, k));
            row.put("datetime", now());
            rows.add(row);
            return reply("200", String.format(Locale.ROOT, "您的問題已送出(編號%d), 客服人員將盡快與您聯繫", rows.size()));
        }
        r.put("exception", "");
        return r;
    }
}
