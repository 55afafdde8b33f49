/*
 * Keeps members as rows of "members" and answers login, registration, password, profile and
 * POS-linking requests against them through the shared FakeBackend. A login matches mberno, or a
 * 09-prefixed mobile, and the password. It also requires enabled to be "Y", and each success
 * stores a fresh random uid. An insert creates a member with enabled "N" and a random activation
 * code. The member is turned on either by the "activate" POS action with that code, or by the OTP
 * that sendOtp sends and validateOtp checks against fb.lastOtp. An update copies only the
 * MEMBER_KEYS present in the request that are not in SERVER_OWNED, and skips a blank passwd. Each
 * member returned to the app goes through data. POS linking first looks for the red card number,
 * then for the member's mobile against tel_3. One match sets pos_mberno, and several return 203
 * with a list to choose from.
 */
package fakebackend;

import static fakebackend.FakeBackend.now;
import static fakebackend.FakeBackend.reply;
import static fakebackend.FakeBackend.str;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Member endpoints of www.shop.example (MemberManager): log in, register and activate, passwords, profile fields
 * and linking to a POS member. Members are rows of "members"; POS members of "posmembers".
 */
final class MemberApi {
    private static final String P = "/TinTinAppServlet/ecmember/json/";

    /** The member fields the app reads and Ecmember.toJson writes. */
    private static final String[] MEMBER_KEYS = {"mberno", "name", "idno", "sex", "passwd", "telno", "mobile",
            "year", "month", "day", "career", "education", "income", "children", "email1", "email2", "zipcode", "city",
            "area", "kind", "address", "babynum", "baby1name", "baby1year", "baby1month", "baby1day", "baby2name",
            "baby2year", "baby2month", "baby2day", "baby3name", "baby3year", "baby3month", "baby3day", "datetime",
            "datetimeup", "vichy", "bonus", "isedm", "uid", "enabled", "expired", "remark", "phonecode", "promoshop",
            "pos_mberno"};
    /** Fields the server keeps to itself when a member sends an update. */
    private static final List<String> SERVER_OWNED = List.of("mberno", "bonus", "uid", "enabled", "datetime",
            "datetimeup", "expired", "pos_mberno");
    private static final String[] POS_KEYS = {"vip_no", "name", "birthday", "tel_1", "tel_3", "addr", "email", "last_d"};

    private final FakeBackend fb;

    private MemberApi(FakeBackend fb) {
        this.fb = fb;
    }

    static void register(FakeBackend fb) {
        MemberApi api = new MemberApi(fb);
        fb.route(P + "login", api::login);
        fb.route(P + "verify", api::verify);
        fb.route(P + "updateuser_new", api::updateuserNew);
        fb.route(P + "updateuser_pwd", api::updatePwd);
        fb.route(P + "forgetpwd", api::forgetPwd);
        fb.route(P + "updateName", api::updateName);
        fb.route(P + "updatePhoneCode", api::updatePhoneCode);
        fb.route(P + "deletePhoneCode", api::deletePhoneCode);
        fb.route(P + "updateMberBirth", api::updateBirth);
        fb.route(P + "checkMberForEpay", api::checkMberForEpay);
        fb.route(P + "bindPosMber", api::bindPosMber);
        fb.route(P + "bindPosMberByVipno", api::bindPosMberByVipno);
        fb.route(P + "sendOTPForNewMber", api::sendOtp);
        fb.route(P + "validateOTPForNewMber", api::validateOtp);
        fb.route(P + "verifyMobileForNewMber", api::verifyMobile);
        // The activation link of the registration mail, followed by the mail's reader.
        fb.posAction("activate", api::activate);
    }

    private Map<String, Object> member(Map<String, Object> req) {
        return fb.find("members", "mberno", str(req, "mberno"));
    }

    /** What the app gets of a member: its fields only; an unset expiry as "null", as the app parses it. */
    private static Map<String, Object> data(Map<String, Object> m) {
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : MEMBER_KEYS) d.put(k, m.containsKey(k) ? m.get(k) : "");
        if (str(m, "expired").isEmpty()) d.put("expired", "null");
        if (!(d.get("bonus") instanceof Number)) d.put("bonus", str(m, "bonus").isEmpty() ? 0L : Long.valueOf(str(m, "bonus")));
        return d;
    }

    private static Map<String, Object> noMember() {
        return withException(reply("404", "查無此會員帳號"));
    }

    /** The OTP endpoints' callers read "exception" on every refusal; "Exception" would mean a server fault. */
    private static Map<String, Object> withException(Map<String, Object> r) {
        r.put("exception", "");
        return r;
    }

    private static boolean isMobile(String s) {
        return s.matches("09\\d{8}");
    }

    private Map<String, Object> login(Map<String, Object> req) {
        // the account is the member number, or the mobile a new member registered with
        Map<String, Object> m = member(req);
        if (m == null && isMobile(str(req, "mberno"))) m = fb.find("members", "mobile", str(req, "mberno"));
        if (m == null) return noMember();
        if (!str(m, "passwd").equals(str(req, "password"))) return reply("401", "會員帳號或密碼錯誤");
        if (!"Y".equals(str(m, "enabled"))) return reply("405", "會員尚未開通, 請至信箱收取開通信或以簡訊驗證開通");
        m.put("uid", Long.toHexString(fb.random.nextLong()) + Long.toHexString(fb.random.nextLong()));
        Map<String, Object> r = reply("200", "會員登入成功");
        r.put("data", data(m));
        return r;
    }

    private Map<String, Object> verify(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        if (!str(m, "passwd").equals(str(req, "password"))) return reply("401", "會員密碼驗證失敗, 請重試");
        Map<String, Object> r = reply("200", "會員密碼驗證成功");
        r.put("data", data(m));
        return r;
    }

    private Map<String, Object> updateuserNew(Map<String, Object> req) {
        String op = str(req, "request");
        Map<String, Object> m = member(req);
        if (op.equals("checkmberno")) {
            return m != null ? reply("200", "此帳號已被使用, 請更換帳號") : reply("404", "此帳號可以使用");
        }
        if (op.equals("insert")) {
            String mberno = str(req, "mberno");
            if (mberno.isEmpty()) return reply("400", "缺少會員帳號");
            if (m != null) return reply("403", "此帳號已被使用, 請更換帳號");
            if (str(req, "passwd").isEmpty()) return reply("400", "必須設定密碼");
            m = new LinkedHashMap<>();
            for (String k : MEMBER_KEYS) m.put(k, str(req, k));
            m.put("bonus", 0L);
            m.put("uid", "");
            m.put("enabled", "N");
            m.put("datetime", now());
            m.put("datetimeup", "");
            m.put("expired", "");
            m.put("pos_mberno", "");
            String code = Long.toHexString(fb.random.nextLong());
            m.put("activation", code);
            fb.rows("members").add(m);
            if (!str(m, "email1").isEmpty()) {
                fb.sendMail(str(m, "email1"), "會員帳號開通信", "親愛的會員" + str(m, "name") + "您好:\n請點選以下連結開通您的會員帳號 "
                        + mberno + ":\nhttps://www.shop.example/_pos/activate?mberno=" + mberno + "&code=" + code);
            }
            Map<String, Object> r = reply("200", "會員註冊成功");
            r.put("data", data(m));
            return r;
        }
        if (op.equals("update")) {
            if (m == null) return noMember();
            for (String k : MEMBER_KEYS) {
                if (req.containsKey(k) && !SERVER_OWNED.contains(k)) {
                    if (k.equals("passwd") && str(req, k).isEmpty()) continue;
                    m.put(k, str(req, k));
                }
            }
            m.put("datetimeup", now());
            Map<String, Object> r = reply("200", "會員資料更新成功");
            r.put("data", data(m));
            return r;
        }
        return reply("400", "不明的request: " + op);
    }

    private Map<String, Object> activate(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        if (!str(m, "activation").equals(str(req, "code"))) return reply("401", "開通碼錯誤");
        m.put("enabled", "Y");
        m.put("datetimeup", now());
        return reply("200", "會員帳號開通成功");
    }

    private Map<String, Object> updatePwd(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        if (str(req, "password").isEmpty()) return reply("400", "密碼不可空白");
        m.put("passwd", str(req, "password"));
        m.put("datetimeup", now());
        return reply("200", "會員密碼變更成功");
    }

    private Map<String, Object> forgetPwd(Map<String, Object> req) {
        String email = str(req, "email");
        String who = str(req, "idno");
        for (Map<String, Object> m : fb.rows("members")) {
            if (!email.isEmpty() && email.equalsIgnoreCase(str(m, "email1"))
                    && (who.equals(str(m, "name")) || who.equalsIgnoreCase(str(m, "idno")))) {
                String pwd = "tt" + String.format("%06d", fb.random.nextInt(1000000));
                m.put("passwd", pwd);
                m.put("datetimeup", now());
                fb.sendMail(email, "會員密碼重設通知", "親愛的會員" + str(m, "name") + "您好:\n您的會員帳號 " + str(m, "mberno")
                        + " 的臨時密碼為 " + pwd + " , 請登入後儘速變更密碼。");
                return reply("200", "密碼重設信已寄出");
            }
        }
        return reply("404", "查無符合的會員資料, 請確認Email與姓名");
    }

    private Map<String, Object> updateName(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        if (str(req, "name").trim().isEmpty()) return reply("400", "姓名不可空白");
        m.put("name", str(req, "name"));
        m.put("sex", str(req, "sex"));
        m.put("datetimeup", now());
        return reply("200", "會員姓名設定成功");
    }

    private Map<String, Object> updatePhoneCode(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        if (!str(req, "phonecode").matches("/[0-9A-Z.+-]{7}")) return reply("400", "共通性載具條碼格式錯誤");
        m.put("phonecode", str(req, "phonecode"));
        return reply("200", "共通性載具條碼設定成功");
    }

    private Map<String, Object> deletePhoneCode(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        m.put("phonecode", "");
        return reply("200", "共通性載具條碼已解除綁定");
    }

    private Map<String, Object> updateBirth(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        LocalDate birth;
        try {
            birth = LocalDate.of(Integer.parseInt(str(req, "year")), Integer.parseInt(str(req, "month")),
                    Integer.parseInt(str(req, "day")));
        } catch (NumberFormatException | DateTimeException e) {
            return reply("400", "生日格式錯誤");
        }
        if (birth.isAfter(LocalDate.now())) return reply("400", "生日不可晚於今天");
        m.put("year", String.format("%04d", birth.getYear()));
        m.put("month", String.format("%02d", birth.getMonthValue()));
        m.put("day", String.format("%02d", birth.getDayOfMonth()));
        m.put("datetimeup", now());
        return reply("200", "會員生日更新成功");
    }

    private Map<String, Object> checkMberForEpay(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return reply("403", "查無此會員帳號");
        if (str(m, "year").isEmpty() || str(m, "month").isEmpty() || str(m, "day").isEmpty()) {
            return reply("404", "會員生日尚未設定");
        }
        return reply("200", "會員資料確認完成");
    }

    private Map<String, Object> bindPosMber(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        List<Map<String, Object>> found = new ArrayList<>();
        String card = str(req, "redcardno");
        for (Map<String, Object> p : fb.rows("posmembers")) {
            if (!card.isEmpty() && card.equals(str(p, "card_no"))) found.add(p);
        }
        if (found.isEmpty()) {
            for (Map<String, Object> p : fb.rows("posmembers")) {
                if (!str(m, "mobile").isEmpty() && str(m, "mobile").equals(str(p, "tel_3"))) found.add(p);
            }
        }
        if (found.isEmpty()) return reply("404", "查無可整合的POS會員資料");
        if (found.size() == 1) {
            m.put("pos_mberno", str(found.get(0), "vip_no"));
            Map<String, Object> r = reply("200", "會員整合成功");
            r.put("pos_mberno", str(found.get(0), "vip_no"));
            return r;
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : found) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : POS_KEYS) row.put(k, str(p, k));
            list.add(row);
        }
        Map<String, Object> r = reply("203", "找到多筆POS會員資料, 請選擇要整合的帳號");
        r.put("data", list);
        return r;
    }

    private Map<String, Object> bindPosMberByVipno(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        if (fb.find("posmembers", "vip_no", str(req, "vip_no")) == null) return reply("404", "查無此POS會員資料");
        m.put("pos_mberno", str(req, "vip_no"));
        return reply("200", "會員整合成功");
    }

    private Map<String, Object> sendOtp(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        String tel = str(req, "tel");
        if (!isMobile(tel)) return withException(reply("400", "手機號碼格式錯誤"));
        fb.sendOtp(tel, str(m, "mberno"));
        return reply("200", "驗證碼已發送至 " + tel);
    }

    private Map<String, Object> validateOtp(Map<String, Object> req) {
        Map<String, Object> m = member(req);
        if (m == null) return noMember();
        String code = fb.lastOtp(str(m, "mberno"));
        if (code == null || !code.equals(str(req, "otp"))) return reply("401", "驗證碼錯誤, 請重新輸入");
        m.put("enabled", "Y");
        m.put("datetimeup", now());
        return reply("200", "會員帳號開通成功");
    }

    private Map<String, Object> verifyMobile(Map<String, Object> req) {
        String mobile = str(req, "mobile");
        if (!isMobile(mobile)) return withException(reply("400", "手機號碼格式錯誤, 請輸入09開頭的10位數字"));
        if (fb.find("members", "mobile", mobile) != null) return withException(reply("403", "此手機號碼已被其他會員使用"));
        return reply("200", "此手機號碼可以使用");
    }
}
