// Stand-in for the B4J runtime, which no registry serves: the JFX object (LoadImage).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.streams.File;
import javafx.scene.image.Image;

import java.io.InputStream;

public class JFX {

    // the image file dir/file (File.getDirAssets(): from the class path under Files/)
    public ImageWrapper LoadImage(String dir, String file) throws Exception {
        ImageWrapper img = new ImageWrapper();
        try (InputStream in = File.OpenInput(dir, file).getObject()) {
            img.setObject(new Image(in));
        }
        return img;
    }

    public static class ImageWrapper extends AbsObjectWrapper<Image> {
    }
}
