package com.calnolin.rsplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnolin.example.UnityHost;
import com.calnolin.rsjavalib.RSActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the example host does and reads what the Unity stand-in printed. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected RSPluginManager manager;
    protected RSActivity activity;

    @Before
    public void startHost() throws Exception {
        System.setOut(new PrintStream(printed, true));
        manager = new RSPluginManager();
        activity = UnityHost.start();
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock and background work run until done, for 10 s at most. */
    protected static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Lines the stand-ins printed that start with the given words, each split at tabs. */
    protected List<String[]> printed(String start) {
        List<String[]> lines = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(start + "\t")) {
                lines.add(line.split("\t"));
            }
        }
        return lines;
    }

    /** Every PluginCallBack to Unity with that method, as {name, method, data}. */
    protected List<JSONObject> answers(String method) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String[] line : printed("UnitySendMessage\tGameDelegate\tPluginCallBack")) {
            JSONObject answer = new JSONObject(line[3]);
            if (answer.getString("method").equals(method)) {
                answers.add(answer);
            }
        }
        return answers;
    }

    /** The data of the only answer with that method. */
    protected JSONObject answer(String method) throws Exception {
        List<JSONObject> answers = answers(method);
        if (answers.size() != 1) {
            throw new AssertionError(answers.size() + " answers " + method + " in " + printed);
        }
        return data(method, 0);
    }

    /** The data of the answer with that method at that index, in the order Unity got them. */
    protected JSONObject data(String method, int index) throws Exception {
        return new JSONObject(answers(method).get(index).optString("data", "{}"));
    }
}
