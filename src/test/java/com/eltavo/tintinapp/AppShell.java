package com.eltavo.tintinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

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

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppShell.class);
        result.getFailures().forEach(f -> OUT.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        FakeBackend.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup());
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
                if (openPopup() != null) openPopup().dismiss();
                else if (d != null) d.onBackPressed(); else top().onBackPressed();
                break;
            }
            case "wait":
                break;
            case "start":
                start(arg);
                break;
            case "scroll": {
                // the person scrolls a list until row n shows: scroll <list-id> <n>
                String[] p = arg.trim().split("\\s+");
                View list = find(p[0]);
                int n = Integer.parseInt(p[1]);
                if (list instanceof AdapterView) ((AdapterView<?>) list).setSelection(n);
                else ((androidx.recyclerview.widget.RecyclerView) list).scrollToPosition(n);
                break;
            }
            case "date": {
                // the person sets the open date picker to yyyy-MM-dd and presses its OK button
                String[] ymd = arg.trim().split("-");
                android.app.DatePickerDialog dp = (android.app.DatePickerDialog) openDialog();
                dp.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                dp.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
                break;
            }
            case "js": {
                // the open page's script calls a method of the app's JavaScript interface: js <interface>.<method>
                String[] im = arg.trim().split("\\.", 2);
                android.webkit.WebView web = findWebView(top().getWindow().getDecorView());
                Object target = shadowOf(web).getJavascriptInterface(im[0]);
                java.lang.reflect.Method m = target.getClass().getDeclaredMethod(im[1]);
                m.setAccessible(true);
                m.invoke(target);
                break;
            }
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
            // CLEAR_TOP clears down to the activity when the task has it; otherwise the activity is simply started
            boolean inTask = stack.stream().anyMatch(c -> c.get().getClass() == cls);
            if (((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && inTask) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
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

    // ---- input

    private View root() {
        android.widget.PopupWindow p = openPopup();
        if (p != null) return p.getContentView();
        Dialog d = openDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** An open drop-down (e.g. a spinner's list), shown above the screen and any dialog. */
    private static android.widget.PopupWindow openPopup() {
        android.widget.PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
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

    private static android.webkit.WebView findWebView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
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
            if (c.isClickable() && !c.hasOnClickListeners() && !(c instanceof Checkable) && !(c instanceof AdapterView)) {
                // a view that acts on the finger itself (e.g. a drop-down spinner): touch it
                long t = android.os.SystemClock.uptimeMillis();
                c.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                c.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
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
        if (openPopup() != null) {
            OUT.println("== popup");
            dump(openPopup().getContentView(), 1);
        }
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) {
            OUT.println("== toast: " + ShadowToast.getTextOfLatestToast() + (count - toastsSeen > 1 ? " (+" + (count - toastsSeen - 1) + " earlier)" : ""));
        }
        toastsSeen = count;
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
            if (v instanceof android.webkit.WebView) s.append(" url=").append(((android.webkit.WebView) v).getUrl());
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
