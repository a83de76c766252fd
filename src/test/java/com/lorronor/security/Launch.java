/*
 * Starts the app with TestApps and prints each pager tab title and the name of each visible
 * installed row. It then draws the whole window into a bitmap and saves it as a PNG. It asserts
 * nothing, so it fails only if launching, finding the views or writing the file throws.
 */
package com.lorronor.security;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: mvn -q test -Dtest=Launch. Prints the main
 * screen's tab titles and installed rows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        TestApps.setUp();
        Activity activity = TestApps.launch().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Tab: " + pager.getAdapter().getPageTitle(i));
        }
        ListView list = activity.findViewById(R.id.installed_list);
        // Only rows laid out on screen are child views, so apps below the visible part are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.app_name);
            System.out.println("Installed: " + name.getText());
        }
        View decor = activity.getWindow().getDecorView();
        // Native graphics mode makes drawing produce real pixels. The bitmap takes the window's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
