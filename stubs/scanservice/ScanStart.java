/*
 * The start (see README): MainActivity under Robolectric with the ScanService stand-in, the trigger
 * pressed once per barcode in -Dbarcodes; prints the rows and the log, writes target/screen.png.
 */
package scanservice;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.miralia.android.mgbarcodesample_unitech_ea630.MainActivity;
import jp.co.miralia.android.mgbarcodesample_unitech_ea630.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanStart {

    @Test
    public void start() throws Exception {
        String[] barcodes = System.getProperty("barcodes", "").trim().split("\\s+");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new ScanService(Arrays.asList(barcodes)).register(activity.getApplicationContext());

        for (String ignored : barcodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 288));
            shadowOf(Looper.getMainLooper()).idle();
        }

        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.txtNo) + "  " + text(row, R.id.txtData) + "  " + text(row, R.id.txtDate));
        }
        File log = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Barcodescan_Log.txt");
        System.out.println("Barcodescan_Log.txt: " + (log.exists() ? Files.readString(log.toPath()) : ""));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
