/*
 * The JavaFX entry point: start wraps the primary stage in a Form and hands it to main._appstart,
 * which builds the whole program on it.
 */
package b4j.udxlog_win;

import anywheresoftware.b4j.objects.Form;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * The JavaFX application that main starts (a main class that extends Application cannot start
 * with JavaFX on the class path).
 */
public class mainapp extends Application {
    @Override
    public void start(Stage primaryStage) throws Exception {
        Form _mainform = new Form();
        _mainform.initWithStage(primaryStage);
        main._appstart(_mainform);
    }
}
