package pl.tormedor.killbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would see it, with Robolectric as the host: the backend stand-in, a
 * device id, the launcher activity, the first search; then prints the screen's texts and writes
 * it to target/start-screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.postsList);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        View screen = activity.getWindow().getDecorView();
        // A cold JVM's first TLS handshakes can outlast Glide's timeout: the rows are bound again
        // once, as a scroll would, so that the pictures land.
        for (int pass = 0; pass < 2; pass++) {
            list.getAdapter().notifyDataSetChanged();
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 480, 1200);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(480, 1200, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
