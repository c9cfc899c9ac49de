/*
 * Runs a subclass task on a background looper, at most once per configured interval. The
 * constructor calls register(true), builds one task that calls unRegister, register(false) and
 * onExecute in that order, each in its own try, then starts a named HandlerThread and binds a
 * Handler either to that thread's looper or to the app's main looper. execute(false) posts the
 * task unless the previous post is younger than the interval. execute(true) or stopThread marks
 * the runner finished, calls unRegister and quits the worker thread.
 */
package elverix.nothilfe.baseclass;

import elverix.nothilfe.helpers.DateAndTime;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public abstract class ThreadHandler {

    protected static Handler handler;
    protected Looper looper;
    WorkerThread workerThread;
    private Context applicationContext;
    /**
     * Minimum gap in ms between two posts; execute drops calls that arrive sooner.
     */
    private int postDelayedMilliSeconds = 1000;
    private boolean isFinished;
    private long lastExecute;
    protected boolean isMainLooper;

    protected abstract void onExecute();

    protected abstract void register(boolean fromStarting);

    protected abstract void unRegister();

    Thread runnable;

    public ThreadHandler(String name, Context context, int milliseconds, boolean isMainLooperByParentThread) {
        this.lastExecute = 0;
        this.isFinished = false;
        this.isMainLooper = false;
        this.applicationContext = context;
        this.postDelayedMilliSeconds = milliseconds;
        this.isMainLooper = isMainLooperByParentThread;
        // Runs from this constructor, before the subclass constructor body, so subclass fields
        // assigned there are not yet set.
        register(true);
        workerThread = new WorkerThread(name, context, isMainLooperByParentThread);
        // Wrapped in a Thread object that is never started; Handler.post calls its run(), which
        // executes the inner Runnable on the handler's looper thread.
        runnable = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    unRegister();
                } catch (Exception fe) {
                    fe.printStackTrace();
                }
                try {
                    register(false);
                } catch (Exception fe) {
                    fe.printStackTrace();
                }
                try {
                    onExecute();
                } catch (Exception fe) {
                    fe.printStackTrace();
                }
                if (isFinished) {
                }
            }
        });
        // The thread must be started first: HandlerThread.getLooper returns null for a thread that
        // is not alive, and otherwise waits until the looper exists.
        workerThread.start();
        workerThread.prepareHandler();
    }

    // Posts the task unless finished or the last run is younger than the configured delay
    protected synchronized void execute(boolean fin) {
        try {
            this.isFinished = fin;
            if (this.isFinished) {
                stopThread();
                return;
            }
        } catch (Exception fe) {
        }
        if (lastExecute > 0) {
            // Example with the default 1000 ms interval: if DateAndTime reports 400 ms since the
            // last post, the call returns without posting; at 1200 ms the task is posted and
            // lastExecute is renewed.
            long timeCheck = DateAndTime.getCurrentDifferenceMillis(lastExecute);
            if (timeCheck < postDelayedMilliSeconds) {
                return;
            }
        }
        // Marks the time the task was posted, not the time it finished, so a long onExecute does
        // not delay the next allowed post.
        lastExecute = DateAndTime.getCurrentTimestampInMillis();
        workerThread.postTask(runnable);
    }


    protected synchronized void stopThread() {
        try {
            this.isFinished = true;
            try {
                unRegister();
            } catch (Exception fe) {
            }
            workerThread.quit();
        } catch (Exception fe) {
        }
    }

    private class WorkerThread extends HandlerThread {
        private Handler handler;
        private boolean isMainLooper = false;
        private Looper looper;
        private Context applicationContext;

        public WorkerThread(String name, Context context, boolean isMainLooperByParentThread) {
            super(name);
            this.applicationContext = context;
            this.isMainLooper = isMainLooperByParentThread;
        }

        public void postTask(Runnable task) {
            handler.post(task);
        }

        public void prepareHandler() {
            try {
                // With the main looper the task runs on the UI thread, while the started worker
                // thread sits idle.
                if (isMainLooper) {
                    looper = this.applicationContext.getMainLooper();
                } else {
                    looper = getLooper();
                }
                handler = new Handler(looper);
            } catch (Exception fe) {
            }
        }
    }


}
