/*
 * Stand-in for the handheld terminal's built-in scan service, a device this machine lacks.
 * It takes the trigger broadcast "unitech.scanservice.software_scankey": scan=true starts a read
 * that broadcasts the next of the barcodes it was given as "unitech.scanservice.data" with extra
 * "text" (no read when none is left); scan=false ends a read that has not yet finished.
 */
package scanservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class ScanService extends BroadcastReceiver {

    private final Queue<String> barcodes = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private final Runnable read = () ->
            context.sendBroadcast(new Intent("unitech.scanservice.data").putExtra("text", barcodes.remove()));

    public ScanService(List<String> barcodes) {
        this.barcodes.addAll(barcodes);
    }

    public void register(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter("unitech.scanservice.software_scankey"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handler.removeCallbacks(read);
        if (intent.getBooleanExtra("scan", false) && !barcodes.isEmpty()) {
            handler.post(read);
        }
    }
}
