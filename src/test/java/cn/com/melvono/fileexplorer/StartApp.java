/*
 * Reads system properties, optionally copies a host folder onto the emulated phone storage, and
 * picks the activity and extras to open from the screen name. The activity is built through
 * setup() and the main looper runs for two seconds of its clock. The decor view is then drawn into
 * a bitmap and saved as a PNG named after the screen. Native graphics mode makes the drawing
 * produce real pixels.
 */
package cn.com.melvono.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.evrabex.appmanager.AppManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): opens one screen of the app under Robolectric, the Android host
 * here, and saves a screenshot of it. Not a test: surefire runs it only when named with -Dtest.
 * -Dscreen=home|list|category|search|clean|apps, -Dpath=folder (list), -Dcategory=Music (category),
 * -Dstorage=folder copied onto the phone storage first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Mounted storage and the media provider, as on the device, so the home and category
        // screens have data.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File phone = Environment.getExternalStorageDirectory();
        String storage = System.getProperty("storage", "");
        // With the empty default nothing is copied.
        if (!storage.isEmpty()) {
            copyTree(new File(storage).toPath(), phone.toPath());
        }

        String screen = System.getProperty("screen", "home");
        Intent intent = new Intent();
        Class<? extends Activity> activityClass;
        // Any other value falls back to the home screen, but the file still takes the given name:
        // -Dscreen=foo writes foo.png showing home.
        switch (screen) {
            case "list":
                activityClass = FileListActivity.class;
                // The Custom category lists the folder in root_directory, which defaults to the
                // phone storage root.
                intent.putExtra("file_category", "Custom");
                intent.putExtra("root_directory", System.getProperty("path", phone.getPath()));
                break;
            case "category":
                activityClass = FileListActivity.class;
                // A category screen gets no root_directory, only the category name, which defaults
                // to Music.
                intent.putExtra("file_category", System.getProperty("category", "Music"));
                break;
            case "search":
                activityClass = SearchActivity.class;
                break;
            case "clean":
                activityClass = FileClearActivity.class;
                break;
            case "apps":
                activityClass = AppManagerActivity.class;
                break;
            default:
                activityClass = FileExplorerMainActivity.class;
                break;
        }
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Lets delayed and posted work finish before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working folder and made absolute so the printed line gives
        // the full location.
        File out = new File("target/screenshots/" + screen + ".png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }

    private static void copyTree(Path from, Path to) throws Exception {
        // Files.walk visits the start path first and each folder before its contents, so folders
        // exist before files are copied into them. The stream is closed when the block ends.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                // For example, from/a/b.txt maps to to/a/b.txt, and from itself maps to to.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options throws if the target file already exists.
                    Files.copy(source, target);
                }
            }
        }
    }
}
