/*
 * Serves push-device and event-message requests over tables held by the shared FakeBackend, whose
 * route and posAction calls in register wire up each handler. Device rows in "devices" are looked
 * up by uuid, created when missing and overwritten on each update. Publishing appends an
 * "eventmsgs" row with the next id and today as both rundate and deadline, so the today query
 * returns it that day when topic and mberno match.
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
 * Push endpoints of www.push-server.example (FcmManager): device tokens (rows of "devices", one per device uuid)
 * and today's event messages (rows of "eventmsgs", shown from rundate to deadline, to every member or to the one
 * in their "mberno"). /_pos/eventmsg publishes a new message for today.
 */
final class FcmApi {
    private static final String TAG = FcmApi.class.getSimpleName();
    private static final String P = "/TinTinAppServlet/fcm/json/";
    private static final String[] MSG_KEYS = {"id", "topic", "title", "body", "msgid", "imgurl", "linkurl", "htmlbody"};

    private final FakeBackend fb;

    private FcmApi(FakeBackend fb) {
        this.fb = fb;
    }

    static void register(FakeBackend fb) {
        FcmApi api = new FcmApi(fb);
        fb.route(P + "updateDevToken", api::updateDevToken);
        fb.route(P + "deleteDevToken", api::deleteDevToken);
        fb.route(P + "getTodayEventMsg", api::todayEventMsg);
        fb.posAction("eventmsg", api::publish);
    }

    private Map<String, Object> updateDevToken(Map<String, Object> req) {
        if (str(req, "uuid").isEmpty() || str(req, "token").isEmpty()) return reply("400", "缺少裝置或token");
        if (fb.find("members", "mberno", str(req, "mberno")) == null) return reply("404", "查無此會員帳號");
        Map<String, Object> d = fb.find("devices", "uuid", str(req, "uuid"));
        if (d == null) {
            d = new LinkedHashMap<>();
            d.put("uuid", str(req, "uuid"));
            fb.rows("devices").add(d);
        }
        for (String k : new String[]{"mberno", "token", "platform", "topic"}) d.put(k, str(req, k));
        d.put("datetime", now());
        return reply("200", "裝置token已更新");
    }

    private Map<String, Object> deleteDevToken(Map<String, Object> req) {
        Map<String, Object> d = fb.find("devices", "uuid", str(req, "uuid"));
        if (d == null) return reply("404", "查無此裝置");
        fb.rows("devices").remove(d);
        return reply("200", "裝置token已刪除");
    }

    private Map<String, Object> todayEventMsg(Map<String, Object> req) {
        String topic = str(req, "topic");
        if (topic.isEmpty()) return reply("400", "缺少topic");
        String today = LocalDate.now().toString();
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> m : fb.rows("eventmsgs")) {
            if (!topic.equals(str(m, "topic")) || today.compareTo(str(m, "rundate")) < 0
                    || today.compareTo(str(m, "deadline")) > 0) continue;
            if (!str(m, "mberno").isEmpty() && !str(m, "mberno").equals(str(req, "mberno"))) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            for (String k : MSG_KEYS) e.put(k, k.equals("id") ? m.get(k) : str(m, k));
            e.put("recvDateTime", str(m, "rundate") + " 00:00:00");
            if (!str(m, "notifyDateTime").isEmpty()) e.put("notifyDateTime", str(m, "notifyDateTime"));
            data.add(e);
        }
        Map<String, Object> r = reply("200", "今日訊息 " + data.size() + " 則");
        r.put("data", data);
        return r;
    }

    /** A message the push server's staff publishes for today: title, body and optional htmlbody, imgurl, mberno. */
    private Map<String, Object> publish(Map<String, Object> req) {
        if (str(req, "title").isEmpty() || str(req, "body").isEmpty()) return reply("400", "標題與內容不可空白");
        long id = 1;
        for (Map<String, Object> m : fb.rows("eventmsgs")) id = Math.max(id, Long.parseLong(str(m, "id")) + 1);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("topic", str(req, "topic").isEmpty() ? "event" : str(req, "topic"));
        m.put("title", str(req, "title"));
        m.put("body", str(req, "body"));
        m.put("msgid", "EV" + String.format("%05d", id));
        m.put("imgurl", str(req, "imgurl"));
        m.put("linkurl", str(req, "linkurl"));
        m.put("htmlbody", str(req, "htmlbody").isEmpty() ? str(req, "body") : str(req, "htmlbody"));
        m.put("mberno", str(req, "mberno"));
        m.put("rundate", LocalDate.now().toString());
        m.put("deadline", LocalDate.now().toString());
        fb.rows("eventmsgs").add(m);
        Map<String, Object> r = reply("200", "訊息已發佈");
        r.put("msgid", m.get("msgid"));
        return r;
    }
}
