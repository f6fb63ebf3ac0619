/*
 * Shows a borderless splash window holding one image while the main application loads, and hides
 * it once the launcher reports that the application is about to start.
 */
package ru.pelrelix.application;

import java.io.InputStream;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AppPreloader extends Preloader{
    
    /**
     * Kept so the state-change handler, which gets only the notification, can hide the same window
     * that start showed.
     */
    private Stage preloaderStage;
    
    @Override
    public void start(Stage stage) throws Exception {
        this.preloaderStage = stage;
        
        VBox vb = new VBox(20);
        Class<? extends AppPreloader> clazz = this.getClass();
        InputStream inputStream = clazz.getResourceAsStream("/Resource/splash.jpg");
        Image image = new Image(inputStream);
        ImageView imageView = new ImageView(image);
        // Negative infinity is JavaFX's use-preferred-size marker, so the box shrinks to fit the
        // image instead of stretching across the pane.
        vb.setMaxWidth(Double.NEGATIVE_INFINITY);
        vb.setMaxHeight(Double.NEGATIVE_INFINITY);
        vb.getChildren().add(imageView);
        
        BorderPane root = new BorderPane(vb);
        Scene scene = new Scene(root);
        stage.setWidth(552);
        stage.setHeight(513);
        stage.setScene(scene);
        // The style must be set before the stage is shown; transparent drops the title bar and
        // window decorations.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.show();
    }
    
    @Override
    public void handleStateChangeNotification(StateChangeNotification evt) {
        if (evt.getType() == StateChangeNotification.Type.BEFORE_START) {
            preloaderStage.hide();
        }
    }
}
