package fakebackend;

import static fakebackend.FakeBackend.now;
import static fakebackend.FakeBackend.reply;
import static fakebackend.FakeBackend.str;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Red-point gift endpoints of www.app-server.example (EcmrpManager): gifts are rows of "gifts", each shop's stock of a
 * gift rows of "giftshops" (rpid, sid, num, regnum), redemption records rows of "giftrecs". A record's card number is
 * "XXXXXXXX" and the 8 characters the member typed; a search by card number matches those 8.
 */
final class GiftApi {
    private static final String MRP = "/TinTinAppServlet/ecmrp/json/";
    private static final String REC = "/TinTinAppServlet/ecmrprec/json/";
    private static final String[] GIFT_KEYS = {"rpid", "name", "rundate", "deadline", "num", "regnum", "pnt",
            "maxlimit", "simg", "bimg", "note"};
    private static final String[] REC_KEYS = {"chgid", "rpid", "cardno", "telno", "sid", "num", "closed", "agent",
            "remark", "regdt", "updated"};
    private static final String CARD_MASK = "XXXXXXXX";

    private final FakeBackend fb;

    private GiftApi(FakeBackend fb) {
        this.fb = fb;
    }

    static void register(FakeBackend fb) {
        GiftApi api = new GiftApi(fb);
        fb.route(MRP + "todayitems", req -> api.gifts(true));
        fb.route(MRP + "allitems", req -> api.gifts(false));
        fb.route(MRP + "getallecmrpshops", api::giftShops);
        fb.route(REC + "insertEcmrprec", api::insertRec);
        fb.route(REC + "findEcmrprec", api::findRec);
    }

    /** A refusal as EcmrpManager reads it: an error code, "exception" and "description". */
    private static Map<String, Object> refuse(String error, String description) {
        Map<String, Object> r = reply(error, description);
        r.put("exception", "");
        return r;
    }

    private static Map<String, Object> rows(List<Map<String, Object>> rows) {
        Map<String, Object> r = reply("200", "Success");
        r.put("rows", rows);
        return r;
    }

    private static Map<String, Object> pick(Map<String, Object> row, String[] keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, row.get(k));
        return m;
    }

    private static long num(Map<String, Object> m, String key) {
        String s = str(m, key).trim();
        return s.matches("-?\\d+") ? Long.parseLong(s) : 0L;
    }

    private static boolean running(Map<String, Object> gift) {
        String today = LocalDate.now().toString();
        return str(gift, "rundate").compareTo(today) <= 0 && str(gift, "deadline").compareTo(today) >= 0;
    }

    /** Today's gifts (running today) or all of them. */
    private Map<String, Object> gifts(boolean today) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> g : fb.rows("gifts")) {
            if (!today || running(g)) list.add(pick(g, GIFT_KEYS));
        }
        return rows(list);
    }

    /** Each shop's stock of one gift, with the shop's name. */
    private Map<String, Object> giftShops(Map<String, Object> req) {
        String rpid = str(req, "rpid");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> s : fb.rows("giftshops")) {
            if (!str(s, "rpid").equals(rpid)) continue;
            Map<String, Object> shop = fb.find("shops", "id", str(s, "sid"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("rpid", s.get("rpid"));
            m.put("name", shop == null ? str(s, "sid") : str(shop, "name"));
            m.put("sid", str(s, "sid"));
            m.put("status", str(s, "status"));
            m.put("num", s.get("num"));
            m.put("regnum", s.get("regnum"));
            list.add(m);
        }
        return rows(list);
    }

    private Map<String, Object> insertRec(Map<String, Object> req) {
        String cardno = str(req, "cardno");
        String telno = str(req, "telno").trim();
        long n = num(req, "num");
        Map<String, Object> gift = fb.find("gifts", "rpid", str(req, "rpid"));
        if (gift == null) return refuse("404", "查無此兌換禮品");
        if (!running(gift)) return refuse("403", "此兌換禮品不在兌換期間內");
        if (!cardno.matches(CARD_MASK + "[0-9A-Za-z]{8}")) return refuse("400", "卡號格式錯誤");
        if (telno.isEmpty()) return refuse("400", "請輸入聯絡電話");
        Map<String, Object> stock = null;
        for (Map<String, Object> s : fb.rows("giftshops")) {
            if (str(s, "rpid").equals(str(gift, "rpid")) && str(s, "sid").equals(str(req, "shop"))) stock = s;
        }
        if (stock == null) return refuse("404", "此分店未提供此兌換禮品");
        long limit = num(gift, "maxlimit");
        long used = 0;
        for (Map<String, Object> r : fb.rows("giftrecs")) {
            if (str(r, "rpid").equals(str(gift, "rpid")) && str(r, "cardno").equalsIgnoreCase(cardno)
                    && num(r, "closed") != 3) used += num(r, "num");
        }
        if (n < 1 || used + n > limit) return refuse("403", "一卡限兌" + limit + "組, 此卡已兌換" + used + "組");
        if (num(stock, "num") - num(stock, "regnum") < n) return refuse("409", "此分店庫存不足");

        stock.put("regnum", num(stock, "regnum") + n);
        gift.put("regnum", num(gift, "regnum") + n);
        long chgid = 1;
        for (Map<String, Object> r : fb.rows("giftrecs")) chgid = Math.max(chgid, num(r, "chgid") + 1);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("chgid", chgid);
        rec.put("rpid", gift.get("rpid"));
        rec.put("cardno", cardno.toUpperCase());
        rec.put("telno", telno);
        rec.put("sid", str(req, "shop"));
        rec.put("num", n);
        rec.put("closed", num(req, "closed"));
        rec.put("agent", "");
        rec.put("remark", "");
        rec.put("regdt", now());
        rec.put("updated", now());
        fb.rows("giftrecs").add(rec);
        return reply("200", "兌換成功");
    }

    /** Records by card number (the 8 characters after the mask) or by phone, newest first. */
    private Map<String, Object> findRec(Map<String, Object> req) {
        String type = str(req, "type");
        String value = str(req, "value").trim();
        if (!type.equals("cardno") && !type.equals("telno")) return refuse("400", "不明的查詢方式: " + type);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : fb.rows("giftrecs")) {
            String have = type.equals("cardno") ? str(r, "cardno").substring(Math.min(CARD_MASK.length(),
                    str(r, "cardno").length())) : str(r, "telno");
            if (!value.isEmpty() && have.equalsIgnoreCase(value)) list.add(0, pick(r, REC_KEYS));
        }
        return rows(list);
    }
}
