/*
 * Collects barcode scan results broadcast by a scanner service, shows each as a numbered,
 * timestamped row in a list, and appends the raw text to a log file. Pressing hardware key 288 or
 * 289 broadcasts a trigger that starts scanning, and each result that arrives stops it again. The
 * receiver is registered in onResume and removed in onPause, so results arrive only while the
 * activity is in the foreground. The data list and count are shared by the receiver and the title
 * image's swipe handler, which clears both.
 */
package jp.co.miralia.android.mgbarcodesample_unitech_ea630;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    private ImageView imageView;               //タイトル用ImageView
    private ListView list;                     //読取データ表示用ListView
    /**
     * touchStartX is written on ACTION_DOWN and read on the matching ACTION_UP. count is both the
     * number given to the latest row and the number of rows, because it is reset together with
     * data.clear().
     */
    private int touchStartX,count;              //座標用変数・カウント用変数

    //配列宣言
    private ArrayList<HashMap<String, String>> data;

    //Broadcast用定数IntentFilter宣言
    private final String SCAN_GET_DATA = "unitech.scanservice.data";
    /**
     * Broadcasting this action with a boolean "scan" extra asks the scanner service to start
     * (true) or stop (false) scanning.
     */
    private final String SCAN_TRIGGER = "unitech.scanservice.software_scankey";
    private IntentFilter filter;


    /**
     * 初期処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageView = findViewById(R.id.title);
        list = findViewById(R.id.listView);

        count = 0;
        data = new ArrayList<HashMap<String, String>>();

        //タイトル画像のタッチイベント
        imageView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view,MotionEvent events){
                //ACTION_DOWN
                if(events.getAction() == MotionEvent.ACTION_DOWN){
                    //座標取得
                    int[] loc = new int[2];
                    view.getLocationOnScreen(loc);

                    touchStartX = (int)events.getRawX();
                    // Returning true on ACTION_DOWN lets the view keep receiving the rest of the
                    // gesture; without it the ACTION_UP needed to detect the swipe would not
                    // arrive here.
                    return true;
                    //ACTION_UP(離したとき)
                }else if(events.getAction() == MotionEvent.ACTION_UP){
                    // Only a rightward swipe resets. For example, down at x=100 and up at x=160
                    // gives 60 > 50, while a leftward swipe gives a negative difference and does
                    // nothing.
                    int touchEndX = (int)events.getRawX();

                    //開始座標と終了座標の差が50を超えるなら
                    if(touchEndX - touchStartX > 50){
                        //表示内容をリセット
                        data.clear();
                        count = 0;
                        // A new adapter over the emptied list makes the ListView redraw with no
                        // rows.
                        SimpleAdapter adapter = new SimpleAdapter(MainActivity.this,data,R.layout.list_data,
                                new String[]{"no","data","date"},new int[]{R.id.txtNo,R.id.txtData,R.id.txtDate});
                        list.setAdapter(adapter);
                        list.setSelection(count);
                        //Toast表示
                        Toast.makeText(MainActivity.this, "データをリセットしました", Toast.LENGTH_LONG).show();
                    }

                }
                return false;
            }
        });
    }

    /**
     * スキャンハンドラクラス
     */
    private  BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            // Broadcasts with another action or with no extras are ignored.
            if(SCAN_GET_DATA.equals(action) && bundle != null){
                //スキャン停止
                controlScan(false);
                //読取データを文字列として取得
                String str_data = bundle.getString("text");

                // Empty or missing text still stops the scan but adds no row and leaves count
                // unchanged.
                if (str_data != null && !str_data.equals("")) {
                    //カウント用変数をインクリメント
                    count++;
                    //現在時刻を取得し書式を変更
                    Date now = new Date();
                    // Uses the device's default time zone and locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String nowDate = sdf.format(now);
                    //配列に1行分追加
                    HashMap<String, String> map = new HashMap<String, String>();
                    // count is incremented first, so the first scan is numbered "1".
                    map.put("no", count + "");
                    map.put("data", str_data);
                    map.put("date", nowDate);
                    data.add(map);
                    //表示データを配列の内容に置き換える
                    SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.list_data,
                            new String[]{"no", "data", "date"}, new int[]{R.id.txtNo, R.id.txtData, R.id.txtDate});
                    // The whole list is rebuilt with a fresh adapter on every scan rather than
                    // updated in place.
                    list.setAdapter(adapter);
                    // count equals the row count here, so this asks for the position just past the
                    // newest row.
                    list.setSelection(count);
                    //スキャンログを保存
                    saveLog(str_data);
                }
            }
        }
    };


    /**
     * キーイベントハンドラ
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent events){

        //アクションを取得
        int action = events.getAction();
        //キーが押下されたとき
        if(action == KeyEvent.ACTION_DOWN){
            //KeyCodeを取得
            int keycode = events.getKeyCode();
            //KeyCodeが288、又は289なら
            if(keycode ==  288 || keycode ==  289){
                //スキャン実行
                controlScan(true);
                // Consuming the key press keeps the trigger keys from reaching other handlers.
                // Their key releases are passed on to super.
                return true;
            }
        }
        return super.dispatchKeyEvent(events);
    }

    /**
     * スキャン実行メソッド
     */
    private void controlScan(boolean scan){

        Bundle bd = new Bundle();
        Intent intent = new Intent();

        //引数をBundleデータとしてセット
        bd.putBoolean("scan", scan);
        //Scan Triggerインテント
        intent.setAction(SCAN_TRIGGER).putExtras(bd);

        //Broadcast送信
        sendBroadcast(intent);


    }

    /**
     * スキャンログ出力メソッド
     */
    private void saveLog(String scanData){

        //保存先フォルダ取得
        final Context context = getApplicationContext();
        File outputFolder = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        //保存ファイル名をセット
        File saveFile = new File(outputFolder,"Barcodescan_Log.txt");

        //テキストファイルに書き出し
        try (FileWriter fw = new FileWriter(saveFile, true)){

            // FileWriter appends, so the file keeps every scan, one per line.
            fw.write(scanData + "\n");
        } catch (IOException e) {
            // A write failure is only printed; the scan stays in the on-screen list.
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        //フィルター生成
        filter = new IntentFilter();
        // The filter is rebuilt on every resume and matches only the scan-result action.
        filter.addAction(SCAN_GET_DATA);

        //レシーバ登録
        registerReceiver(scanReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Scans broadcast while the activity is paused are not received.
        super.onPause();

        //レシーバ解除
        unregisterReceiver(scanReceiver);
    }
}
