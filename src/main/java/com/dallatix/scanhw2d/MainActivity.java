/*
 * Runs a barcode-scanning screen: on creation it builds a worker pool, connects the Decoder on a
 * pool thread and reports the outcome to MyHandler on the main thread, which enables the controls
 * and registers KeyReceiver only after a successful connect. Each scan() call hands one blocking
 * decode to the pool, guarded by isScanning so only one decode is pending at a time, and posts any
 * decoded text back through MyHandler. The handler merges the text into mBarcodeResults, counting
 * repeats instead of adding rows, and plays a sound. In auto mode a pool thread keeps calling
 * scan() while flagRun stays true.
 */
package com.dallatix.scanhw2d;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.hsm.barcode.DecodeResult;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.SymbologyConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    private Toast mToast;

    @BindView(R.id.main_button_scan)
    Button mMainButtonScan;

    @BindView(R.id.main_cb_auto)
    CheckBox mMainCbAuto;

    @BindView(R.id.main_cb_lighting)
    CheckBox mMainCbLighting;

    @BindView(R.id.main_lv_result)
    ListView mMainLvResult;

    @BindView(R.id.main_edt_count)
    EditText mMainEdtCount;

    private MainLvAdapter mMainLvAdapter;

    private ArrayList<BarcodeResult> mBarcodeResults;
    /**
     * Message codes for mHandler: connect succeeded, connect failed, and a decoded barcode carried
     * in msg.obj.
     */
    private int flagInitSuccess = 1001;
    private int flagInitFail = 1002;
    private int flagScanUpdate = 1003;

    /**
     * Built during activity construction on the main thread, so its messages are handled on the
     * main thread, where views may be touched.
     */
    private MyHandler mHandler = new MyHandler(this);

    private Decoder mDecoder;
    /**
     * Set under scan()'s lock but cleared by a pool thread without it, hence volatile.
     */
    private volatile boolean isScanning = false;
    /**
     * One result object reused by every decode; the isScanning guard keeps two workers from
     * filling it at once.
     */
    private DecodeResult mDecodeResult;
    private TimerTask mTimerTask;
    /**
     * Loop condition for mTimerTask; cleared when auto is unchecked and in onDestroy.
     */
    private boolean flagRun = false;
    private ExecutorService mExecutorService;
    /**
     * Set by MyHandler right after registration, so onDestroy only unregisters a receiver that was
     * registered.
     */
    boolean isRegistered = false;
    KeyReceiver mKeyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be bound before initLogic and initView use them.
        ButterKnife.bind(this);

        // Order matters: initUtils creates the decoder, pool, list and receiver that initLogic and
        // initView rely on.
        initUtils();
        initLogic();
        initView();
    }

    @Override
    protected void onDestroy() {
        try {
            if (mKeyReceiver != null && isRegistered) {
                unregisterReceiver(mKeyReceiver);
            }
            // Stops the auto loop before the decoder is disconnected; a disconnect error is logged
            // and super.onDestroy still runs.
            flagRun = false;
            mDecoder.disconnectDecoderLibrary();
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * KeyReceiver calls this directly with the scan button, so key presses follow the same path.
     */
    @OnClick({R.id.main_button_exit, R.id.main_button_scan, R.id.main_button_clear})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.main_button_exit:
                finish();
                break;
            case R.id.main_button_scan:
                scan();
                break;
            case R.id.main_button_clear:
                // After clearing, the count field shows 0 and new row ids restart at 1, since ids
                // come from the list size.
                mBarcodeResults.clear();
                mMainLvAdapter.notifyDataSetChanged();
                mMainEdtCount.setText(String.valueOf(mBarcodeResults.size()));
                break;
            default:
                break;
        }
    }

    private void initUtils() {
        mDecodeResult = new DecodeResult();
        mDecoder = new Decoder();

        // Loads the sound that MyHandler plays via Util.play for each result.
        Util.initSoundPool(this);
        mBarcodeResults = new ArrayList<>();
        ThreadFactory threadFactory = Executors.defaultThreadFactory();

        // Keeps 3 core threads, adds threads up to 200 only once the 1024-slot queue is full, and
        // then throws RejectedExecutionException; extra idle threads end at once because
        // keep-alive is 0.
        mExecutorService = new ThreadPoolExecutor(3, 200, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1024), threadFactory, new ThreadPoolExecutor.AbortPolicy());
        // Run as a plain Runnable on the pool, not on a timer: it calls scan() every 100 ms until
        // flagRun is false, and scan() returns at once while a decode is pending, so the loop only
        // polls.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                while (flagRun) {
                    try {
                        scan();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Created here but registered by MyHandler only after the decoder connects.
        mKeyReceiver = new KeyReceiver(this);
    }

    private void initLogic() {
        // Connecting blocks, so it runs on the pool; the outcome goes to mHandler because views
        // may only change on the main thread.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mDecoder.connectDecoderLibrary();//开启系统扫描引擎
                    // Runs only after a successful connect; its own errors are logged inside, so
                    // success is still reported.
                    settingPara();
                    mHandler.sendEmptyMessage(flagInitSuccess);
                } catch (DecoderException e) {
                    mHandler.sendEmptyMessage(flagInitFail);
                    e.printStackTrace();
                }
            }
        });

        mMainCbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        // Manual scanning is disabled while the auto loop runs.
                        mMainButtonScan.setEnabled(false);
                        flagRun = true;
                        // Each check submits a new loop task to the pool.
                        mExecutorService.execute(mTimerTask);
                    } else {
                        flagRun = false;
                        mDecoder.stopScanning();
                        mMainButtonScan.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mMainCbLighting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        // The box state selects one of two decoder light modes; an error is only
                        // logged.
                        mDecoder.setLightsMode(2);
                    } else {
                        mDecoder.setLightsMode(3);
                    }
                } catch (DecoderException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the pool thread right after connect: sets one symbology config, then enables a fixed
     * list of symbology ids; all calls share one try block, so a failure on any call is logged and
     * skips the rest of the list.
     */
    void settingPara() {
        try {
            SymbologyConfig symbologyCfg = new SymbologyConfig(10);
            symbologyCfg.Flags = 5;
            symbologyCfg.Mask = 1;
            mDecoder.setSymbologyConfig(symbologyCfg);
            // 开启所需的条码格式解码
            mDecoder.enableSymbology(100);
            mDecoder.enableSymbology(17);
            mDecoder.enableSymbology(15);
            mDecoder.enableSymbology(10);
            mDecoder.enableSymbology(3);
            mDecoder.enableSymbology(8);
            mDecoder.enableSymbology(4);
            mDecoder.enableSymbology(9);
            mDecoder.enableSymbology(6);
            mDecoder.enableSymbology(11);
            mDecoder.enableSymbology(49);
        } catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private void showToast(String content) {
        if (mToast == null) {
            mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(content);
            mToast.show();
        }
    }

    private void initView() {
        // 获取Window实例
        Window window = getWindow();
        // 修改状态栏颜色
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatusBar));
        // The adapter wraps the same list object, so later list changes only need
        // notifyDataSetChanged.
        mMainLvAdapter = new MainLvAdapter(mBarcodeResults);
        mMainLvResult.setAdapter(mMainLvAdapter);
    }

    /**
     * Starts one background decode unless isScanning is set. The flag is set here, before the
     * worker starts, and the worker clears it after the wait.
     */
    private synchronized void scan() {
        if (!isScanning) {
            isScanning = true;
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits up to 3000 ms and fills mDecodeResult. A failure is logged and
                        // clears the length, so an earlier barcode is not reported again.
                        mDecoder.waitForDecodeTwo(3000, mDecodeResult);
                    } catch (DecoderException e) {
                        mDecodeResult.length = 0;
                        e.printStackTrace();
                    }
                    // A length of 0, from a timeout or a caught failure, posts nothing.
                    if (mDecodeResult.length > 0) {
                        try {
                            byte[] barcodeBytes = mDecoder.getBarcodeByteData();//获取解码结果字节数据
                            // Bytes are decoded as GBK; an unsupported-charset error falls into
                            // the catch below and drops this result.
                            String barcode = new String(barcodeBytes, "GBK");
                            // The list is changed only on the main thread, so the text travels
                            // there by message.
                            Message message = new Message();
                            message.obj = barcode;
                            message.what = flagScanUpdate;
                            mHandler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared after the result is handled, so the next scan() call can start a new
                    // decode.
                    isScanning = false;
                }
            });
        }
    }

    /**
     * Static, with a WeakReference, so queued messages don't keep a finished activity reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MainActivity> mWeakReference;

        MyHandler(MainActivity activity) {
            this.mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mWeakReference.get();
            super.handleMessage(msg);
            // Drops messages that arrive after the activity is gone, such as a decode that
            // finishes after exit.
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            if (msg.what == activity.flagInitSuccess) {
                //初始化成功
                activity.showToast(activity.getString(R.string.init_success));
                // Controls become usable only here, once the decoder is connected and configured.
                activity.mMainButtonScan.setEnabled(true);
                activity.mMainCbAuto.setEnabled(true);
                activity.mMainCbLighting.setEnabled(true);

                IntentFilter filter = new IntentFilter();
                filter.addAction("android.rfid.FUN_KEY");
                filter.addAction("android.intent.action.FUN_KEY");
                // Registering only now means key broadcasts cannot start a scan before the decoder
                // is ready.
                activity.registerReceiver(activity.mKeyReceiver, filter);
                activity.isRegistered = true;
            } else if (msg.what == activity.flagInitFail) {
                //初始化失败
                activity.showToast(activity.getString(R.string.init_fail));
            } else if (msg.what == activity.flagScanUpdate) {
                String barcode = (String) msg.obj;
                activity.addToListAndUpdate(barcode);
                Util.play();
            }
        }
    }

    /**
     * Finds rows by exact text with a linear search. A repeat raises the stored string count:
     * scanning "ABC" three times leaves one row with count "3". A new row gets id size+1, so the
     * third distinct code gets "3". The count field shows distinct rows and is not updated on
     * repeats.
     */
    private void addToListAndUpdate(String barcode) {
        for (BarcodeResult b : mBarcodeResults) {
            if (b.getBarcode().equals(barcode)) {
                int count = Integer.parseInt(b.getCount());
                b.setCount(String.valueOf(count + 1));
                mMainLvAdapter.notifyDataSetChanged();
                return;
            }
        }

        BarcodeResult barcodeResult = new BarcodeResult();
        barcodeResult.setId("" + (mBarcodeResults.size() + 1));
        barcodeResult.setBarcode(barcode);
        barcodeResult.setCount("1");
        mBarcodeResults.add(barcodeResult);
        mMainLvAdapter.notifyDataSetChanged();
        mMainEdtCount.setText(String.valueOf(mBarcodeResults.size()));
    }
}
