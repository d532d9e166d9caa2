/*
 * Runs the app as a demo rather than checking it: start signs in, waits until the message and its
 * sender's picture are on screen, and calls show for the login and main screens. The runner's
 * static block sets the native graphics mode when the class loads, before any test runs, and only
 * where PICTURE holds. show lays the window out at 1920 by 1080, prints its view tree and, when
 * PICTURE holds, writes the PNG.
 */
package com.valmelia.messagepod_display_android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.ui.custom.CustomRoundedBitmapDisplayer;
import com.valmelia.messagepod_display_android.ui.login.LoginActivity;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.MemberClient;

/**
 * The README's start command (mvn -B test -Dtest=StartApp; left out of the plain test run): starts
 * the stand-in servers, opens the launcher and shows it, signs in as the demo display, lets a member
 * send it a message and shows the main screen. Showing prints what the screen holds and writes its
 * picture to target/login.png and target/screen.png (where Robolectric can draw it).
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartApp extends AppTestBase {

    /** Robolectric ships the native graphics that draw the picture for Linux x86_64 and macOS. */
    static final boolean PICTURE = !System.getProperty("os.name").startsWith("Linux")
            || System.getProperty("os.arch").matches("amd64|x86_64");

    public static class Runner extends RobolectricTestRunner {
        static {
            if (PICTURE) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        LoginActivity login = launch().get();
        show(login, "login");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                signIn(login, "display", "display1234")).setup().get();
        final RecyclerView pager = main.findViewById(R.id.main_pager);
        MemberClient.sendText("alice", "alice1234", "display", "Welcome to the lobby!");
        await("the message on screen", () -> pager.getChildCount() > 0);
        // The picture counts only once its drawable is a RoundedDrawable, so a placeholder or
        // missing image keeps the wait going.
        await("the sender's picture", () -> {
            ImageView picture = main.findViewById(R.id.iv_profile_img);
            return picture != null && picture.getDrawable() instanceof CustomRoundedBitmapDisplayer.RoundedDrawable;
        });
        show(main, "screen");
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 1920 by 1080 pixels fixes the size of the dump and
        // the picture, whatever size the activity had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        dump(root, "");
        if (!PICTURE) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without a positive id, such as those with NO_ID, print no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces, so the output shows how the views nest.
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
