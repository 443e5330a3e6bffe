/*
 * Test harness that plays Android's host role for the cache services. Here startService only
 * records the intent, so deliver creates or reuses the service and calls startCommand. Each step
 * goes through parse, send and settle. settle keeps idling the main looper and delivering intents
 * until nothing moves. AsyncTasks run on a thread pool and are counted in busy, so settle can also
 * wait for background work. Their results reach recorder on the main looper, which keeps every
 * broadcast in received for actions() and received(action).
 */
package com.elnorel.music.svip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part for AudioCacheService under Robolectric, as Android would: external storage
 * mounted, each started service run (one instance per class, destroyed once it stops itself), the
 * main looper idled, and every local broadcast recorded. The tests use it, and run() is the
 * README's start command:
 *   mvn -q test -Dtest=CacheHost -Dstorage=FOLDER -Dsteps="START FILENAME=main.cache; DOWNLOAD FROM_URI=...; SAVE_CACHE"
 * A step is an action of AudioCacheService, or @Class to start another service of the package
 * (with an action of its own, if any), then NAME=VALUE extras (true and false are booleans;
 * AUTOPLAY_INTENT=ACTION is a PendingIntent that broadcasts ACTION), and a last & to go on without
 * waiting for the work it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheHost {

    /**
     * Prefix added to every extra name that parse reads, so FILENAME=x becomes the package's
     * FILENAME extra.
     */
    static final String EXTRA = "com.elnorel.music.svip.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder on the main thread, in arrival order.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class, matching Android's single instance; insertion order
     * decides the order in which close() destroys them.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Number of AsyncTasks submitted but not yet finished, read by settle on the main thread.
     */
    private final AtomicInteger busy = new AtomicInteger();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * Each startCommand gets the next id, starting at 1.
     */
    private int startId;
    /**
     * Set only by run(); the tests record broadcasts without printing them.
     */
    private boolean print;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (print) {
                // Each extra is printed by its last dotted segment, so the package's FILENAME
                // extra shows as FILENAME=main.cache.
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                for (String key : (extras == null) ? new LinkedHashSet<String>() : extras.keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println("  " + line);
            }
        }
    };

    public CacheHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AsyncTask runs on a real thread, counted so that settle() can wait for it
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Incremented on the submitting thread before the task is queued, so a task still
            // waiting for a thread is already counted.
            busy.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        IntentFilter filter = new IntentFilter();
        // CATEGORY_DEFAULT matches the category that CacheTaskService.result adds to every result.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        String[][] broadcasts = {
                {"AudioCache", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"},
                {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"},
                {"AudioCacheSaver", "SAVED", "ERROR", "CANCELLED"},
                {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "ERROR", "CANCELLED"},
                {"AudioCacheUpdater", "SAVED", "ERROR", "CANCELLED"}};
        for (String[] sender : broadcasts) {
            // Index 0 is the sender and the rest are its actions, so {"AudioCacheSaver", "SAVED"}
            // registers the package's AudioCacheSaver.broadcast.SAVED.
            for (int i = 1; i < sender.length; i++) {
                filter.addAction("com.elnorel.music.svip." + sender[0] + ".broadcast." + sender[i]);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    //Parses one step of the start command into the intent it sends
    Intent parse(String step) {
        Class<?> target = AudioCacheService.class;
        Intent intent = new Intent();
        // Words are split on spaces; only the position of @Class matters, since it must come
        // before the action word it affects.
        for (String word : step.trim().split("\\s+")) {
            int equals = word.indexOf('=');
            if (word.startsWith("@")) {
                target = classOf(word.substring(1));
            } else if (word.equals("&")) {
                intent.putExtra("&", true);
            } else if (equals < 0) {
                String sender = (target == AudioCacheService.class) ? "AudioCache" : target.getSimpleName();
                // A word with no = is the action, so SAVE_CACHE becomes the package's
                // AudioCache.action.SAVE_CACHE.
                intent.setAction("com.elnorel.music.svip." + sender + ".action." + word);
            } else if (word.startsWith("AUTOPLAY_INTENT=")) {
                String action = word.substring(equals + 1);
                // The PendingIntent fires a global broadcast, so recorder is also registered with
                // the application to capture it.
                app.registerReceiver(recorder, new IntentFilter(action));
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE));
            } else {
                String value = word.substring(equals + 1);
                // Only the exact words true and false become booleans; every other value, numbers
                // included, stays a string.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(EXTRA + word.substring(0, equals), Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(EXTRA + word.substring(0, equals), value);
                }
            }
        }
        // Setting the class makes the intent explicit, so deliver can find the service by its
        // component.
        return intent.setClass(app, target);
    }

    //Starts the service that the intent names, and waits for its work unless the intent says &
    void send(Intent intent) {
        // & is a harness marker only; removing it keeps it out of the extras the service copies
        // into its results.
        boolean wait = !intent.hasExtra("&");
        intent.removeExtra("&");
        app.startService(intent);
        settle(wait);
    }

    void send(String step) {
        send(parse(step));
    }

    /**
     * Runs what is due on the main looper and starts each service that was sent an intent, until
     * nothing is left; with wait, also until every AsyncTask has finished.
     */
    void settle(boolean wait) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // Idling the main looper delivers posted task results and broadcasts, which may start
            // more services.
            shadowOf(Looper.getMainLooper()).idle();
            if (deliver()) {
                // A delivery or destroy may queue more work, so the loop goes round again before
                // checking for idle.
                continue;
            }
            // Without wait, background tasks are left running, but the looper must still be idle.
            if ((!wait || busy.get() == 0) && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            // The limit is 60 seconds in total, so a hung download fails the test instead of
            // stalling it.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the work did not end");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    //Destroys the services that stopped themselves, then hands each started intent to its service
    private boolean deliver() {
        boolean acted = false;
        for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> controller = i.next();
            // A service that called stopSelf is destroyed and forgotten, so the next intent for
            // its class creates a fresh instance, as Android would.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                i.remove();
                controller.destroy();
                acted = true;
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; acted = true) {
            // Each started intent goes to the single instance of its class.
            controller(classOf(intent.getComponent())).withIntent(intent).startCommand(0, ++startId);
        }
        return acted;
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once, and later intents reuse this controller.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    //Binds to AudioCacheService as a client of this process does
    @SuppressWarnings("unchecked")
    CacheServiceApi bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Calls onBind directly and unwraps the LocalBinder, creating the service first if needed,
        // so the API object is the live service instance.
        return ((LocalBinder<CacheServiceApi>) service(AudioCacheService.class).onBind(intent)).getService();
    }

    //Destroys a running service, as Android does when it stops it, and waits for what that starts
    void destroy(Class<? extends Service> type) {
        // Removed before destroy, so deliver will not destroy it a second time and a later start
        // gets a new instance.
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
        // Waits for the cancelled tasks to report through onCancelled.
        settle(true);
    }

    //Stops every service, as Android does when the app ends, and stops listening
    void close() {
        // The keys are copied because destroy removes entries from the map.
        for (Class<? extends Service> type : new ArrayList<>(services.keySet())) {
            destroy(type);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // shutdown lets running threads end but accepts no new tasks.
        threads.shutdown();
    }

    //The recorded actions in order, without the package's prefix
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // The package's AudioCacheSaver.broadcast.SAVED, for example, is listed as
            // AudioCacheSaver.broadcast.SAVED.
            actions.add(intent.getAction().replace("com.elnorel.music.svip.", ""));
        }
        return actions;
    }

    //The recorded broadcasts of one action, named as actions() names it
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().replace("com.elnorel.music.svip.", "").equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(String name) {
        try {
            // A bare name is looked up in this package; a dotted name is used as given.
            return (Class<? extends Service>) Class.forName(name.contains(".") ? name : "com.elnorel.music.svip." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service " + name, e);
        }
    }

    private static Class<? extends Service> classOf(ComponentName component) {
        return classOf(component.getClassName());
    }

    /**
     * The start command: keeps the app's private files, preferences and external storage in the
     * folder -Dstorage names, sends each of -Dsteps, prints every local broadcast, then prints the
     * item of each FROM_URI through the bound API and stops the services.
     */
    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage");
        if (storage != null) {
            File folder = new File(storage).getAbsoluteFile();
            // External storage, and so the downloaded audio, goes under FOLDER/external.
            ShadowEnvironment.setExternalStorageDirectory(new File(folder, "external").toPath());
            for (String name : new String[] {"files", "shared_prefs"}) {
                File kept = new File(folder, name);
                File dir = new File(app.getDataDir(), name);
                kept.mkdirs();
                Files.deleteIfExists(dir.toPath());
                // The app's files and shared_prefs folders become links into FOLDER, so cache
                // files and preferences outlive the run and the next run starts from them.
                Files.createSymbolicLink(dir.toPath(), kept.toPath());
            }
        }
        print = true;
        Set<String> uris = new LinkedHashSet<>();
        // Steps are separated by semicolons, and blank ones are skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().length() > 0) {
                System.out.println("> " + step.trim());
                Intent intent = parse(step);
                // Each FROM_URI is remembered in order, without repeats, for the item report at
                // the end.
                if (intent.hasExtra(EXTRA + "FROM_URI")) {
                    uris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
                }
                send(intent);
            }
        }
        // A last wait covers steps that ended with &.
        settle(true);
        // Binding after all steps reads the state the service holds at the end.
        CacheServiceApi api = bind();
        for (String uri : uris) {
            CacheItem item = api.getItem(uri);
            System.out.println("item " + uri + ": path=" + item.path + " status=" + item.status + " keep=" + item.keep + " progress2=" + item.progress2);
        }
        System.out.println("> services stop");
        // close() destroys the services, so the broadcasts they send while shutting down are
        // printed too.
        close();
    }
}
