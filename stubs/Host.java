// Stand-in for the Android device that hosts the app here: Robolectric plays the system. It starts
// each activity that the app asks for, lets the app's background work and posted messages run, and,
// as a launcher, prints each screen's visible text and writes a PNG of it under target/screens/.
// Start the app with: mvn -B test -Dtest=Host [-Dsteps=stubs/example.steps]
// A steps file holds one remote input a line: "type <id name or *> <text>", "click <id name or text>",
// "key <OK|LEFT|RIGHT|UP|DOWN|BACK|MENU|...>"; lines starting with # are skipped.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each started activity is stacked on the last one without pausing or stopping it, and
 * FLAG_ACTIVITY_CLEAR_TASK is the only intent flag honoured. This differs from Android, which
 * pauses the previous foreground activity and also applies flags such as FLAG_ACTIVITY_CLEAR_TOP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Host {
    /** The app's own background threads; the host waits for them to end. */
    private static final List<String> WORKERS = Arrays.asList("device-refresh", "sign-in", "maxrebrands-trial", "highlights", "live-channels");
    private final Deque<ActivityController<? extends Activity>> tasks = new ArrayDeque<>();
    private Toast lastToast;
    private int screens;

    /** Starts an activity of the app as Android would, then settles. */
    public Activity launch(Intent intent) {
        start(intent);
        return settle();
    }

    /** Runs posted messages and background work until the app is quiet; returns the top activity. */
    public Activity settle() {
        for (int round = 0, quiet = 0; round < 400 && quiet < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new IllegalStateException(error); }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) { start(next); quiet = 0; continue; }
            while (!tasks.isEmpty() && tasks.peek().get().isFinishing()) tasks.pop().pause().stop().destroy();
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> WORKERS.contains(thread.getName()));
            quiet = working ? 0 : quiet + 1;
        }
        return top();
    }

    public Activity top() { return tasks.isEmpty() ? null : tasks.peek().get(); }

    /** Starts an activity of the app as Android would, without running what it posts. */
    public Activity start(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!tasks.isEmpty()) tasks.pop().pause().stop().destroy();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            tasks.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
        return top();
    }

    /** The window that has the user's attention: a showing dialog, or the top activity. */
    public View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** One remote input: type, click or key. */
    public void step(String line) {
        String[] words = line.trim().split("\\s+", 3);
        View root = window();
        switch (words[0]) {
            case "type":
                View field = words[1].equals("*") ? root.findFocus() : find(root, words[1]);
                ((TextView) field).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                String target = line.trim().substring(6).trim();
                View view = find(root, target);
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else view.performClick();
                break;
            case "key":
                String name = words[1].toUpperCase();
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + (name.equals("OK") ? "DPAD_CENTER"
                        : name.matches("LEFT|RIGHT|UP|DOWN") ? "DPAD_" + name : name));
                Dialog dialog = ShadowDialog.getLatestDialog();
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(action, code);
                    if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(event);
                    else top().dispatchKeyEvent(event);
                }
                break;
            default: throw new IllegalArgumentException("Unknown step: " + line);
        }
    }

    /** A visible view by its id name, or else the first whose text holds the given text. */
    private static View find(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) view = withText(root, name);
        if (view == null) throw new IllegalArgumentException("Nothing on the screen is called " + name);
        return view;
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Prints the screen's visible text and any new toast, and writes its PNG. */
    public void show(String label) throws Exception {
        screens++;
        System.out.println("\n=== " + screens + ". " + label + " -> " + (top() == null ? "(the app closed)" : top().getClass().getSimpleName()) + " ===");
        View root = window();
        if (root == null) return;
        System.out.print(text());
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d.png", screens));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("[screenshot] " + file);
    }

    /** The visible text of the window that has the user's attention, a line a view. */
    public String text() {
        StringBuilder text = new StringBuilder();
        collect(window(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.append(((TextView) view).getTransformationMethod()
                instanceof PasswordTransformationMethod ? "••••••" : ((TextView) view).getText()).append('\n');
        else if (view instanceof ImageView && view.getContentDescription() != null) out.append('[').append(view.getContentDescription()).append("]\n");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The launcher: starts the stand-in servers and the app, then plays the steps file of -Dsteps. */
    @Test public void run() throws Exception {
        PanelServer server = PanelServer.start();
        try {
            launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.renbelio.ottpro.TonnyStudioSlcMainActivity"));
            show("start");
            String steps = System.getProperty("steps");
            if (steps != null) for (String line : Files.readAllLines(Paths.get(steps))) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                step(line);
                settle();
                show(line.trim());
            }
        } finally { server.stop(); }
    }
}
