/*
 * Launches the launcher activity on a 360x640 dp xhdpi screen with native graphics. Once the
 * target list has items and the login button shows, it prints every visible text and draws the
 * whole window into a PNG.
 */
package ru.solvevel.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.solvevel.ar.camera.EasyARCameraActivity;

/**
 * Not a test: the README's start command. Opens the launcher activity on the stub server, prints
 * the texts it shows and saves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        EasyARCameraActivity activity = launch(null).setup().visible().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() > 0 && activity.button_login.getVisibility() == View.VISIBLE);

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view's size is in pixels: at xhdpi the density is 2, so a screen 360 dp wide
        // gives 720. Native graphics mode is what makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // Walks the tree depth-first and skips invisible and gone views along with all their
        // children. TextView subclasses such as buttons print too, but empty texts do not.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
