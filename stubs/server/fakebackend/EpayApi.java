package fakebackend;

import static fakebackend.FakeBackend.now;
import static fakebackend.FakeBackend.reply;
import static fakebackend.FakeBackend.str;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * E-pay account endpoints of epay.example (EpayManager): status, activation, identity check, payment password, OTP
 * and mails for the e-pay phone and a forgotten password, bound cards, mail notify. One row of "epay" per member:
 * status ("Y" active; a row without a password is an activation in progress), password, retry (wrong passwords in
 * a row; 3 locks), tel (the e-pay phone), id6, sec_question, sec_answer, mail_notify, uuid (the bound phone), cards
 * (token, cardno, cardname, cardtype, isdefault, ...). Bind orders of the bank's card page are rows of "epaybind".
 */
final class EpayApi {
    private static final String P = "/TinTinAppServlet/epay/json/";
    private static final int MAX_RETRY = 3;
    private static final String[] CARD_KEYS = {"token", "orderno", "status", "cardno", "cardname", "isdefault",
            "updatedt", "createdt", "reserve", "cardtype", "bankno", "cobranded"};

    private final FakeBackend fb;

    private EpayApi(FakeBackend fb) {
        this.fb = fb;
    }

    static void register(FakeBackend fb) {
        EpayApi api = new EpayApi(fb);
        fb.route(P + "checkEpayIsExist", api::isExist);
        fb.route(P + "checkEpayStatus", api::status);
        fb.route(P + "validateMber", api::validateMber);
        fb.route(P + "getSecQuestion", api::secQuestion);
        fb.route(P + "setEpayPwd", api::setPwd);
        fb.route(P + "checkEpayPwd", api::checkPwd);
        fb.route(P + "checkEpayLocked", api::locked);
        fb.route(P + "setMailnotify", api::mailNotify);
        fb.route(P + "sendOTPForForgetPwd", req -> api.sendOtp(req, "epay-pwd:"));
        fb.route(P + "validateOTPForForgetPwd", req -> api.validateOtp(req, "epay-pwd:"));
        fb.route(P + "sendOTPForResetPhone", req -> api.sendOtp(req, "epay-phone:"));
        fb.route(P + "validateOTPForResetPhone", req -> api.validateOtp(req, "epay-phone:"));
        fb.route(P + "sendMailForForgetPwd", req -> api.sendMail(req, "epay_resetpwd"));
        fb.route(P + "sendMailForResetPhone", req -> api.sendMail(req, "epay_resetphone"));
        fb.route(P + "getPrimaryCardInfo", api::primaryCard);
        fb.route(P + "getCardLists", api::cardLists);
        fb.route(P + "bindcard", api::bindUrl);
        fb.route(P + "setCardPrimary", api::setPrimary);
        fb.route(P + "unbindcard", api::unbind);
        // The card holder on the bank's card page; the readers of the two mails' links; the member on another phone.
        fb.posAction("epay_bindcard", api::bindCard);
        fb.posAction("epay_resetpwd", api::mailResetPwd);
        fb.posAction("epay_resetphone", api::mailResetPhone);
        fb.posAction("epay_otherphone", api::otherPhone);
    }

    /** Every refusal carries "exception" (EpayManager reads it on codes it has no branch for). */
    private static Map<String, Object> refuse(String error, String description) {
        Map<String, Object> r = reply(error, description);
        r.put("exception", "");
        return r;
    }

    private Map<String, Object> row(Map<String, Object> req) {
        return fb.find("epay", "mberno", str(req, "mberno"));
    }

    /** The member's e-pay row when activated (a password is set), else null. */
    private Map<String, Object> active(Map<String, Object> req) {
        Map<String, Object> e = row(req);
        return e != null && !str(e, "password").isEmpty() ? e : null;
    }

    private static Map<String, Object> notActive() {
        return refuse("403", "尚未啟用電子支付服務");
    }

    private static int retry(Map<String, Object> e) {
        return str(e, "retry").isEmpty() ? 0 : Integer.parseInt(str(e, "retry"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> cards(Map<String, Object> e) {
        return (List<Map<String, Object>>) e.computeIfAbsent("cards", k -> new ArrayList<>());
    }

    private static Map<String, Object> card(Map<String, Object> e, Map<String, Object> c) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("mberno", str(e, "mberno"));
        for (String k : CARD_KEYS) d.put(k, str(c, k));
        return d;
    }

    private static String masked(String tel) {
        return tel.length() == 10 ? tel.substring(0, 4) + "***" + tel.substring(7) : tel;
    }

    private Map<String, Object> isExist(Map<String, Object> req) {
        return active(req) != null ? reply("200", "已啟用電子支付服務") : refuse("404", "尚未啟用電子支付服務");
    }

    private Map<String, Object> status(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return reply("404", "尚未啟用電子支付服務");
        if (str(e, "uuid").isEmpty()) e.put("uuid", str(req, "uuid"));
        if (!str(e, "uuid").equals(str(req, "uuid"))) return reply("403", "此電子支付帳號已綁定其他手機");
        Map<String, Object> r = reply("200", "電子支付服務已啟用");
        r.put("status", str(e, "status"));
        r.put("status_msg", str(e, "status_msg"));
        r.put("mail_notify", str(e, "mail_notify").equals("Y") ? "Y" : "N");
        return r;
    }

    /** The identity check before activation (isNewMber "true") and before a forgotten password or a phone change. */
    private Map<String, Object> validateMber(Map<String, Object> req) {
        Map<String, Object> m = fb.find("members", "mberno", str(req, "mberno"));
        if (m == null) return refuse("404", "查無此會員帳號");
        boolean isNew = str(req, "isNewMber").equals("true");
        Map<String, Object> e = active(req);
        if (isNew && e != null) return refuse("403", "您已啟用電子支付服務");
        if (!isNew && e == null) return notActive();
        String tel = str(req, "tel");
        // a birthday or address the member has not given yet is taken as sent
        String birth = str(m, "year") + str(m, "month") + str(m, "day");
        if (!(birth.length() == 8 ? birth : str(req, "birth")).equals(str(req, "birth"))) {
            return colRefused("birth", "生日與會員資料不符");
        }
        if (!str(m, "email1").isEmpty() && !str(m, "email1").equalsIgnoreCase(str(req, "email"))) {
            return colRefused("email", "Email與會員資料不符");
        }
        if (isNew ? !tel.matches("09\\d{8}") : !tel.equals(str(e, "tel"))) {
            return colRefused("mobile", isNew ? "手機號碼格式錯誤" : "手機號碼與電子支付綁定的手機不符");
        }
        String idno = str(m, "idno");
        String id6 = isNew ? (idno.length() >= 6 ? idno.substring(idno.length() - 6) : "") : str(e, "id6");
        if (!id6.equals(str(req, "id6"))) return colRefused("id6", "身分證末6碼不符");
        if (isNew) {
            e = row(req);
            if (e == null) {
                e = new LinkedHashMap<>();
                e.put("mberno", str(m, "mberno"));
                e.put("cards", new ArrayList<>());
                fb.rows("epay").add(e);
            }
            e.put("status", "");
            e.put("tel", tel);
            e.put("uuid", str(req, "uuid"));
        } else if (!str(e, "sec_answer").equals(str(req, "sec_answer"))) {
            return colRefused("sec_answer", "安全問題的答案不符");
        }
        e.put("verified", "Y");
        return reply("200", "會員身分驗證成功");
    }

    private static Map<String, Object> colRefused(String col, String description) {
        Map<String, Object> r = refuse("403", description);
        r.put("err_col", col);
        return r;
    }

    private Map<String, Object> secQuestion(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        Map<String, Object> r = reply("200", "取得安全問題成功");
        r.put("question", str(e, "sec_question"));
        return r;
    }

    /** Sets the password: the first time after the identity check, after a forgotten password's OTP, or with the old one. */
    private Map<String, Object> setPwd(Map<String, Object> req) {
        Map<String, Object> e = row(req);
        String pwd = str(req, "password");
        String old = str(req, "oldpassword");
        if (e == null) return refuse("403", "請先完成會員身分驗證");
        if (!pwd.matches("\\d{6}")) return refuse("403", "支付密碼必須為6位數字");
        boolean isActive = !str(e, "password").isEmpty();
        String done;
        if (!old.isEmpty()) {
            if (!isActive || !old.equals(str(e, "password"))) return refuse("403", "舊支付密碼錯誤");
            if (old.equals(pwd)) return refuse("403", "新密碼不可與舊密碼一樣");
            done = "支付密碼變更成功";
        } else if (!isActive && str(e, "verified").equals("Y")) {
            if (str(req, "id6").isEmpty() || str(req, "sec_question").isEmpty() || str(req, "sec_answer").isEmpty()) {
                return refuse("403", "缺少身分證末6碼或安全問題");
            }
            e.put("id6", str(req, "id6"));
            e.put("sec_question", str(req, "sec_question"));
            e.put("sec_answer", str(req, "sec_answer"));
            e.put("mail_notify", str(req, "mail_notify").equals("Y") ? "Y" : "N");
            e.put("status", "Y");
            e.put("status_msg", "");
            done = "電子支付服務啟用成功";
        } else if (isActive && str(e, "reset").equals("Y")) {
            done = "支付密碼重設成功";
        } else {
            return refuse("403", "請先完成會員身分驗證");
        }
        e.put("password", pwd);
        e.put("retry", 0L);
        e.put("verified", "");
        e.put("reset", "");
        return reply("200", done);
    }

    private Map<String, Object> checkPwd(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        if (retry(e) >= MAX_RETRY) return reply("403", "支付密碼錯誤已達" + MAX_RETRY + "次, 暫停使用, 請以忘記密碼重設");
        if (str(e, "password").equals(str(req, "password"))) {
            e.put("retry", 0L);
            return reply("200", "支付密碼驗證成功");
        }
        int n = retry(e) + 1;
        e.put("retry", (long) n);
        return reply("401", n < MAX_RETRY ? "支付密碼錯誤, 再錯" + (MAX_RETRY - n) + "次將會暫停使用"
                : "支付密碼錯誤已達" + MAX_RETRY + "次, 暫停使用, 請以忘記密碼重設");
    }

    private Map<String, Object> locked(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return reply("404", "尚未啟用電子支付服務");
        if (retry(e) >= MAX_RETRY) return reply("403", "支付密碼錯誤已達" + MAX_RETRY + "次, 暫停使用, 請以忘記密碼重設");
        Map<String, Object> r = reply("200", "帳號未被鎖定");
        r.put("retry", (long) retry(e));
        return r;
    }

    private Map<String, Object> mailNotify(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        String v = str(req, "mail_notify");
        if (!v.equals("Y") && !v.equals("N")) return refuse("400", "mail_notify 必須為 Y 或 N");
        Map<String, Object> m = fb.find("members", "mberno", str(req, "mberno"));
        if (v.equals("Y") && (m == null || str(m, "email1").isEmpty())) {
            return refuse("403", "會員未設定Email, 無法開啟交易結果通知");
        }
        e.put("mail_notify", v);
        return reply("200", v.equals("Y") ? "已開啟交易結果E-mail通知" : "已關閉交易結果E-mail通知");
    }

    /** OTP to the e-pay phone, after the identity check (kind "epay-pwd:" forgotten password, "epay-phone:" phone change). */
    private Map<String, Object> sendOtp(Map<String, Object> req, String kind) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        if (!str(e, "verified").equals("Y")) return refuse("403", "請先完成會員身分驗證");
        if (!str(e, "tel").equals(str(req, "tel"))) return refuse("403", "手機號碼與電子支付綁定的手機不符");
        fb.sendOtp(str(e, "tel"), kind + str(e, "mberno"));
        return reply("200", "認證簡訊已發送至 " + masked(str(e, "tel")));
    }

    private Map<String, Object> validateOtp(Map<String, Object> req, String kind) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        String code = fb.lastOtp(kind + str(e, "mberno"));
        if (!str(e, "verified").equals("Y") || code == null || !code.equals(str(req, "otp"))) {
            return refuse("401", "認證碼錯誤, 請重新輸入");
        }
        e.put("verified", "");
        if (kind.equals("epay-pwd:")) {
            e.put("reset", "Y");
            return reply("200", "認證成功, 請設定新的支付密碼");
        }
        e.put("uuid", str(req, "uuid"));
        return reply("200", "重新綁定電子支付手機完成");
    }

    /** A mail with a link (the action "epay_resetpwd" or "epay_resetphone") to the member's address. */
    private Map<String, Object> sendMail(Map<String, Object> req, String action) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        if (!str(e, "verified").equals("Y")) return refuse("403", "請先完成會員身分驗證");
        Map<String, Object> m = fb.find("members", "mberno", str(req, "mberno"));
        String to = m == null ? "" : str(m, "email1");
        if (to.isEmpty()) return refuse("403", "會員未設定Email");
        String code = Long.toHexString(fb.random.nextLong());
        e.put("mailcode", code);
        e.put("mailuuid", str(req, "uuid"));
        e.put("verified", "");
        String link = "https://epay.example/_pos/" + action + "?mberno=" + str(e, "mberno") + "&code=" + code;
        if (action.equals("epay_resetpwd")) {
            fb.sendMail(to, "丁丁PAY 重設支付密碼", "請點選以下連結, 於網頁輸入新的6位數支付密碼(password):\n" + link);
        } else {
            fb.sendMail(to, "丁丁PAY 重新綁定手機", "請於要綁定的手機上點選以下連結, 完成重新綁定電子支付手機:\n" + link);
        }
        return reply("200", "認證信已寄出");
    }

    private Map<String, Object> mailLink(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null || str(e, "mailcode").isEmpty() || !str(e, "mailcode").equals(str(req, "code"))) return null;
        e.put("mailcode", "");
        return e;
    }

    private Map<String, Object> mailResetPwd(Map<String, Object> req) {
        if (!str(req, "password").matches("\\d{6}")) return refuse("400", "支付密碼必須為6位數字");
        Map<String, Object> e = mailLink(req);
        if (e == null) return refuse("401", "連結已失效");
        e.put("password", str(req, "password"));
        e.put("retry", 0L);
        return reply("200", "支付密碼重設成功");
    }

    private Map<String, Object> mailResetPhone(Map<String, Object> req) {
        Map<String, Object> e = mailLink(req);
        if (e == null) return refuse("401", "連結已失效");
        e.put("uuid", str(e, "mailuuid"));
        return reply("200", "重新綁定電子支付手機完成");
    }

    private Map<String, Object> otherPhone(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        e.put("uuid", Long.toHexString(fb.random.nextLong()) + Long.toHexString(fb.random.nextLong()));
        return reply("200", "電子支付已綁定另一支手機");
    }

    private Map<String, Object> defaultCard(Map<String, Object> e) {
        for (Map<String, Object> c : cards(e)) {
            if (str(c, "isdefault").equals("Y")) return c;
        }
        return null;
    }

    private Map<String, Object> primaryCard(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        Map<String, Object> c = defaultCard(e);
        if (c == null) return reply("404", "尚未綁定支付信用卡");
        Map<String, Object> r = reply("200", "取得主要卡片成功");
        r.put("data", card(e, c));
        return r;
    }

    /** The member's cards, the latest bound first. */
    private Map<String, Object> cardLists(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        List<Object> list = new ArrayList<>();
        List<Map<String, Object>> sorted = new ArrayList<>(cards(e));
        sorted.sort((a, b) -> str(b, "createdt").compareTo(str(a, "createdt")));
        for (Map<String, Object> c : sorted) list.add(card(e, c));
        Map<String, Object> r = reply("200", "取得綁定卡片清單成功");
        r.put("data", list);
        return r;
    }

    /** Opens a bind order; its url is the bank's card page. */
    private Map<String, Object> bindUrl(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        Map<String, Object> o = new LinkedHashMap<>();
        String orderno = String.format("B%08d", fb.rows("epaybind").size() + 1);
        o.put("orderno", orderno);
        o.put("mberno", str(e, "mberno"));
        o.put("status", "N");
        o.put("createdt", now());
        fb.rows("epaybind").add(o);
        Map<String, Object> r = reply("200", "取得綁定網址成功");
        r.put("url", "https://epay.example/TinTinAppServlet/epay/bindcard/page?orderno=" + orderno);
        return r;
    }

    /** The card holder enters the card on the bank's page of the order (orderno, cardno, optional cardname). */
    private Map<String, Object> bindCard(Map<String, Object> req) {
        Map<String, Object> o = fb.find("epaybind", "orderno", str(req, "orderno"));
        if (o == null || !str(o, "status").equals("N")) return refuse("404", "查無此綁定交易或已完成");
        Map<String, Object> e = fb.find("epay", "mberno", str(o, "mberno"));
        String no = str(req, "cardno");
        if (!no.matches("\\d{16}")) return refuse("400", "卡號格式錯誤");
        for (Map<String, Object> c : cards(e)) {
            if (str(c, "cardno").equals(no)) return refuse("403", "此卡片已綁定");
        }
        String type = no.startsWith("4") ? "1" : no.matches("5[1-5].*|2[2-7].*") ? "2" : no.startsWith("35") ? "3"
                : no.matches("3[47].*") ? "4" : no.startsWith("62") ? "5" : "";
        String[] brands = {"", "VISA", "MasterCard", "JCB", "AMEX", "銀聯"};
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("token", Long.toHexString(fb.random.nextLong()) + Long.toHexString(fb.random.nextLong()));
        c.put("orderno", str(o, "orderno"));
        c.put("status", "Y");
        c.put("cardno", no);
        c.put("cardname", str(req, "cardname").isEmpty() ? brands[type.isEmpty() ? 0 : Integer.parseInt(type)] + "信用卡"
                : str(req, "cardname"));
        c.put("isdefault", defaultCard(e) == null ? "Y" : "N");
        c.put("updatedt", now());
        c.put("createdt", now());
        c.put("reserve", "");
        c.put("cardtype", type);
        c.put("bankno", "");
        c.put("cobranded", "");
        cards(e).add(c);
        o.put("status", "Y");
        return reply("200", "信用卡綁定成功");
    }

    private Map<String, Object> findCard(Map<String, Object> e, Map<String, Object> req) {
        for (Map<String, Object> c : cards(e)) {
            if (str(c, "token").equals(str(req, "token"))) return c;
        }
        return null;
    }

    private Map<String, Object> setPrimary(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        Map<String, Object> c = findCard(e, req);
        if (c == null) return refuse("404", "查無此綁定卡片");
        for (Map<String, Object> o : cards(e)) o.put("isdefault", o == c ? "Y" : "N");
        c.put("updatedt", now());
        return reply("200", "預設支付卡片設定成功");
    }

    /** Removes the card; when it was the default, the latest bound card left becomes the default ("data"). */
    private Map<String, Object> unbind(Map<String, Object> req) {
        Map<String, Object> e = active(req);
        if (e == null) return notActive();
        Map<String, Object> c = findCard(e, req);
        if (c == null) return refuse("404", "查無此綁定卡片");
        cards(e).remove(c);
        Map<String, Object> r = reply("200", "綁定卡片已刪除");
        if (str(c, "isdefault").equals("Y") && !cards(e).isEmpty()) {
            Map<String, Object> next = cards(e).get(0);
            for (Map<String, Object> o : cards(e)) {
                if (str(o, "createdt").compareTo(str(next, "createdt")) > 0) next = o;
            }
            next.put("isdefault", "Y");
            r.put("data", card(e, next));
        }
        return r;
    }
}
