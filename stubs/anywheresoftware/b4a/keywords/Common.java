// Stand-in for the B4J runtime, which no registry serves: the keywords (Log, CallSub, Wait For, Sleep...).
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static final File File = new File();
    public static final DateTime DateTime = new DateTime();
    public static final Regex Regex = new Regex();
    private static final ScheduledExecutorService sleeper = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sleep");
        t.setDaemon(true);
        return t;
    });

    public static class DateTime {
        public static long getNow() {
            return System.currentTimeMillis();
        }
    }

    /** The handle on a resumable sub that its caller can Wait For ("complete"). */
    public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
    }

    public static void LogImpl(String id, String text, int color) {
        System.out.println(text);
    }

    /** The text of o; whole numbers without ".0". */
    public static String SmartStringFormatter(String format, Object o) {
        // format is ignored in this stub; the B4X runtime applies a number format given in a smart
        // string, such as $1.2{x}.
        if (o instanceof Number) return BA.NumberToString(((Number) o).doubleValue());
        return String.valueOf(o);
    }

    public static boolean Not(boolean b) {
        return !b;
    }

    public static double Round2(double number, int decimalPlaces) {
        double f = Math.pow(10, decimalPlaces);
        return Math.round(number * f) / f;
    }

    public static List ArrayToList(Object[] array) {
        List l = new List();
        l.setObject(new ArrayList<>(Arrays.asList(array)));
        return l;
    }

    public static Exception LastException(BA ba) {
        return ba.getLastException();
    }

    // CallSubDelayed: the call of sub on target (a module's Class or a class instance) runs later on the loop
    public static void CallSubDelayed(BA ba, Object target, String sub) {
        post(target, sub);
    }

    public static void CallSubDelayed2(BA ba, Object target, String sub, Object arg) {
        post(target, sub, arg);
    }

    public static void CallSubDelayed3(BA ba, Object target, String sub, Object arg1, Object arg2) {
        post(target, sub, arg1, arg2);
    }

    private static void post(Object target, String sub, Object... args) {
        BA.runOnLoop(() -> call(target, sub, args));
    }

    // CallSub: the call of sub on target now, returning its value; null when target or sub is missing
    public static Object CallSubNew2(BA ba, Object target, String sub, Object arg) {
        return call(target, sub, arg);
    }

    public static Object CallSubNew3(BA ba, Object target, String sub, Object arg1, Object arg2) {
        return call(target, sub, arg1, arg2);
    }

    private static Object call(Object target, String sub, Object... args) {
        BA tba = BA.of(target);
        if (tba == null || sub == null || sub.isEmpty()) return null;
        return tba.raiseEvent2(null, true, sub, false, args);
    }

    /** rs resumes with the event's arguments when event is next raised on ba (from senderFilter, if given). */
    public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object senderFilter) {
        ba.waitFor(event, rs, senderFilter);
    }

    /** rs resumes after ms, from the loop. */
    public static void Sleep(BA ba, BA.ResumableSub rs, int ms) {
        Runnable r = () -> {
            try {
                rs.resume(ba, new Object[0]);
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        };
        if (ms <= 0) BA.runOnLoop(r);
        else sleeper.schedule(() -> BA.runOnLoop(r), ms, TimeUnit.MILLISECONDS);
    }

    /** Raises "complete"(value) later on the loop to the Wait For on a wrapper of rs. */
    public static void ReturnFromResumableSub(BA.ResumableSub rs, Object value) {
        BA.runOnLoop(() -> BA.resumeWait(null, "complete", rs, new Object[] {value}));
    }
}
