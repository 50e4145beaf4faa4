/*
 * start is synchronized and guarded by started, so the temp home, both servers and the JavaFX
 * toolkit come up once per JVM, and the system properties are set before the app's start code
 * runs. Tests then act through fx, which blocks the test thread on a future that the JavaFX thread
 * completes, and through waitUntil, which polls via fx.
 */
package b4j.udxlog_win;

import anywheresoftware.b4j.objects.Form;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts the program once per test run as main does (a temp home folder, the stand-in servers
 * in-process, the redirect setting pointing at them), and runs code on the JavaFX thread.
 */
public final class TestSupport {
    public static Path home;
    public static Form mainForm;
    public static com.sun.net.httpserver.HttpServer refServer, eqslServer;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        home = Files.createTempDirectory("udxlog-home");
        System.setProperty("user.home", home.toString());
        // Port 0 lets the system choose free ports, which are read back below.
        refServer = servers.RefServer.start(0, null);
        eqslServer = servers.EqslServer.start(0, "DL1ABC:secret", "DL1ABC/P:secret2");
        System.setProperty("httpjob.redirect", "refserver.example=127.0.0.1:" + refServer.getAddress().getPort()
                + ",www.eqsl.cc=127.0.0.1:" + eqslServer.getAddress().getPort());
        CompletableFuture<Void> up = new CompletableFuture<>();
        // Platform.startup throws IllegalStateException on a second call in one JVM, which the
        // started guard prevents; the future waits up to 30 s for the toolkit.
        Platform.startup(() -> up.complete(null));
        up.get(30, TimeUnit.SECONDS);
        // Keeps the JavaFX runtime alive when windows close, so later fx calls still run.
        Platform.setImplicitExit(false);
        fx(() -> {
            mainForm = new Form();
            mainForm.initWithStage(new Stage());
            main._appstart(mainForm);
            return null;
        });
    }

    /** Runs c on the JavaFX thread and returns its value. */
    public static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                // Throwable is caught so errors also reach the test thread, where f.get rethrows
                // them inside an ExecutionException.
                f.completeExceptionally(t);
            }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    /** Waits until cond, checked on the JavaFX thread, holds; fails after 60 s. */
    public static void waitUntil(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!fx(cond::getAsBoolean)) {
            // The deadline is checked only after a false result, so cond is always checked at
            // least once.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(50);
        }
    }
}
