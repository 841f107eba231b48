/*
 * Draws a WaterMarkView with native graphics into a 600 by 1200 bitmap. It checks that every drawn
 * pixel is blue and that text falls in each of three 300-pixel bands between y 150 and 1050.
 */
package com.pelveno.updfreader;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterMarkViewTest {

    @Test
    public void drawsItsTextThreeTimesInTheNamedColour() {
        WaterMarkView view = new WaterMarkView(RuntimeEnvironment.getApplication(), "SECRET");
        view.setColorText("Blue");
        view.setTextSize(60);
        view.layout(0, 0, 600, 1200);
        Bitmap bitmap = Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // one copy is anchored at each quarter of the height and rotated upwards from there
        boolean[] band = new boolean[3];
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 600; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 0) continue;
                // Any pixel that is not fully transparent must read as blue, the colour named to
                // setColorText.
                assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 40 && Color.green(pixel) < 40);
                // The band is (y - 150) / 300: y 150 to 449 gives 0, 450 to 749 gives 1, 750 to
                // 1049 gives 2; pixels outside 150 to 1049 are checked for colour only.
                if (y >= 150 && y < 1050) band[(y - 150) / 300] = true;
            }
        }
        assertTrue(band[0] && band[1] && band[2]);
    }
}
