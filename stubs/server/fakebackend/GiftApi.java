/*
 * Runs red-point gift redemption and storage tickets over the shared FakeBackend's tables;
 * register wires the routes and two POS actions and starts EcdtSocket. A redemption is accepted
 * only if the gift runs today, the card number is the mask plus 8 characters, and the phone is
 * given. The shop must stock the gift, and the card's total over records not closed as 3 must stay
 * within maxlimit. The shop must also have num minus regnum left, and then regnum grows on both
 * the shop stock and the gift. A storage ticket takes two steps, each within BARCODE_MSEC of its
 * row's madems: an unpaid order that the POS pays, then a pickup code that the POS consumes. The
 * pay step moves one unit from remainamt to stkamt and adds one to the member's ticket, and the
 * pickup step takes one off availableamt. Both steps push the result to the member through
 * EcdtSocket.
 */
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
 * Storage-ticket endpoints of www.shop-service.example (EcdTicketManager): items on sale are rows of "ecdtitems", a
 * member's stored items rows of "ecdttickets", orders of "ecdtorders", pickup codes of "ecdtpickups". Buying one item
 * stores one unit; each pickup takes one. The cashier pays an order (pos ecdtpay) or hands out a unit (pos ecdtpickup),
 * and the result goes to the member's open socket (EcdtSocket).
 */
final class GiftApi {
    private static final String MRP = "/TinTinAppServlet/ecmrp/json/";
    private static final String REC = "/TinTinAppServlet/ecmrprec/json/";
    private static final String[] GIFT_KEYS = {"rpid", "name", "rundate", "deadline", "num", "regnum", "pnt",
            "maxlimit", "simg", "bimg", "note"};
    private static final String[] REC_KEYS = {"chgid", "rpid", "cardno", "telno", "sid", "num", "closed", "agent",
            "remark", "regdt", "updated"};
    private static final String CARD_MASK = "XXXXXXXX";
    private static final String ECDT = "/TinTinAppServlet/ecdticket/json/";
    private static final String[] ECDT_ITEM_KEYS = {"itemid", "itemname", "grpseq", "smallicon", "bigicon", "oldprice",
            "newprice", "bonus", "description", "memo", "recommend", "itemorder", "cid", "status", "createdt", "amount",
            "stkamt", "remainamt", "startdt", "enddt", "expday", "expiredt"};
    private static final String[] ECDT_TICKET_KEYS = {"mberno", "itemid", "itemname", "prdtcode", "amount",
            "availableamt", "cid", "grpseq", "smallicon", "bigicon", "startdt", "enddt", "expday", "expdt"};
    /** How long an order or pickup barcode holds, as long as the screen shows it. */
    private static final long BARCODE_MSEC = 10 * 60 * 1000L;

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
        fb.route(ECDT + "getEcdtShopItem", req -> api.ecdtItems());
        fb.route(ECDT + "getEcdtShopItemInfo", api::ecdtItemInfo);
        fb.route(ECDT + "getMberTicket", api::ecdtTickets);
        fb.route(ECDT + "addEcdtOrder", api::ecdtOrder);
        fb.route(ECDT + "getEcdTicketBarcode", api::ecdtPickupCode);
        fb.posAction("ecdtpay", api::ecdtPay);
        fb.posAction("ecdtpickup", api::ecdtPickup);
        EcdtSocket.start(fb);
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

    // ---- storage tickets

    /** A refusal as EcdTicketManager reads it: "Exception" makes the app show its own text. */
    private static Map<String, Object> ecdtRefuse(String error, String description) {
        Map<String, Object> r = reply(error, description);
        r.put("exception", "Exception");
        return r;
    }

    private static boolean onSale(Map<String, Object> item) {
        String now = now();
        return "Y".equals(str(item, "status")) && str(item, "startdt").compareTo(now) <= 0
                && str(item, "enddt").compareTo(now) >= 0;
    }

    private Map<String, Object> ecdtItems() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> i : fb.rows("ecdtitems")) if (onSale(i)) list.add(pick(i, ECDT_ITEM_KEYS));
        list.sort((a, b) -> Long.compare(num(a, "itemorder"), num(b, "itemorder")));
        Map<String, Object> r = reply("200", "Success");
        r.put("data", list);
        return r;
    }

    private Map<String, Object> ecdtItemInfo(Map<String, Object> req) {
        Map<String, Object> item = fb.find("ecdtitems", "itemid", str(req, "itemid"));
        if (item == null) return ecdtRefuse("404", "查無此寄庫商品: " + str(req, "itemid"));
        Map<String, Object> r = reply("200", "Success");
        r.put("data", pick(item, ECDT_ITEM_KEYS));
        return r;
    }

    /** The member's stored items that have not expired. */
    private Map<String, Object> ecdtTickets(Map<String, Object> req) {
        if (fb.find("members", "mberno", str(req, "mberno")) == null) return ecdtRefuse("404", "查無此會員帳號");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : fb.rows("ecdttickets")) {
            if (str(t, "mberno").equals(str(req, "mberno")) && str(t, "expdt").compareTo(now()) >= 0)
                list.add(pick(t, ECDT_TICKET_KEYS));
        }
        Map<String, Object> r = reply("200", "Success");
        r.put("data", list);
        return r;
    }

    private Map<String, Object> ticket(String mberno, String itemid) {
        for (Map<String, Object> t : fb.rows("ecdttickets")) {
            if (str(t, "mberno").equals(mberno) && str(t, "itemid").equals(itemid)) return t;
        }
        return null;
    }

    private static boolean fresh(Map<String, Object> row) {
        return System.currentTimeMillis() - num(row, "madems") <= BARCODE_MSEC;
    }

    /** An order to pay at the counter; a member's unpaid order of the same item is given again while it holds. */
    private Map<String, Object> ecdtOrder(Map<String, Object> req) {
        String mberno = str(req, "mberno");
        Map<String, Object> item = fb.find("ecdtitems", "itemid", str(req, "itemid"));
        if (fb.find("members", "mberno", mberno) == null) return ecdtRefuse("404", "查無此會員帳號");
        if (item == null || !onSale(item)) return ecdtRefuse("404", "此寄庫商品未販售");
        if (num(item, "remainamt") < 1) return ecdtRefuse("409", "此寄庫商品已售完");
        Map<String, Object> order = null;
        for (Map<String, Object> o : fb.rows("ecdtorders")) {
            if (str(o, "mberno").equals(mberno) && str(o, "itemid").equals(str(item, "itemid"))
                    && "N".equals(str(o, "status")) && fresh(o)) order = o;
        }
        if (order == null) {
            String day = now().substring(0, 10).replace("-", "");
            int seq = 1;
            for (Map<String, Object> o : fb.rows("ecdtorders")) if (str(o, "orderno").startsWith("EC" + day)) seq++;
            order = new LinkedHashMap<>();
            order.put("orderno", String.format("EC%s%04d", day, seq));
            order.put("mberno", mberno);
            order.put("itemid", str(item, "itemid"));
            order.put("price", item.get("newprice"));
            order.put("status", "N");
            order.put("created", now());
            order.put("madems", System.currentTimeMillis());
            fb.rows("ecdtorders").add(order);
        }
        Map<String, Object> r = reply("200", "Success");
        r.put("orderno", str(order, "orderno"));
        return r;
    }

    /** A one-time write-off code for taking one unit, with the stored item's guarantee number. */
    private Map<String, Object> ecdtPickupCode(Map<String, Object> req) {
        Map<String, Object> t = ticket(str(req, "mberno"), str(req, "itemid"));
        if (t == null) return ecdtRefuse("404", "查無此寄庫商品");
        if (str(t, "expdt").compareTo(now()) < 0) return ecdtRefuse("403", "此寄庫商品已過兌換期限");
        if (num(t, "availableamt") < 1) return ecdtRefuse("409", "此寄庫商品已全數取貨");
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("writeoffcode", String.format("%08d", fb.random.nextInt(100000000)));
        p.put("mberno", str(t, "mberno"));
        p.put("itemid", str(t, "itemid"));
        p.put("used", "N");
        p.put("madems", System.currentTimeMillis());
        fb.rows("ecdtpickups").add(p);
        Map<String, Object> r = reply("200", "Success");
        r.put("guaranteeno", str(t, "guaranteeno"));
        r.put("writeoffcode", str(p, "writeoffcode"));
        return r;
    }

    /** The cashier takes the payment of an order: the member's stored units grow by one. */
    private Map<String, Object> ecdtPay(Map<String, Object> req) {
        Map<String, Object> o = fb.find("ecdtorders", "orderno", str(req, "orderno"));
        if (o == null || !"N".equals(str(o, "status")) || !fresh(o)) return reply("404", "無此待付款訂單或條碼已逾時");
        Map<String, Object> item = fb.find("ecdtitems", "itemid", str(o, "itemid"));
        if (num(item, "remainamt") < 1) return reply("409", "此寄庫商品已售完");
        o.put("status", "Y");
        o.put("paid", now());
        item.put("stkamt", num(item, "stkamt") + 1);
        item.put("remainamt", num(item, "remainamt") - 1);
        String expdt = LocalDate.now().plusDays(num(item, "expday")).toString() + " 23:59:59";
        Map<String, Object> t = ticket(str(o, "mberno"), str(o, "itemid"));
        if (t == null) {
            t = new LinkedHashMap<>();
            for (String k : ECDT_TICKET_KEYS) t.put(k, item.get(k));
            t.put("mberno", str(o, "mberno"));
            t.put("prdtcode", str(item, "itemid"));
            t.put("amount", 0L);
            t.put("availableamt", 0L);
            t.put("expdt", expdt);
            t.put("guaranteeno", "G" + str(o, "orderno").substring(2));
            fb.rows("ecdttickets").add(t);
        }
        t.put("amount", num(t, "amount") + 1);
        t.put("availableamt", num(t, "availableamt") + 1);
        if (expdt.compareTo(str(t, "expdt")) > 0) t.put("expdt", expdt);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderno", str(o, "orderno"));
        data.put("itemid", str(o, "itemid"));
        data.put("itemname", str(item, "itemname"));
        data.put("amount", o.get("price"));
        data.put("tradedt", str(o, "paid"));
        EcdtSocket.push(str(o, "mberno"), "pay", data);
        return reply("200", "付款完成: " + str(o, "orderno"));
    }

    /** The cashier hands out one unit against a write-off code. */
    private Map<String, Object> ecdtPickup(Map<String, Object> req) {
        Map<String, Object> p = fb.find("ecdtpickups", "writeoffcode", str(req, "writeoffcode"));
        if (p == null || !"N".equals(str(p, "used")) || !fresh(p)) return reply("404", "無此取貨條碼或條碼已逾時");
        Map<String, Object> t = ticket(str(p, "mberno"), str(p, "itemid"));
        if (num(t, "availableamt") < 1) return reply("409", "此寄庫商品已全數取貨");
        p.put("used", "Y");
        t.put("availableamt", num(t, "availableamt") - 1);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("itemid", str(t, "itemid"));
        data.put("itemname", str(t, "itemname"));
        data.put("availableamt", t.get("availableamt"));
        data.put("tradedt", now());
        EcdtSocket.push(str(p, "mberno"), "delivery", data);
        return reply("200", "取貨完成, 剩餘 " + t.get("availableamt"));
    }
}
