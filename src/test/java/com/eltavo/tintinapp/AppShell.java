package com.eltavo.tintinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.activity.WelcomeActivity;
import com.eltavo.tintinapp.service.FcmService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fakebackend.FakeBackend;

/**
 * The host's part of the start: the phone's screen and system. It starts the fake backend, launches
 * WelcomeActivity as the launcher would, then reads one command a line from standard input and prints the
 * screen after each (see README "Start"). Not a test: JUnit runs it only so that Robolectric hosts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {

    private static final PrintStream OUT = System.out;

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toastsSeen;
    private final List<Notification> posted = new ArrayList<>();
    private int badgeSeen;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppShell.class);
        result.getFailures().forEach(f -> OUT.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        FakeBackend.start();
        // the phone's clock shows the time of day (the framework reads the host's clock)
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup());
        // the messaging service hands a fresh install its first token
        Robolectric.buildService(FcmService.class).create().get().onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
        settle(500);
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            OUT.println("> " + line);
            try {
                command(line);
            } catch (Throwable e) {
                OUT.println("! " + e);
            }
            printScreen();
        }
        FakeBackend.stop();
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "screen":
                break;
            case "tap":
                tap(find(arg));
                break;
            case "type": {
                String[] p = arg.split("\\s+", 2);
                ((EditText) find(p[0])).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "dialog":
                dialog(arg);
                break;
            case "back": {
                Dialog d = openDialog();
                if (d != null) d.onBackPressed(); else top().onBackPressed();
                break;
            }
            case "wait":
                break;
            case "start":
                start(arg);
                break;
            case "push":
                push(arg);
                break;
            case "token":
                Robolectric.buildService(FcmService.class).create().get().onNewToken(arg.trim());
                break;
            case "job":
                job(arg.trim());
                break;
            case "alarms":
                alarms(arg.trim().equals("all"));
                break;
            case "notification":
                openNotification(Integer.parseInt(arg.trim()));
                break;
            case "swipe":
                swipe();
                break;
            case "pos": {
                String[] p = arg.split("\\s+");
                java.util.Map<String, Object> args = new java.util.LinkedHashMap<>();
                for (int i = 1; i < p.length; i++) {
                    String[] kv = p[i].split("=", 2);
                    args.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                OUT.println("(pos) " + FakeBackend.start().pos(p[0], args));
                break;
            }
            default:
                OUT.println("! unknown command");
        }
        settle(w[0].equals("wait") ? Long.parseLong(arg.trim()) : 300);
    }

    // ---- the system: run the main looper while replies come in, follow started and finished activities

    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            followActivities();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void followActivities() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // the instrumentation keeps each started intent twice: drop its plain copy
            if (next != null) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && launch(top, next)) {
                changed = true;
                continue;
            }
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                Activity caller = top();
                done.pause().stop().destroy();
                Integer code = requestCodes.remove(done.get());
                if (code != null) {
                    shadowOf(caller).receiveResult(done.getIntent(), shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                stack.peek().restart().resume();
                changed = true;
            }
        }
    }

    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();

    private boolean launch(Activity from, ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        if (intent.getComponent() == null) {
            OUT.println("(system) " + intent);
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            from.getWindow().getDecorView();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (stack.size() > 0 && (stack.peek().get().getClass() != cls || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)) {
                    stack.pop().pause().stop().destroy();
                }
                if (!stack.isEmpty()) {
                    stack.peek().newIntent(intent).resume();
                    return true;
                }
            } else if (from.isFinishing()) {
                stack.pop().pause().stop().destroy();
            } else {
                stack.peek().pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (started.requestCode >= 0) requestCodes.put(c.get(), started.requestCode);
            stack.push(c);
            shadowOf(c.get()).setIsTaskRoot(stack.size() == 1);
            return true;
        } catch (ClassNotFoundException e) {
            OUT.println("! no activity " + intent.getComponent());
            return false;
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void start(String arg) throws Exception {
        String[] p = arg.split("\\s+");
        String name = p[0].contains(".") ? p[0] : "com.eltavo.tintinapp.activity." + p[0];
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Class.forName(name));
        for (int i = 1; i < p.length; i++) {
            // key=value gives a String; key:int=5, key:long=5, key:bool=true give those types
            String[] kv = p[i].split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            String[] kt = kv[0].split(":", 2);
            String type = kt.length > 1 ? kt[1] : "";
            if (type.equals("int")) intent.putExtra(kt[0], Integer.parseInt(value));
            else if (type.equals("long")) intent.putExtra(kt[0], Long.parseLong(value));
            else if (type.equals("bool")) intent.putExtra(kt[0], Boolean.parseBoolean(value));
            else intent.putExtra(kt[0], value);
        }
        launch(top(), new ShadowActivity.IntentForResult(intent, -1, null));
    }

    // ---- the system's services: push, jobs, alarms, notifications, recents

    /** A data message as the messaging service delivers it: from=/topics/&lt;t&gt; for a topic, else a direct send. */
    private void push(String arg) {
        Map<String, String> data = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)").matcher(arg);
        while (m.find()) data.put(m.group(1), m.group(2));
        String from = data.containsKey("from") ? data.remove("from") : "1000000000";
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(from, data));
    }

    /** Runs the job the app scheduled under that id (or a JobService named by class) as the scheduler would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void job(String arg) throws Exception {
        String cls = "com.eltavo.tintinapp.service." + arg;
        if (arg.matches("\\d+")) {
            JobInfo info = app().getSystemService(JobScheduler.class).getPendingJob(Integer.parseInt(arg));
            if (info == null) throw new IllegalArgumentException("no scheduled job " + arg);
            cls = info.getService().getClassName();
        }
        JobService s = (JobService) Robolectric.buildService((Class) Class.forName(cls)).create().get();
        boolean async = s.onStartJob(null);
        OUT.println("(system) " + s.getClass().getSimpleName() + " started, running " + async + ", finished "
                + shadowOf(s).getIsJobFinished() + ", reschedule " + shadowOf(s).getIsRescheduleNeeded());
    }

    /** Fires the alarms that are due (all of them with "all", as if their time had come); lists the rest. */
    private void alarms(boolean all) throws Exception {
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.TAIWAN);
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            String what = i.getComponent() != null ? i.getComponent().getShortClassName() : i.toString();
            if (all || a.getTriggerAtMs() <= System.currentTimeMillis()) {
                OUT.println("(system) alarm " + f.format(new Date(a.getTriggerAtMs())) + " fires " + what);
                app().getSystemService(AlarmManager.class).cancel(a.operation);
                // a manifest receiver gets a new instance for each broadcast
                ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getConstructor().newInstance()).onReceive(app(), i);
            } else {
                OUT.println("(system) alarm " + f.format(new Date(a.getTriggerAtMs())) + " waits: " + what);
            }
        }
    }

    /** Taps the posted notification with that number (as printed): sends its content intent. */
    private void openNotification(int n) throws Exception {
        PendingIntent pi = posted.get(n).contentIntent;
        Intent intent = shadowOf(pi).getSavedIntent();
        if (pi.isActivity()) launch(top(), new ShadowActivity.IntentForResult(intent, -1, null));
        else pi.send();
    }

    /** The app swiped away from recents (its services get onTaskRemoved), then its icon tapped again. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void swipe() throws Exception {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            services.add(Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1));
        }
        Intent root = stack.peekLast().getIntent();
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        for (Iterator<ServiceController<? extends Service>> it = services.iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            c.get().onTaskRemoved(root);
            OUT.println("(system) task removed: " + c.get().getClass().getSimpleName());
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                it.remove();
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup());
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    // ---- input

    private View root() {
        Dialog d = openDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private Dialog openDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View find(String key) {
        View v = find(root(), key);
        if (v == null && openDialog() != null) v = find(top().getWindow().getDecorView(), key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    private View find(View v, String key) {
        if (!v.isShown()) return null;
        if (key.equals(idName(v))) return v;
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (c.isClickable() || c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
        }
        v.performClick();
    }

    private void menu(String key) {
        Activity a = top();
        View nav = a.findViewById(a.getResources().getIdentifier("nav_view", "id", a.getPackageName()));
        if (nav instanceof AdapterView && !key.matches("[a-z_0-9]+")) {
            AdapterView<?> list = (AdapterView<?>) nav;
            for (int i = 0; i < list.getCount(); i++) {
                if (key.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
            throw new IllegalArgumentException("no drawer entry " + key);
        }
        View action = find(a.getWindow().getDecorView(), key);
        if (action instanceof androidx.appcompat.view.menu.ActionMenuItemView) {
            // an action shown on the toolbar: tapped like the user would (its item's click listener runs first)
            action.performClick();
            return;
        }
        int id = key.equals("home") ? android.R.id.home : a.getResources().getIdentifier(key, "id", a.getPackageName());
        shadowOf(a).clickMenuItem(id);
    }

    private void dialog(String arg) {
        Dialog d = openDialog();
        if (d == null) throw new IllegalStateException("no dialog");
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            if (arg.startsWith("item ")) {
                int n = Integer.parseInt(arg.substring(5).trim());
                ad.getListView().performItemClick(ad.getListView().getChildAt(n), n, n);
                return;
            }
            int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                    : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
            if (which != 0) {
                ad.getButton(which).performClick();
                return;
            }
        }
        tap(find(d.getWindow().getDecorView(), arg));
    }

    // ---- the screen

    private void printScreen() {
        Activity a = top();
        OUT.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? "  [" + a.getTitle() + "]" : ""));
        dump(a.getWindow().getDecorView(), 1);
        Dialog d = openDialog();
        if (d != null) {
            OUT.println("== dialog");
            dump(d.getWindow().getDecorView(), 1);
        }
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) {
            OUT.println("== toast: " + ShadowToast.getTextOfLatestToast() + (count - toastsSeen > 1 ? " (+" + (count - toastsSeen - 1) + " earlier)" : ""));
        }
        toastsSeen = count;
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (posted.contains(n)) continue;
            posted.add(n);
            Bundle x = n.extras;
            OUT.println("== notification " + (posted.size() - 1) + ": " + x.getCharSequence(Notification.EXTRA_TITLE) + " / " + x.getCharSequence(Notification.EXTRA_TEXT));
        }
        int badge = PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREF_NOTIFY_BADGE", 0);
        if (badge != badgeSeen) OUT.println("== badge " + badge);
        badgeSeen = badge;
        OUT.flush();
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        if (id != null || (text != null && !text.isEmpty())) {
            StringBuilder s = new StringBuilder("  ".repeat(Math.min(depth, 12)));
            s.append(id != null ? id : "-").append(" ").append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) s.append(" \"").append(text).append('"');
            if (!v.isEnabled()) s.append(" disabled");
            if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" checked");
            OUT.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + (id != null ? 1 : 0));
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0x01000000) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
