package loader;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * Runs the queued resource loads of one loader level off the UI thread, then hands the task back
 * to its loader on the UI thread. The callbacks waiting for that level are kept with the task.
 */
public class LoadTask {

    /**
     * Bound to the main looper, so completion and undo always run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int level;
    private final BaseLoader owner;
    private final ArrayDeque<LoadCallback> callbacks = new ArrayDeque<>();
    /**
     * Volatile because it is read on the pool thread and on the UI thread.
     */
    private volatile boolean cancelled;

    public LoadTask(int level, BaseLoader owner, LoadCallback callback) {
        this.level = level;
        this.owner = owner;
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * A task canceled before it ends undoes the jobs it ran, so what they hold is let go.
     */
    public void start(final ArrayDeque<LoadCallback> jobs) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayDeque<LoadCallback> done = new ArrayDeque<>();
                for (LoadCallback job : jobs) {
                    // Cancel is checked between jobs; jobs not yet run are skipped, not undone.
                    if (cancelled) {
                        break;
                    }
                    job.onLoaded(owner, level);
                    // Only jobs that ran are recorded, so undo releases nothing that was never
                    // held.
                    done.add(job);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancel can arrive after the jobs finished but before this runs; the
                        // loader is then never told, and what the jobs hold is let go.
                        if (!cancelled) {
                            owner.onLoadComplete(LoadTask.this);
                            return;
                        }
                        for (LoadCallback job : done) {
                            if (job instanceof BaseLoader.ResourceJob) {
                                ((BaseLoader.ResourceJob) job).undo();
                            }
                        }
                    }
                });
            }
        });
    }

    public ArrayDeque<LoadCallback> getCallbacks() {
        // The live deque, so the loader can add more waiting callbacks to it.
        return callbacks;
    }

    public void cancel() {
        cancelled = true;
    }
}
