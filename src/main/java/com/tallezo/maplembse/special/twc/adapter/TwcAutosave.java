/*
 * Timer task that keeps a TwcAdapter's connection alive on each tick. It calls autosave once the
 * model has been edited since the last save, at least ten minutes have passed since that save, and
 * the model has been idle for at least a minute.
 */
package com.tallezo.maplembse.special.twc.adapter;

import java.util.Timer;
import java.util.TimerTask;

public class TwcAutosave extends TimerTask {

    private static final long autosaveInterval = 1000 * 60 * 10; // 10 minutes
    private static final long idleInterval = 1000 * 60; // 1 minute idle in order
                                                        // to do an autosave
    private static final long executionInterval = Math.min(idleInterval, autosaveInterval);

    private final TwcAdapter adapter;

    private TwcAutosave(TwcAdapter adapter) {
        this.adapter = adapter;
    }

    public static void start(TwcAdapter adapter) {
        TwcAutosave task = new TwcAutosave(adapter);
        // A daemon timer, so it does not keep the JVM running. The first run happens at once and
        // later runs follow every 60000 ms.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(task, 0, executionInterval);
    }

    private boolean needAutosave() {

        // Example: now is 1,000,000, the last save 300,000, the last edit 900,000 and the last
        // access 920,000. The save is older than the edit, 700,000 ms have passed since it (at
        // least 600,000), and the idle time of 80,000 ms is at least 60,000, so the result is
        // true.
        final long currentTime = System.currentTimeMillis();
        final long lastAutosave = adapter.getLastAutosave();
        final long lastModelEdit = adapter.getLastModelEdit();
        final long lastModelAccess = adapter.getLastModelAccess();

        if (lastAutosave >= lastModelEdit) {
            return false;
        }

        final long lastAutosavePeriod = currentTime - lastAutosave;

        if (autosaveInterval > lastAutosavePeriod) {
            return false;
        }

        final long idlePeriod = currentTime - Math.max(lastModelEdit, lastModelAccess);

        if (idleInterval > idlePeriod) {
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        // Holding the adapter's monitor keeps this tick from overlapping other code that
        // synchronizes on the same adapter.
        synchronized (adapter) {
            if (adapter.getTwcAccess() != null) {
                adapter.keepAlive();

                if (needAutosave()) {
                    adapter.autosave();
                }
            }
        }
    }
}
