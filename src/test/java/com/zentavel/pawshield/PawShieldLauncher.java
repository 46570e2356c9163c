package com.zentavel.pawshield;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Not a test: the start command. Starts the AGS server stand-in, then MainActivity on a 1080 x 2340
 * display, steps its frames and writes target/screens/*.png after the start and after each step
 * of -Dsteps, e.g.
 * mvn -q test -Dtest=PawShieldLauncher -Dsteps="wait:3;tap:540,1800;drag:300,900>700,900"
 * (steps: tap:x,y  drag:x,y>x,y>...  wait:seconds, in screen pixels).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class PawShieldLauncher {
    @Test
    public void run() throws Exception {
        AgsServerStub server = new AgsServerStub();
        GameDriver game = GameDriver.launch(server.url(), null);
        File dir = new File("target/screens");
        dir.mkdirs();
        game.seconds(0.5f);
        shot(game, dir, 0, "start");
        String steps = System.getProperty("steps", "").trim();
        int n = 0;
        for (String step : steps.isEmpty() ? new String[0] : steps.split("[;\\s]+")) {
            String[] kv = step.split(":", 2);
            if (kv[0].equals("wait")) {
                game.seconds(Float.parseFloat(kv[1]));
            } else {
                String[] pts = kv[1].split(">");
                float[][] xy = new float[pts.length][];
                for (int i = 0; i < pts.length; i++) {
                    String[] p = pts[i].split(",");
                    xy[i] = new float[]{Float.parseFloat(p[0]), Float.parseFloat(p[1])};
                }
                game.drag(xy);
                game.seconds(0.1f);
            }
            shot(game, dir, ++n, kv[0]);
        }
        game.close();
        server.stop();
    }

    private static void shot(GameDriver game, File dir, int n, String name) throws Exception {
        File f = new File(dir, String.format("%02d-%s.png", n, name));
        try (OutputStream out = new FileOutputStream(f)) {
            game.draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[launcher] " + f.getPath());
    }
}
