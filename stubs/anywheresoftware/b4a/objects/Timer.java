// Stand-in for the B4J runtime, which no registry serves: a Timer that raises <event>_Tick on its BA,
// on the loop, every interval ms while enabled.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Timer {
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "timer");
        t.setDaemon(true);
        return t;
    });
    private BA ba;
    private String event;
    private long interval;
    private ScheduledFuture<?> task;

    public void Initialize(BA ba, String eventName, long interval) {
        this.ba = ba;
        this.event = eventName + "_tick";
        this.interval = interval;
    }

    public boolean getEnabled() {
        return task != null;
    }

    public void setEnabled(boolean enabled) {
        if (enabled == (task != null)) return;
        if (enabled) {
            task = clock.scheduleAtFixedRate(() -> BA.runOnLoop(() -> {
                if (task != null) ba.raiseEvent(this, event);
            }), interval, interval, TimeUnit.MILLISECONDS);
        } else {
            task.cancel(false);
            task = null;
        }
    }
}
