// Stand-in for the B4J runtime, which no registry serves: the BA behind a module or class instance.
// It holds the subs of its module, raises events on it and keeps the Wait Fors that wait on it.
// All module code runs on the JavaFX application thread (the loop).
package anywheresoftware.b4a;

import anywheresoftware.b4a.keywords.Common;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import javafx.application.Platform;

public class BA {
    public HashMap<String, Method> htSubs = new HashMap<>();
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
    private final String className;
    private final Object eventTarget;
    private Class<?> targetClass;
    private Exception lastException;

    /** A Wait For: rs waits on ba for event, from the sender filter (null: any sender). */
    private static final class Wait {
        BA ba; String event; ResumableSub rs; Object filter;
    }
    private static final ArrayList<Wait> waits = new ArrayList<>();

    public BA(String packageName, String className, Object eventTarget) {
        this.className = className;
        this.eventTarget = eventTarget;
    }

    public void loadHtSubs(Class<?> cls) {
        targetClass = cls;
        for (Method m : cls.getMethods())
            if (m.getName().startsWith("_")) htSubs.put(m.getName().substring(1).toLowerCase(), m);
    }

    public Object getEventTarget() {
        return eventTarget;
    }

    public Class<?> getTargetClass() {
        if (eventTarget != null) return eventTarget.getClass();
        if (targetClass == null) {
            try {
                targetClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return targetClass;
    }

    public void setLastException(Exception e) {
        lastException = e;
    }

    public Exception getLastException() {
        return lastException;
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /** A Wait For on this ba takes the event first; else the sub of that name runs on the target. */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwIfMissing, Object... params) {
        if (params == null) params = new Object[0];
        if (resumeWait(this, event, sender, params)) return null;
        try {
            if (eventTarget instanceof SubDelegator) {
                Object r = ((SubDelegator) eventTarget).callSub(event, sender, params);
                if (r != SubDelegator.SubNotFound) return r;
            }
            Method m = htSubs.get(event.toLowerCase());
            if (m == null) {
                if (throwIfMissing) throw new RuntimeException("Sub not found: " + event);
                return null;
            }
            senderHolder.set(sender);
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) args[i] = i < params.length ? coerce(params[i], types[i]) : null;
            return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : eventTarget, args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            throw c instanceof RuntimeException ? (RuntimeException) c : new RuntimeException(c);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object coerce(Object o, Class<?> t) {
        if (!(o instanceof Number)) return o;
        Number n = (Number) o;
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        return o;
    }

    /** From any thread: raises the event on the loop later. */
    public void postEvent(Object sender, String event, Object... params) {
        runOnLoop(() -> raiseEvent2(sender, false, event, false, params));
    }

    public static void runOnLoop(Runnable r) {
        try {
            Platform.runLater(r);
        } catch (IllegalStateException notStarted) {
            Platform.startup(r);
        }
    }

    /** The BA behind a module class (its static field ba) or a class instance (its field ba). */
    public static BA of(Object target) {
        if (target == null) return null;
        try {
            if (target instanceof Class) return (BA) ((Class<?>) target).getField("ba").get(null);
            return (BA) target.getClass().getField("ba").get(target);
        } catch (Exception e) {
            return null;
        }
    }

    /** Registers a Wait For (Common.WaitFor). */
    public void waitFor(String event, ResumableSub rs, Object senderFilter) {
        Wait w = new Wait();
        w.ba = this; w.event = event.toLowerCase(); w.rs = rs; w.filter = senderFilter;
        waits.add(w);
    }

    /** Resumes the first Wait For on ba (any ba when null) for event whose filter matches; false when none. */
    public static boolean resumeWait(BA ba, String event, Object sender, Object[] params) {
        String ev = event.toLowerCase();
        for (Wait w : waits) {
            if ((ba != null && w.ba != ba) || !w.event.equals(ev)) continue;
            Object f = w.filter;
            if (f == null || f == sender || (params.length > 0 && params[0] == f)
                    || (f instanceof Common.ResumableSubWrapper && ((Common.ResumableSubWrapper) f).getObject() == sender)) {
                waits.remove(w);
                try {
                    w.rs.resume(w.ba, params);
                } catch (Exception e) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
                return true;
            }
        }
        return false;
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static String NumberToString(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    public static String NumberToString(long l) {
        return Long.toString(l);
    }

    public static double ObjectToNumber(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).trim());
    }

    public static boolean ObjectToBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
    }

    /** The index of the first value equal to test (numbers by value), else -1. */
    public static int switchObjectToInt(Object test, Object... values) {
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (test instanceof Number && v instanceof Number ? ((Number) test).doubleValue() == ((Number) v).doubleValue()
                    : test != null && test.equals(v)) return i;
        }
        return -1;
    }

    public static boolean fastSubCompare(String a, String b) {
        return a.equalsIgnoreCase(b);
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        // Fixed false in this stub; the B4J runtime reports whether code runs in rapid-debug shell
        // mode.
        return false;
    }

    /** The state machine of a sub with Wait For / Sleep. */
    public abstract static class ResumableSub {
        public int state;
        public int catchState;

        public abstract void resume(BA ba, Object[] result) throws Exception;
    }

    public interface IterableList {
        int getSize();

        Object Get(int index);
    }

    /** A class instance that dispatches its subs itself; SubNotFound lets the BA look further. */
    public interface SubDelegator {
        Object SubNotFound = new Object();

        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }
}
