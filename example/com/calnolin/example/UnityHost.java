package com.calnolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.calnolin.rsjavalib.RSActivity;
import com.calnolin.rsnativeuiplugin.NativeUIBridge;
import com.calnolin.rsplugin.RSPluginManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Unity's part under Robolectric, and no more. Robolectric builds RSApplication
 * from the manifest; this creates the manifest's providers and RSActivity, then reads the calls
 * file named by -Dcalls, one call a line, tab-separated: Class, method, args. Class is
 * RSPluginManager (its singleton) or NativeUIBridge (one bridge for the run). Each call is made by
 * name from one thread of the run's own, as Unity's calls are, while the main looper runs posted
 * work; then posted work runs, and the call's return value is printed; the Unity stand-in prints
 * each UnitySendMessage. Run: mvn test -Dtest=UnityHost -Dcalls=example/calls.tsv
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /**
     * Grants the manifest's permissions, as installing does, creates its content providers, as
     * Android does at app start, and the activity.
     */
    @SuppressWarnings("unchecked")
    public static RSActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        return Robolectric.buildActivity(RSActivity.class).setup().get();
    }

    @Test
    public void run() throws Exception {
        start();
        NativeUIBridge bridge = new NativeUIBridge();
        ExecutorService unity = Executors.newSingleThreadExecutor();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\t", -1);
            Object target = words[0].equals("NativeUIBridge") ? bridge : RSPluginManager.getInstance();
            Method method = find(target.getClass(), words[1], words.length - 2);
            Object[] args = new Object[words.length - 2];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                String word = words[i + 2];
                args[i] = type == int.class ? Integer.valueOf(word) : type == boolean.class ? Boolean.valueOf(word) : word;
            }
            System.out.println("call\t" + line);
            Future<Object> call = unity.submit(() -> method.invoke(target, args));
            while (!call.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Object result = call.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (method.getReturnType() != void.class) {
                System.out.println("return\t" + result);
            }
        }
        unity.shutdown();
    }

    static Method find(Class<?> type, String name, int count) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + count + " arguments");
    }
}
