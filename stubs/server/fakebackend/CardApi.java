package fakebackend;

import static fakebackend.FakeBackend.now;
import static fakebackend.FakeBackend.reply;
import static fakebackend.FakeBackend.str;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Red cards and coupons: the red-card endpoints of api.shop.example (RedCardManager: bind a card to a device, points,
 * unbind, the device's binding at start), the coupons of www.shop-server.example (TicketManager: list, activate,
 * change status) and getshop (a shop by its code). Cards are rows of "redcards" (holder, birthday, points, the
 * device uuid and member they are bound to), the start notice of "redcardevents", coupons of "ecoupons" with their
 * types in "ecoupontypes"; shops are rows of "shops" (their id is the shop code).
 */
final class CardApi {
    private static final String R = "/TinTinAppServlet/redcard/json/";
    private static final long USE_WINDOW_MS = 10 * 60 * 1000L;
    private static final String[] COUPON_KEYS = {"eid", "typeid", "ownerid", "status", "usetime", "enabletime",
            "validtime", "barcode", "note", "reserve1", "reserve2", "usevalidtime"};
    private static final String[] TYPE_KEYS = {"typeid", "name", "ctype", "description", "smimageurl", "lgimageurl",
            "prdtcode", "startdt", "enddt", "offcredit", "prdtname", "barcode", "note", "reserve1", "reserve2"};

    private final FakeBackend fb;

    private CardApi(FakeBackend fb) {
        this.fb = fb;
    }

    static void register(FakeBackend fb) {
        CardApi api = new CardApi(fb);
        fb.route(R + "isRedCardBinded", api::isBinded);
        fb.route(R + "bindRedCard", api::bind);
        fb.route(R + "findMberPoint", api::points);
        fb.route(R + "unbindRedCard", api::unbind);
        fb.route(R + "checkBindRedCard", api::checkBind);
        fb.route(R + "doUpdateRedCardMber", api::updateMber);
        fb.route("/TinTinAppServlet/ececoupon/json/ownerecoupon", api::ownerecoupon);
        fb.route("/TinTinAppServlet/ecmstore/json/getshop", api::getShop);
        // Another phone binds the card (card=, uuid=), as its owner does there.
        fb.posAction("bindcard", api::bindElsewhere);
    }

    /** Refusals of this area carry "exception" as the red-card and shop callers read it on every failure. */
    private static Map<String, Object> refuse(String error, String description) {
        Map<String, Object> r = reply(error, description);
        r.put("exception", "");
        return r;
    }

    private Map<String, Object> card(Map<String, Object> req) {
        return fb.find("redcards", "card_no", str(req, "cardno"));
    }

    // ---- red cards ----

    /** 200 with force_bind true when the card is bound to a device already, 404 with false when it is free. */
    private Map<String, Object> isBinded(Map<String, Object> req) {
        Map<String, Object> c = card(req);
        if (c == null) return refuse("403", "查無此紅利卡卡號");
        boolean bound = !str(c, "uuid").isEmpty();
        Map<String, Object> r = bound ? reply("200", "此紅利卡已在其他裝置綁定") : reply("404", "此紅利卡尚未綁定");
        r.put("force_bind", bound);
        return r;
    }

    /** The holder's name and birthday must match the card; the card then belongs to this device (one card a device). */
    private Map<String, Object> bind(Map<String, Object> req) {
        Map<String, Object> c = card(req);
        if (c == null) return refuse("404", "查無此紅利卡卡號");
        if (!str(c, "vip_name").equals(str(req, "name").trim()) || !str(c, "birth").equals(str(req, "birth"))) {
            return refuse("403", "持卡人姓名或生日與紅利卡資料不符");
        }
        String uuid = str(req, "uuid");
        if (uuid.isEmpty()) return refuse("400", "缺少裝置識別碼");
        for (Map<String, Object> other : fb.rows("redcards")) {
            if (other != c && uuid.equals(str(other, "uuid"))) other.put("uuid", "");
        }
        c.put("uuid", uuid);
        if (!str(req, "mberno").isEmpty()) c.put("mberno", str(req, "mberno"));
        c.put("binddt", now());
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("card_no", str(c, "card_no"));
        info.put("vip_name", str(c, "vip_name"));
        Map<String, Object> r = reply("200", "紅利卡綁定成功");
        r.put("info", info);
        return r;
    }

    private Map<String, Object> bindElsewhere(Map<String, Object> args) {
        Map<String, Object> c = fb.find("redcards", "card_no", str(args, "card"));
        if (c == null) return refuse("404", "查無此紅利卡卡號");
        c.put("uuid", str(args, "uuid").isEmpty() ? Long.toHexString(fb.random.nextLong()) : str(args, "uuid"));
        c.put("binddt", now());
        return reply("200", "紅利卡已綁定到裝置 " + str(c, "uuid"));
    }

    /** The card's points; without a card, the points of a member linked to a POS member. */
    private Map<String, Object> points(Map<String, Object> req) {
        long points;
        if (!str(req, "cardno").isEmpty()) {
            Map<String, Object> c = card(req);
            if (c == null) return refuse("404", "查無此紅利卡卡號");
            points = Long.parseLong(str(c, "points"));
        } else {
            Map<String, Object> m = fb.find("members", "mberno", str(req, "mberno"));
            if (m == null) return refuse("404", "查無此會員帳號");
            if (str(m, "pos_mberno").isEmpty()) return refuse("404", "尚未綁定紅利卡");
            points = str(m, "bonus").isEmpty() ? 0 : Long.parseLong(str(m, "bonus"));
        }
        Map<String, Object> r = reply("200", "紅利點數查詢成功");
        r.put("vip_bonus", points);
        return r;
    }

    private Map<String, Object> unbind(Map<String, Object> req) {
        Map<String, Object> c = fb.find("redcards", "uuid", str(req, "uuid"));
        if (str(req, "uuid").isEmpty() || c == null) return refuse("404", "此裝置沒有綁定紅利卡");
        c.put("uuid", "");
        return reply("200", "解除綁定紅利卡成功");
    }

    /** The card bound to this device (a reply without "error", with the running notice), or 404. */
    private Map<String, Object> checkBind(Map<String, Object> req) {
        Map<String, Object> c = fb.find("redcards", "uuid", str(req, "uuid"));
        if (str(req, "uuid").isEmpty() || c == null) return refuse("404", "此裝置尚未綁定紅利卡");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("card_no", str(c, "card_no"));
        r.put("vip_name", str(c, "vip_name"));
        String today = now();
        for (Map<String, Object> e : fb.rows("redcardevents")) {
            if (str(e, "startdt").compareTo(today) <= 0 && today.compareTo(str(e, "enddt")) <= 0) {
                r.put("redcard_event_title", str(e, "title"));
                r.put("redcard_event_body", str(e, "body"));
                break;
            }
        }
        return r;
    }

    /** After a log-in: the device's card now belongs to this member. */
    private Map<String, Object> updateMber(Map<String, Object> req) {
        Map<String, Object> c = card(req);
        if (c == null) return reply("404", "查無此紅利卡卡號");
        if (fb.find("members", "mberno", str(req, "mberno")) == null) return reply("404", "查無此會員帳號");
        boolean same = str(req, "mberno").equals(str(c, "mberno"));
        c.put("mberno", str(req, "mberno"));
        return same ? reply("201", "紅利卡會員資料不需更新") : reply("200", "紅利卡會員資料更新成功");
    }

    // ---- coupons ----

    private Map<String, Object> ownerecoupon(Map<String, Object> req) {
        switch (str(req, "request")) {
            case "update":
                return couponList(req);
            case "activate":
                return activate(req);
            case "changestatus":
                return changeStatus(req);
            default:
                return reply("400", "不明的request: " + str(req, "request"));
        }
    }

    /** Success is a reply without "error": every coupon of the member, the counts by status and the sync time. */
    private Map<String, Object> couponList(Map<String, Object> req) {
        if (fb.find("members", "mberno", str(req, "mberno")) == null) return reply("404", "查無此會員帳號");
        List<Object> rows = new ArrayList<>();
        long notused = 0, expired = 0, used = 0, otherUsed = 0, invalid = 0, unknown = 0;
        for (Map<String, Object> e : fb.rows("ecoupons")) {
            if (!str(e, "ownerid").equals(str(req, "mberno"))) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : COUPON_KEYS) row.put(k, str(e, k));
            Map<String, Object> type = new LinkedHashMap<>();
            Map<String, Object> t = fb.find("ecoupontypes", "typeid", str(e, "typeid"));
            for (String k : TYPE_KEYS) type.put(k, t == null ? "" : t.get(k));
            row.put("ececoupontype", type);
            rows.add(row);
            switch (str(e, "status")) {
                case "N": notused++; break;
                case "E": expired++; break;
                case "Y": used++; break;
                case "O": otherUsed++; break;
                case "X": invalid++; break;
                default: unknown++;
            }
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("notused", notused);
        status.put("expired", expired);
        status.put("used", used);
        status.put("other_used", otherUsed);
        status.put("invalid", invalid);
        status.put("unknown", unknown);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("lastdt", System.currentTimeMillis());
        r.put("rows", rows);
        r.put("status", status);
        return r;
    }

    private Map<String, Object> coupon(Map<String, Object> req) {
        Map<String, Object> e = fb.find("ecoupons", "eid", str(req, "eid"));
        return e != null && str(e, "typeid").equals(str(req, "typeid")) ? e : null;
    }

    private static Date date(String s) {
        try {
            return s.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).parse(s);
        } catch (ParseException x) {
            return null;
        }
    }

    private static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(d);
    }

    /** An activated coupon whose use window has run out is expired. */
    private static boolean overdue(Map<String, Object> e) {
        Date until = date(str(e, "usevalidtime"));
        return "P".equals(str(e, "status")) && until != null && until.before(new Date());
    }

    /** Success only with "error" 200: an unused coupon within its type's dates starts its use window. */
    private Map<String, Object> activate(Map<String, Object> req) {
        Map<String, Object> e = coupon(req);
        if (e == null) return reply("404", "查無此折價券");
        if (overdue(e)) e.put("status", "E");
        String status = str(e, "status");
        if (status.equals("P")) return reply("200", "折價券已啟用");
        if (!status.equals("N")) return reply("409", "此券已使用或已失效");
        Map<String, Object> t = fb.find("ecoupontypes", "typeid", str(e, "typeid"));
        Date start = t == null ? null : date(str(t, "startdt"));
        Date end = t == null ? null : date(str(t, "enddt"));
        Date now = new Date();
        if (start == null || end == null || now.before(start) || now.after(end)) return reply("410", "此券不在使用期限內");
        Date until = date(str(req, "usevalidtime"));
        if (until == null) until = new Date(now.getTime() + USE_WINDOW_MS);
        if (!until.after(now) || until.getTime() - now.getTime() > USE_WINDOW_MS + 60000) {
            return reply("400", "啟用有效時間錯誤");
        }
        e.put("status", "P");
        e.put("enabletime", format(now));
        e.put("usevalidtime", format(until));
        if (t != null && "C".equalsIgnoreCase(str(t, "ctype"))) e.put("reserve2", str(req, "ladingno"));
        return reply("200", "折價券已啟用");
    }

    /**
     * Success is a reply without "error". Y redeems an activated coupon within its window at a known shop; E expires
     * an unused or activated one; the status it already has clears a failed report ("error" in reserve2).
     */
    private Map<String, Object> changeStatus(Map<String, Object> req) {
        Map<String, Object> e = coupon(req);
        if (e == null || !str(e, "ownerid").equals(str(req, "mberno"))) return reply("404", "查無此折價券");
        String to = str(req, "status");
        if (overdue(e) && !to.equals("E")) e.put("status", "E");
        String status = str(e, "status");
        if (to.equals(status)) {
            if (str(e, "reserve2").equalsIgnoreCase("error")) e.put("reserve2", "");
        } else if (to.equals("Y")) {
            if (!status.equals("P")) return reply("409", status.equals("E") ? "此券已過期" : "此券尚未啟用或已使用");
            if (fb.find("shops", "id", str(req, "shop")) == null) return reply("404", "查無此門市");
            e.put("status", "Y");
            e.put("usetime", now());
            e.put("shop", str(req, "shop"));
        } else if (to.equals("E")) {
            if (!status.equals("P") && !status.equals("N")) return reply("409", "此券已使用或已失效");
            e.put("status", "E");
        } else {
            return reply("400", "不可變更為此狀態: " + to);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("description", "折價券狀態已更新");
        return r;
    }

    // ---- shops ----

    /** A shop by its code ("sid"), with "error" 200 and the shop as "data". */
    private Map<String, Object> getShop(Map<String, Object> req) {
        Map<String, Object> s = fb.find("shops", "id", str(req, "sid").toUpperCase(Locale.ROOT));
        if (s == null) return refuse("404", "查無此門市");
        Map<String, Object> r = reply("200", "門市查詢成功");
        r.put("data", new LinkedHashMap<>(s));
        return r;
    }
}
