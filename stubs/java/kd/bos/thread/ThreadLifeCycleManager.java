// Stand-in for the host platform's thread life cycle manager: tasks need no extra wrapping here.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }
}
