/*
 * Registers handlers with FakeBackend and keeps all state in its row tables, so every call works
 * on the same in-memory barcodes, accounts, mall authorisations and transactions. An issued
 * barcode carries an expiry and a kind, and a cashier action accepts it only if the kind fits, it
 * is unused and unexpired, the amount is positive and a shop is found. The action records a
 * transaction and stamps its transid on the barcode, which is what lets the app's result poll
 * answer. In the mall, ecPayAuth stores an unstored authorisation, and ecAccStore credits its
 * points to the account once, writing one card and one health-fund transaction.
 */
package fakebackend;

import static fakebackend.FakeBackend.now;
import static fakebackend.FakeBackend.reply;
import static fakebackend.FakeBackend.str;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Payment endpoints: e-pay and health-fund (健康金) barcodes, their results, the EC-mall purchase of health-fund items
 * and the transaction records (EpayManager's barcode calls, EpayrecManager, EchealthManager). Health items are rows
 * of "echealthitems", accounts of "echealthaccounts"; issued barcodes ("barcodes"), authorised mall trades
 * ("ecauths") and transactions ("transactions") are kept as the endpoints and the cashier make them. A member's
 * e-pay state is the row of "epay" for the member when there is one; without one the member counts as active.
 * The cashier: pos pay / topup / otp barcode=... amount=... [store=shop id].
 */
final class PayApi {
    private static final String EPAY = "/TinTinAppServlet/epay/json/";
    private static final String HEALTH = "/AppServlet/echealth/json/";
    /** How long the server honours a barcode, in seconds, as long as the app shows it. */
    private static final int EPAY_VALID = 85;
    private static final int HEALTH_VALID = 150;
    private static final String MALL = "健康金商城";

    private final FakeBackend fb;

    private PayApi(FakeBackend fb) {
        this.fb = fb;
    }

    static void register(FakeBackend fb) {
        PayApi api = new PayApi(fb);
        fb.route(EPAY + "getBarcode", api::getBarcode);
        fb.route(EPAY + "getPayOTPUrl", api::getPayOtpUrl);
        fb.route(EPAY + "getPayNotify", api::getPayNotify);
        fb.route(EPAY + "ecPayAuth", api::ecPayAuth);
        fb.route("/TinTinAppServlet/epaytransrec/json/querybymberno", api::records);
        fb.route(HEALTH + "getEchealthItemLists", api::items);
        fb.route(HEALTH + "getEchealthItemInfo", api::item);
        fb.route(HEALTH + "activateMberAccount", api::activateAccount);
        fb.route(HEALTH + "getMberAccount", api::account);
        fb.route(HEALTH + "getPayBarcode", req -> api.healthBarcode(req, "HP"));
        fb.route(HEALTH + "getStoreBarcode", req -> api.healthBarcode(req, "HS"));
        fb.route(HEALTH + "ecAccStore", api::ecAccStore);
        fb.posAction("pay", api::posPay);
        fb.posAction("topup", api::posTopup);
        fb.posAction("otp", api::posOtp);
    }

    // ---- state

    private Map<String, Object> member(Map<String, Object> req) {
        return fb.find("members", "mberno", str(req, "mberno"));
    }

    private Map<String, Object> account(String mberno) {
        return fb.find("echealthaccounts", "mberno", mberno);
    }

    /** Refusals carry "exception" as the managers read it on every non-200 reply. */
    private static Map<String, Object> refuse(String error, String description) {
        Map<String, Object> r = reply(error, description);
        r.put("exception", "");
        return r;
    }

    /** Why the member's e-pay can't pay with the card token, or null; without an "epay" row: active, any card. */
    private String epayRefusal(String mberno, String token) {
        Map<String, Object> e = fb.find("epay", "mberno", mberno);
        if (token.isEmpty() && card(mberno, token) == null) return "請先綁定信用卡";
        if (e == null) return null;
        if (!"Y".equals(str(e, "status"))) return "丁丁PAY尚未啟用";
        Map<String, Object> card = card(mberno, token);
        if (e.get("cards") instanceof List && card == null) return "查無此信用卡";
        if (card != null && card.containsKey("status") && !"Y".equals(str(card, "status"))) return "此信用卡無法使用";
        return null;
    }

    /** The member's card with the token (the default card for an empty token) from the "epay" row, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> card(String mberno, String token) {
        Map<String, Object> e = fb.find("epay", "mberno", mberno);
        if (e == null || !(e.get("cards") instanceof List)) return null;
        for (Object o : (List<Object>) e.get("cards")) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (token.isEmpty() ? "Y".equals(str(c, "isdefault")) : token.equals(str(c, "token"))) return c;
        }
        return null;
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(fb.random.nextInt(10));
        return s.toString();
    }

    private Map<String, Object> issue(String mberno, String kind, String token, int validSeconds) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("barcode", (kind.equals("P") ? "TP" : "TH") + digits(14));
        b.put("mberno", mberno);
        b.put("kind", kind);
        b.put("token", token);
        b.put("expires", System.currentTimeMillis() + validSeconds * 1000L);
        fb.rows("barcodes").add(b);
        return b;
    }

    private static int num(Map<String, Object> m, String key) {
        try {
            return Integer.parseInt(str(m, key).replaceFirst("\\.0$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Records a transaction as querybymberno lists it and returns it. */
    private Map<String, Object> record(String mberno, String rectype, String tradetype, int amount, int ecpoint,
                                       int transamount, String cardno4, String code, String msg, String sid, String sname) {
        Map<String, Object> t = new LinkedHashMap<>();
        int id = 1;
        for (Map<String, Object> r : fb.rows("transactions")) id = Math.max(id, num(r, "id") + 1);
        t.put("id", (long) id);
        t.put("transid", "T" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new Date()) + digits(4));
        t.put("mberno", mberno);
        t.put("transdt", now());
        t.put("rectype", rectype);
        t.put("rectradetype", tradetype);
        t.put("cardno4", cardno4);
        t.put("amount", (long) amount);
        t.put("bonus", 0L);
        t.put("ecpoint", (long) ecpoint);
        t.put("transamount", (long) transamount);
        t.put("invoiceid", "");
        t.put("transresultcode", code);
        t.put("transresultmsg", msg);
        t.put("transsid", sid);
        t.put("transsname", sname);
        t.put("note", "");
        t.put("reserve", "");
        fb.rows("transactions").add(t);
        return t;
    }

    // ---- e-pay barcode, its OTP request and the result poll

    private Map<String, Object> getBarcode(Map<String, Object> req) {
        if (member(req) == null) return refuse("404", "查無此會員帳號");
        String mberno = str(req, "mberno");
        String refusal = epayRefusal(mberno, str(req, "token"));
        if (refusal != null) return refuse("403", refusal);
        Map<String, Object> b = issue(mberno, "P", str(req, "token"), EPAY_VALID);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Barcode", b.get("barcode"));
        Map<String, Object> card = card(mberno, str(req, "token"));
        if (card != null) {
            data.put("Card", new LinkedHashMap<>(Map.of("CardNumber", str(card, "cardno"))));
            data.put("CoBrandCardEventCode", str(card, "cobranded"));
        }
        Map<String, Object> r = reply("200", "取得支付條碼成功");
        r.put("data", data);
        return r;
    }

    private Map<String, Object> barcodeOf(Map<String, Object> req) {
        Map<String, Object> b = fb.find("barcodes", "barcode", str(req, "barcode"));
        return b != null && str(b, "mberno").equals(str(req, "mberno")) ? b : null;
    }

    private Map<String, Object> getPayOtpUrl(Map<String, Object> req) {
        Map<String, Object> b = barcodeOf(req);
        if (b == null) return refuse("404", "查無此條碼");
        if (!b.containsKey("otp_amount")) return refuse("404", "尚無3D驗證要求");
        Map<String, Object> r = reply("200", "請進行3D OTP驗證");
        r.put("url", "https://epay.example/TinTinAppServlet/epay/otp?barcode=" + str(b, "barcode")
                + "&amount=" + str(b, "otp_amount"));
        return r;
    }

    private Map<String, Object> getPayNotify(Map<String, Object> req) {
        Map<String, Object> b = barcodeOf(req);
        if (b == null) return refuse("404", "查無此條碼");
        Map<String, Object> t = fb.find("transactions", "transid", str(b, "transid"));
        if (t == null) return refuse("404", "交易尚未完成");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rectradetype", t.get("rectradetype"));
        data.put("payamount", t.get("rectype").equals("H") ? t.get("ecpoint") : t.get("transamount"));
        data.put("bonus", t.get("bonus"));
        data.put("transresultcode", t.get("transresultcode"));
        data.put("transresultmsg", t.get("transresultmsg"));
        data.put("amount", t.get("amount"));
        data.put("transdt", t.get("transdt"));
        Map<String, Object> r = reply("200", "交易完成");
        r.put("data", data);
        return r;
    }

    // ---- the cashier

    /** The barcode a cashier scans, with the store; an error reply under "error" when it can't be used. */
    private Map<String, Object> scanned(Map<String, Object> req, String... kinds) {
        Map<String, Object> b = fb.find("barcodes", "barcode", str(req, "barcode"));
        if (b == null) return reply("404", "查無此條碼");
        if (!List.of(kinds).contains(str(b, "kind"))) return reply("400", "此條碼不能做這項交易");
        if (b.containsKey("transid")) return reply("403", "此條碼已使用");
        if (System.currentTimeMillis() > ((Number) b.get("expires")).longValue()) return reply("403", "條碼已逾時");
        if (num(req, "amount") <= 0) return reply("400", "金額錯誤");
        Map<String, Object> shop = req.containsKey("store") ? fb.find("shops", "id", str(req, "store"))
                : fb.rows("shops").isEmpty() ? null : fb.rows("shops").get(0);
        if (shop == null) return reply("404", "查無此門市");
        b.put("sid", str(shop, "id"));
        b.put("sname", str(shop, "name"));
        return b;
    }

    private Map<String, Object> done(Map<String, Object> b, Map<String, Object> t) {
        b.put("transid", t.get("transid"));
        Map<String, Object> r = reply("0000".equals(t.get("transresultcode")) || "00".equals(t.get("transresultcode"))
                ? "200" : "402", str(t, "transresultmsg"));
        r.put("transid", t.get("transid"));
        if (t.get("rectype").equals("H")) r.put("balance", t.get("amount"));
        return r;
    }

    private Map<String, Object> posPay(Map<String, Object> req) {
        Map<String, Object> b = scanned(req, "P", "HP");
        if (b.containsKey("error")) return b;
        int amount = num(req, "amount");
        String mberno = str(b, "mberno");
        if (b.get("kind").equals("P")) {
            Map<String, Object> card = card(mberno, str(b, "token"));
            String no = card == null ? "" : str(card, "cardno");
            return done(b, record(mberno, "P", "P", amount, 0, amount, no.length() >= 4 ? no.substring(no.length() - 4) : "",
                    "00", "交易成功", str(b, "sid"), str(b, "sname")));
        }
        Map<String, Object> acc = account(mberno);
        int balance = acc == null ? 0 : num(acc, "Amount");
        if (acc == null || !"Y".equals(str(acc, "Status"))) {
            return done(b, record(mberno, "H", "P", balance, amount, amount, "", "0301", "健康金帳戶未啟用", str(b, "sid"), str(b, "sname")));
        }
        if (balance < amount) {
            return done(b, record(mberno, "H", "P", balance, amount, amount, "", "0401", "餘額不足", str(b, "sid"), str(b, "sname")));
        }
        acc.put("Amount", (long) (balance - amount));
        return done(b, record(mberno, "H", "P", balance - amount, amount, amount, "", "0000", "扣款成功", str(b, "sid"), str(b, "sname")));
    }

    private Map<String, Object> posTopup(Map<String, Object> req) {
        Map<String, Object> b = scanned(req, "HS");
        if (b.containsKey("error")) return b;
        int amount = num(req, "amount");
        String mberno = str(b, "mberno");
        Map<String, Object> acc = account(mberno);
        if (acc == null || !"Y".equals(str(acc, "Status"))) {
            return done(b, record(mberno, "H", "S", 0, amount, amount, "", "0301", "健康金帳戶未啟用", str(b, "sid"), str(b, "sname")));
        }
        int balance = num(acc, "Amount") + amount;
        acc.put("Amount", (long) balance);
        return done(b, record(mberno, "H", "S", balance, amount, amount, "", "0000", "儲值成功", str(b, "sid"), str(b, "sname")));
    }

    /** The cashier's terminal asks the card holder for a 3D OTP on an e-pay barcode; the app's poll then gets the page. */
    private Map<String, Object> posOtp(Map<String, Object> req) {
        Map<String, Object> b = scanned(req, "P");
        if (b.containsKey("error")) return b;
        b.put("otp_amount", (long) num(req, "amount"));
        return reply("200", "已要求持卡人進行3D OTP驗證");
    }

    // ---- EC mall: card authorisation, then the stored value

    @SuppressWarnings("unchecked")
    private Map<String, Object> ecPayAuth(Map<String, Object> req) {
        String mberno = str(req, "mberno");
        String refusal = member(req) == null ? "查無此會員帳號" : epayRefusal(mberno, str(req, "cardtoken"));
        int price = 0;
        int charge = 0;
        int points = 0;
        if (refusal == null && (!(req.get("item") instanceof List) || ((List<Object>) req.get("item")).isEmpty())) {
            refusal = "缺少購買商品";
        }
        if (refusal == null) {
            for (Object o : (List<Object>) req.get("item")) {
                Map<String, Object> line = (Map<String, Object>) o;
                Map<String, Object> item = fb.find("echealthitems", "hid", str(line, "hid"));
                int qty = num(line, "quantity");
                if (item == null || qty <= 0) {
                    refusal = "查無此健康金商品";
                    break;
                }
                price += num(item, "price_o") * qty;
                charge += (num(item, "price_d") > 0 ? num(item, "price_d") : num(item, "price_o")) * qty;
                points += num(item, "point") * qty;
            }
        }
        if (refusal != null) {
            // The app shows a refused authorisation from data.ResponseParams.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("ResultCode", "05");
            params.put("ResultMessage", refusal);
            params.put("ServiceTradeDate", new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date()));
            params.put("ServiceTradeTime", new SimpleDateFormat("HHmmss", Locale.TAIWAN).format(new Date()));
            Map<String, Object> r = refuse("403", refusal);
            r.put("tradetype", "P");
            r.put("payAmount", (long) charge);
            r.put("ActualBonus", 0L);
            r.put("data", new LinkedHashMap<>(Map.of("ResponseParams", params)));
            return r;
        }
        Map<String, Object> card = card(mberno, str(req, "cardtoken"));
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("tradeno", "EC" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new Date()) + digits(4));
        auth.put("mberno", mberno);
        auth.put("cardtoken", card != null ? str(card, "token") : str(req, "cardtoken"));
        auth.put("cardno", card != null ? str(card, "cardno") : "");
        auth.put("tradeamount", String.valueOf(price));
        auth.put("payamount", String.valueOf(charge));
        auth.put("ecpoint", String.valueOf(points));
        auth.put("stored", "N");
        fb.rows("ecauths").add(auth);
        Map<String, Object> r = reply("200", "授權成功");
        for (String k : new String[]{"tradeamount", "payamount", "tradeno", "cardtoken", "ecpoint"}) r.put(k, auth.get(k));
        return r;
    }

    private Map<String, Object> ecAccStore(Map<String, Object> req) {
        String mberno = str(req, "mberno");
        Map<String, Object> auth = fb.find("ecauths", "tradeno", str(req, "tradeno"));
        Map<String, Object> acc = account(mberno);
        String refusal = auth == null || !str(auth, "mberno").equals(mberno) ? "查無此授權交易"
                : "Y".equals(str(auth, "stored")) ? "此交易已完成儲值"
                : acc == null || !"Y".equals(str(acc, "Status")) ? "健康金帳戶未啟用" : null;
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> r;
        if (refusal != null) {
            r = refuse(auth == null ? "404" : "403", refusal);
            data.put("ReturnCode", auth == null ? "0404" : "0403");
            data.put("Message", refusal);
        } else {
            int points = num(auth, "ecpoint");
            int charge = num(auth, "payamount");
            int balance = num(acc, "Amount") + points;
            acc.put("Amount", (long) balance);
            auth.put("stored", "Y");
            String no = str(auth, "cardno");
            record(mberno, "P", "P", num(auth, "tradeamount"), 0, charge, no.length() >= 4 ? no.substring(no.length() - 4) : "",
                    "00", "交易成功", "", MALL);
            Map<String, Object> t = record(mberno, "H", "S", balance, points, charge, "", "0000", "儲值成功", "", MALL);
            r = reply("200", "儲值成功");
            r.put("RemainAmount", (long) balance);
            data.put("ReturnCode", "0000");
            data.put("Message", "儲值成功");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("TransDate", str(t, "transdt").replaceAll("[- :]", ""));
            result.put("Amount", (long) points);
            data.put("Result", result);
        }
        r.put("tradetype", "S");
        r.put("ecpoint", (long) (auth == null ? 0 : num(auth, "ecpoint")));
        r.put("ActualBonus", 0L);
        r.put("data", data);
        return r;
    }

    // ---- health fund: items, account, barcodes

    private Map<String, Object> items(Map<String, Object> req) {
        if (member(req) == null) return refuse("404", "查無此會員帳號");
        String today = now();
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> item : fb.rows("echealthitems")) {
            if (str(item, "startdt").compareTo(today) <= 0 && today.compareTo(str(item, "enddt")) <= 0) list.add(item);
        }
        Map<String, Object> r = reply("200", "取得健康金商品成功");
        r.put("data", list);
        return r;
    }

    private Map<String, Object> item(Map<String, Object> req) {
        if (member(req) == null) return refuse("404", "查無此會員帳號");
        Map<String, Object> item = fb.find("echealthitems", "hid", str(req, "hid"));
        if (item == null) return refuse("404", "查無此健康金商品");
        Map<String, Object> r = reply("200", "取得健康金商品成功");
        r.put("data", item);
        return r;
    }

    private Map<String, Object> activateAccount(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return refuse("404", "查無此會員帳號");
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> acc = account(str(m, "mberno"));
        if (acc != null) {
            data.put("ReturnCode", "0201");
            data.put("Message", "帳戶已存在");
        } else {
            acc = new LinkedHashMap<>();
            acc.put("mberno", str(m, "mberno"));
            acc.put("AccountId", "HA" + digits(8));
            acc.put("AccountType", "1");
            acc.put("Amount", 0L);
            acc.put("Bonus", 0L);
            acc.put("DayUpper", 20000L);
            acc.put("EachUpper", 10000L);
            acc.put("MonthUpper", 50000L);
            acc.put("GuaranteeNo", "");
            acc.put("MerchantId", "TINTIN");
            acc.put("Name", str(m, "name"));
            acc.put("Status", "Y");
            acc.put("reserve", "");
            fb.rows("echealthaccounts").add(acc);
            data.put("ReturnCode", "0000");
            data.put("Message", "開戶成功");
            data.put("Result", accountResult(acc));
        }
        Map<String, Object> r = reply("200", str(data, "Message"));
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> accountResult(Map<String, Object> acc) {
        Map<String, Object> result = new LinkedHashMap<>(acc);
        result.remove("mberno");
        return result;
    }

    private Map<String, Object> account(Map<String, Object> req) {
        Map<String, Object> acc = account(str(req, "mberno"));
        if (acc == null) return refuse("404", "尚未開通健康金帳戶");
        Map<String, Object> r = reply("200", "取得健康金帳戶成功");
        r.put("data", new LinkedHashMap<>(Map.of("Result", accountResult(acc))));
        return r;
    }

    /** A pay ("HP") or top-up ("HS") barcode of the member's health-fund account. */
    private Map<String, Object> healthBarcode(Map<String, Object> req, String kind) {
        String mberno = str(req, "mberno");
        Map<String, Object> acc = account(mberno);
        if (acc == null) return refuse("404", "尚未開通健康金帳戶");
        if (!"Y".equals(str(acc, "Status"))) return refuse("403", "健康金帳戶未啟用");
        Map<String, Object> b = issue(mberno, kind, "", HEALTH_VALID);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("BarCode", b.get("barcode"));
        result.put("AccountId", str(acc, "AccountId"));
        result.put("Amount", String.valueOf(num(acc, "Amount")));
        Map<String, Object> r = reply("200", "取得條碼成功");
        r.put("data", new LinkedHashMap<>(Map.of("Result", result)));
        return r;
    }

    // ---- transaction records

    private Map<String, Object> records(Map<String, Object> req) {
        String from = str(req, "startym");
        String to = str(req, "endym");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> t : fb.rows("transactions")) {
            String ym = str(t, "transdt").substring(0, 7).replace("-", "");
            if (str(t, "mberno").equals(str(req, "mberno")) && str(t, "rectype").equals(str(req, "rectype"))
                    && ym.compareTo(from) >= 0 && ym.compareTo(to) <= 0) found.add(t);
        }
        // newest first
        found.sort((a, b) -> str(b, "transdt").equals(str(a, "transdt")) ? num(b, "id") - num(a, "id")
                : str(b, "transdt").compareTo(str(a, "transdt")));
        Map<String, Object> r = found.isEmpty() ? refuse("404", "無交易紀錄") : reply("200", "查詢交易紀錄成功");
        r.put("data", new ArrayList<Object>(found));
        return r;
    }
}
