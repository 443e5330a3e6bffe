/*
 * Each start becomes a Task run on the shared AsyncTask thread pool, and doWork runs in the
 * background. Back on the main thread, finish broadcasts the result, or cancelled() when the task
 * was cancelled. The tasks set is touched only from main-thread callbacks and decides when the
 * service stops: when the last task finishes, the service leaves the foreground and calls
 * stopSelf.
 */
package com.elnorel.music.svip;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the cache's worker services: each start's work runs off the main thread, its result is
 * broadcast through LocalBroadcastManager, and the service stops when no work is left. Work that
 * is under way or waiting when the service is destroyed reports the cancelled result instead.
 */
abstract class CacheTaskService extends Service {

    private final Set<Task> tasks = new HashSet<>();

    //Does the work of one start off the main thread and returns the result to broadcast
    abstract Intent doWork(Intent intent, Task task);

    //The result to broadcast when the work is stopped before it ends
    abstract Intent cancelled(Intent intent);

    //Runs the work of this start
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Task task = new Task(intent);
        // Added before execution, so the set is never empty while this start's work runs.
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The system does not restart the service after killing it, so doWork never gets a null
        // intent from a restart.
        return START_NOT_STICKY;
    }

    //Keeps a service that was started with startForegroundService in the foreground while it works
    void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    //A result broadcast that carries every extra of the intent that started the work
    Intent result(String action, Intent intent) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the starting intent is copied, so a receiver can match a result to its
        // request by those extras, such as FILENAME.
        result.putExtras(intent);
        return result;
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void finish(Task task, Intent result) {
        broadcast(result);
        tasks.remove(task);
        // The service stops only once every task has reported; for example, two saves started
        // together stop it after the second result.
        if (tasks.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (Task task : new ArrayList<>(tasks)) {
            // cancel(true) also interrupts a doWork that is running, and each task later reports
            // through onCancelled.
            task.cancel(true);
        }
        super.onDestroy();
    }

    class Task extends AsyncTask<Void, Void, Intent> {
        private final Intent intent;

        Task(Intent intent) {
            this.intent = intent;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            return doWork(intent, this);
        }

        @Override
        protected void onPostExecute(Intent result) {
            finish(this, result);
        }

        @Override
        protected void onCancelled() {
            finish(this, cancelled(intent));
        }
    }
}
