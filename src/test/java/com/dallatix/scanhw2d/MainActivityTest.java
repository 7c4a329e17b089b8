/*
 * Drives MainActivity under Robolectric against the com.hsm.barcode Decoder, whose static fields
 * and putBarcode queue let each test feed barcodes and read back engine settings. Helpers launch
 * the activity through the launcher intent and wait for the scan button to turn on as the sign
 * that the engine connected. They then poll the list adapter while idling the main looper, so
 * results posted from other threads are delivered. Decoder state is static and lasts across tests,
 * so fitEngine restores the fitted switch after each one.
 */
package com.dallatix.scanhw2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.hsm.barcode.Decoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void fitEngine() {
        // Runs after every test because missingEngineShowsInitFailAndClosesCleanly sets it false,
        // and connectDecoderLibrary would otherwise throw for every later launch.
        Decoder.fitted = true;
    }

    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume and visible, so the views are bound before a
        // test touches them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity ready() throws Exception {
        MainActivity activity = launch().get();
        // An enabled scan button is taken as the sign that the engine connected, which is not yet
        // true straight after launch.
        await(() -> activity.mMainButtonScan.isEnabled());
        return activity;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each
        // round so posted results arrive; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int rows(MainActivity activity) {
        return activity.mMainLvResult.getAdapter().getCount();
    }

    private static String cell(MainActivity activity, int row, int id) {
        // A null convertView makes the adapter inflate a new row, so the text read reflects the
        // current list, not a recycled view.
        View view = activity.mMainLvResult.getAdapter().getView(row, null, activity.mMainLvResult);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks as a person would: ButterKnife's debouncer takes later clicks only once the looper has run. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scan(MainActivity activity, String barcode, int rowsAfter) throws Exception {
        // Queued as GBK bytes; scanAddsRowsReadAsGbkAndBeeps checks that Chinese text comes back
        // unchanged in the row.
        Decoder.putBarcode(barcode.getBytes("GBK"));
        click(activity.mMainButtonScan);
        await(() -> rows(activity) == rowsAfter);
    }

    @Test
    public void launcherStartsMainActivityWithItsViews() {
        MainActivity activity = launch().get();
        assertTrue(activity.mMainLvResult != null && activity.mMainEdtCount != null && activity.mMainCbAuto != null);
        assertEquals("Scan", activity.mMainButtonScan.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.colorStatusBar), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void engineStartEnablesControlsAndSymbologies() throws Exception {
        MainActivity activity = ready();
        assertEquals(activity.getString(R.string.init_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.mMainCbAuto.isEnabled() && activity.mMainCbLighting.isEnabled());
        assertEquals(5, Decoder.symbologyConfig.Flags);
        assertEquals(1, Decoder.symbologyConfig.Mask);
        assertTrue(Decoder.enabledSymbologies.containsAll(Arrays.asList(100, 17, 15, 10, 3, 8, 4, 9, 6, 11, 49)));
    }

    @Test
    public void missingEngineShowsInitFailAndClosesCleanly() throws Exception {
        // An earlier activity registered its receiver and is still open; this one must not unregister its own.
        ActivityController<MainActivity> first = launch();
        await(() -> first.get().mMainButtonScan.isEnabled());
        Decoder.fitted = false;
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The failure arrives as a toast after the connect attempt throws, so the test waits for
        // it instead of checking right after launch.
        await(() -> activity.getString(R.string.init_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.mMainButtonScan.isEnabled() || activity.mMainCbAuto.isEnabled()
                || activity.mMainCbLighting.isEnabled());
        controller.destroy();
        first.destroy();
    }

    @Test
    public void scanAddsRowsReadAsGbkAndBeeps() throws Exception {
        MainActivity activity = ready();
        scan(activity, "条码一", 1);
        assertEquals("1", cell(activity, 0, R.id.item_tv_id));
        assertEquals("条码一", cell(activity, 0, R.id.item_tv_barcode));
        assertEquals("1", cell(activity, 0, R.id.item_tv_count));
        assertEquals("1", activity.mMainEdtCount.getText().toString());
        // Reads Util's private static SoundPool sp by reflection to confirm the msg sound played
        // for a successful scan.
        SoundPool soundPool = ReflectionHelpers.getStaticField(Util.class, "sp");
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.msg));
        scan(activity, "B-2", 2);
        assertEquals("2", cell(activity, 1, R.id.item_tv_id));
        assertEquals("2", activity.mMainEdtCount.getText().toString());
    }

    @Test
    public void repeatedBarcodeRaisesItsCount() throws Exception {
        MainActivity activity = ready();
        scan(activity, "REPEAT", 1);
        // Here the row count is already 1, so scan returns at once; the next await covers the
        // count cell changing to 2 afterwards.
        scan(activity, "REPEAT", 1);
        await(() -> "2".equals(cell(activity, 0, R.id.item_tv_count)));
        assertEquals(1, rows(activity));
        // The edit field counts distinct rows, not reads, so it stays 1.
        assertEquals("1", activity.mMainEdtCount.getText().toString());
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        MainActivity activity = ready();
        scan(activity, "CLEAR", 1);
        click(activity.findViewById(R.id.main_button_clear));
        // Checked straight after the click and its looper idle, with no polling.
        assertEquals(0, rows(activity));
        assertEquals("0", activity.mMainEdtCount.getText().toString());
    }

    @Test
    public void exitFinishes() {
        MainActivity activity = launch().get();
        click(activity.findViewById(R.id.main_button_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoScansUntilUnticked() throws Exception {
        MainActivity activity = ready();
        activity.mMainCbAuto.setChecked(true);
        assertFalse(activity.mMainButtonScan.isEnabled());
        for (String barcode : new String[] {"A1", "A2", "A3"}) {
            Decoder.putBarcode(barcode.getBytes("GBK"));
        }
        await(() -> rows(activity) == 3);
        // The pause lets the auto loop start another wait on the empty queue, so unticking has a
        // pending decode to stop.
        Thread.sleep(200);
        activity.mMainCbAuto.setChecked(false);
        assertTrue(activity.mMainButtonScan.isEnabled());
        Thread.sleep(300);
        // A4 is queued only after the stop; a fourth row here would mean the stopped loop still
        // read it.
        Decoder.putBarcode("A4".getBytes("GBK"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(activity));
        assertEquals("1", cell(activity, 2, R.id.item_tv_count));
        // A4 is still queued because a stopped wait returns without polling, so one manual scan
        // reads it as the fourth row.
        click(activity.mMainButtonScan);
        await(() -> rows(activity) == 4);
    }

    @Test
    public void lightingSetsLightsMode() throws Exception {
        MainActivity activity = ready();
        activity.mMainCbLighting.setChecked(true);
        // Decoder keeps only the last mode set, so each toggle is checked right after it is made.
        assertEquals(2, Decoder.lightsMode);
        activity.mMainCbLighting.setChecked(false);
        assertEquals(3, Decoder.lightsMode);
    }

    @Test
    public void functionKeysScan() throws Exception {
        MainActivity activity = ready();
        Decoder.putBarcode("K1".getBytes("GBK"));
        // Goes through the app's broadcast path, so this also checks that the receiver is
        // registered for this action.
        app.sendBroadcast(new Intent("android.rfid.FUN_KEY"));
        await(() -> rows(activity) == 1);
        // Two quick presses start one decode, so K3 waits for the next press.
        activity.mKeyReceiver.onReceive(app, null);
        activity.mKeyReceiver.onReceive(app, null);
        Decoder.putBarcode("K2".getBytes("GBK"));
        await(() -> rows(activity) == 2);
        Decoder.putBarcode("K3".getBytes("GBK"));
        // With no decode waiting, K3 stays in the queue and the row count holds at 2 until another
        // key press.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(activity));
        app.sendBroadcast(new Intent("android.intent.action.FUN_KEY"));
        await(() -> rows(activity) == 3);
    }

    @Test
    public void closeUnregistersReceiverAndDisconnects() throws Exception {
        // Closed before the engine connects: the late success must not register the receiver.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        // Gives that activity's late connect time to finish and post its result before the next
        // launch.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MainActivity> controller = launch();
        await(() -> controller.get().mMainButtonScan.isEnabled());
        controller.destroy();
        // Destroy disconnects the engine, and the static connected flag records that.
        assertFalse(Decoder.connected);
        // No KeyReceiver may remain, covering both this activity and the one destroyed before it
        // connected.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof KeyReceiver));
    }
}
