package com.velrotor.reader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): launches the manifest's launcher activity with the catalog server
 * stand-in, prints the texts on screen and writes target/kiosk.png. Run: mvn test -Dtest=StartKiosk
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h560dp-mdpi")
public class StartKiosk {

    @Test
    public void start() throws Exception {
        AndroidHost.startCatalogServer();
        AndroidHost.startDownloaderService();
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        final View decor = activity.getWindow().getDecorView();
        AndroidHost.waitFor("the kiosk with its covers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countCovers(decor) >= 3;
            }
        });
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/kiosk.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/kiosk.png");
    }

    private static int countCovers(View view) {
        if (view instanceof ImageView && view.getId() == R.id.kiosk_view_item_image) {
            return ((ImageView) view).getDrawable() != null ? 1 : 0;
        }
        int covers = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                covers += countCovers(((ViewGroup) view).getChildAt(i));
            }
        }
        return covers;
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
