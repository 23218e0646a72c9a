/*
 * Runs one shared Timer that calls every registered listener once a second, starting 1 s after the
 * first startTimer. Each call receives the tick count as a string: "1", "2" and so on. Further
 * startTimer calls only add listeners. cancelTimer stops the timer and drops all listeners, and
 * the next startTimer starts a new count from 1.
 */
package com.calbetor.lib.base;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimerTools {
    private static Timer timer = null;
    /**
     * A CopyOnWriteArrayList lets listeners be added while a tick is iterating, without
     * ConcurrentModificationException.
     */
    static List<OnCallBackListener> listeners = null;
    public static void startTimer(OnCallBackListener listener) {

        if(listeners == null) listeners = new CopyOnWriteArrayList<>();
        // A listener already registered is not added twice, so it gets one call per tick.
        if(!listeners.contains(listener))   listeners.add(listener);

        if(timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                // The count belongs to this task, so a timer created after cancelTimer starts
                // again from 0.
                int time = 0;
                @Override
                public void run() {
                    time ++;
                    // A cancelTimer during the tick clears and drops the list: this tick still goes
                    // to the listeners it started with.
                    List<OnCallBackListener> current = listeners;
                    if(current == null) return;
                    for(OnCallBackListener listener : current) {
                        // Callbacks run on the Timer's background thread, not on the thread that
                        // called startTimer.
                        listener.onCallBack(String.valueOf(time));
                    }
                }
            };
            //1s后开启定时器  每隔1s执行一次
            timer.schedule(task, 1000, 1000);
        }
    }

    public static void cancelTimer() {
        if(timer != null) {
            //终止定时器
            timer.cancel();
            timer = null;
        }

        if(listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }
}
