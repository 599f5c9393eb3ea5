/*
 * Drives MainActivity, opened by Robolectric, as a user would: taps views and checks label text,
 * visibility and the posted notification. Each test gets a screen from openScreen and loses it in
 * leaveScreen, so the fields app, controller and activity are fresh per test. start() must run
 * before any helper that touches the service, because that is where the service is built and
 * bound. Notification checks inflate the notification's RemoteViews and read them like ordinary
 * views. The tempo test reads the audio capture file named by AAUDIO_OUT as raw floats.
 */
package com.project.eternalflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One test for each job of the app, through MainActivity as Robolectric opens it, with the real
 * NotificationService; then the rules those jobs rest on. The test does the host's part: it
 * creates and binds the service, and delivers the intents the activity and notification send.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int SAMPLE_RATE = 48000; // the AAudio stand-in's rate, mono float

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null until start() runs; pressInNotification and the stop-action check in the leaving test
     * use it.
     */
    private NotificationService service;

    @Before
    public void openScreen() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so views and listeners exist before a test clicks
        // anything.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void leaveScreen() {
        // One engine and one EventBus serve the whole JVM: no screen outlives its test.
        if (!activity.isDestroyed()) {
            // The leaving test destroys the screen itself, hence the isDestroyed check before
            // destroying here.
            controller.destroy();
        }
    }

    @Test
    public void launchOpensReadyScreen() {
        assertEquals("Ready", text(R.id.tvOut));
        assertEquals("Start", text(R.id.startButton));
        assertEquals(View.VISIBLE, visibility(R.id.startButton));
        assertEquals(View.VISIBLE, visibility(R.id.bpmBar));
        assertEquals(View.INVISIBLE, visibility(R.id.pauseButton));
        assertEquals(View.INVISIBLE, visibility(R.id.resetButton));
        assertEquals(View.GONE, visibility(R.id.adView));
        assertNull("engine init failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startPlaysAndPostsForegroundNotification() throws Exception {
        start();
        assertEquals("Playing", text(R.id.tvOut));
        assertEquals(View.INVISIBLE, visibility(R.id.startButton));
        assertEquals(View.VISIBLE, visibility(R.id.pauseButton));
        assertEquals(View.VISIBLE, visibility(R.id.resetButton));
        assertNull("engine start failed", ShadowToast.getTextOfLatestToast());
        // Reads the notification the service passed to startForeground while handling the start
        // intent delivered in start().
        assertEquals("EF is playing", notificationText(shadowOf(service).getLastForegroundNotification()));
        // mBound is static and becomes true once bindService hands the activity the binder
        // registered in start().
        assertTrue(MainActivity.mBound);
        // Only a receiver whose filter holds the becoming-noisy action passes; the leaving test
        // checks that the receiver list is empty again.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                r -> r.getIntentFilter().hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
    }

    @Test
    public void pauseAndPlayFlipEngineAndNotification() throws Exception {
        start();
        click(R.id.pauseButton);
        assertEquals("Play", text(R.id.pauseButton));
        assertEquals("Paused", text(R.id.tvOut));
        // Reads the notification under its id from the NotificationManager, so the pause must have
        // reposted it, not only changed the screen.
        assertEquals("EF is paused", notificationText(postedNotification()));
        assertEquals(R.drawable.ic_play, playIcon(postedNotification()));

        click(R.id.pauseButton);
        assertEquals("Pause", text(R.id.pauseButton));
        assertEquals("Playing", text(R.id.tvOut));
        assertEquals("EF is playing", notificationText(postedNotification()));
        assertEquals(R.drawable.ic_pause, playIcon(postedNotification()));
    }

    @Test
    public void resetShowsResettingUntilEngineAnswersAtBarLine() throws Exception {
        start();
        click(R.id.resetButton); // the first bar line is about 2 s away
        // After 300 ms the engine has not reached a bar line yet, so the label must still read
        // Resetting.
        pollFor(300);
        assertEquals("Resetting...", text(R.id.resetButton));
        // Polls for up to 4000 ms in 250 ms steps, idling the main looper each time so the reset's
        // UI update lands; it stops early once the label changes.
        for (int waited = 0; waited < 4000 && text(R.id.resetButton).equals("Resetting..."); waited += 250) {
            pollFor(250);
        }
        assertEquals("Reset", text(R.id.resetButton));

        // While paused the engine answers a reset at once.
        click(R.id.pauseButton);
        click(R.id.resetButton);
        pollFor(300);
        assertEquals("Reset", text(R.id.resetButton));
    }

    @Test
    public void tempoFromSliderSetsLoopTempoAndPauseIsSilent() throws Exception {
        // from is the capture length before Start, so read() returns only the frames this test
        // produced.
        File capture = new File(System.getenv("AAUDIO_OUT"));
        long from = capture.length();
        start();
        SeekBar bpmBar = activity.findViewById(R.id.bpmBar);
        SeekBar.OnSeekBarChangeListener slider = shadowOf(bpmBar).getOnSeekBarChangeListener();
        slider.onStartTrackingTouch(bpmBar); // touched and let go without moving
        assertEquals("118 BPM", text(R.id.tvBpmOut));
        slider.onStopTrackingTouch(bpmBar);
        // setProgress fires onProgressChanged, which updates the label, but no tracking callbacks,
        // so onStopTrackingTouch is called by hand to hand the tempo on.
        bpmBar.setProgress(bpmBar.getMax());
        assertEquals("135 BPM", text(R.id.tvBpmOut));
        slider.onStopTrackingTouch(bpmBar);
        Thread.sleep(2500);
        click(R.id.pauseButton);
        // The pause has 300 ms to take effect, while only the last 200 ms of capture must be
        // silent, which leaves a margin.
        Thread.sleep(300);
        float[] frames = read(capture, from);

        // 48000 / 5 = 9600 frames, the last 0.2 s of capture.
        int silent = SAMPLE_RATE / 5;
        for (int i = frames.length - silent; i < frames.length; i++) {
            assertEquals("sound while paused", 0f, frames[i], 0f);
        }
        // Kicks are the only sounds above 0.5; their onsets are one beat apart.
        int[] onsets = new int[64];
        // quiet = 2400 frames (50 ms): a loud sample starts a new onset only after 2400 frames
        // with no loud sample. Starting lastLoud at -quiet lets a kick at frame 0 count.
        int count = 0, quiet = SAMPLE_RATE / 20, lastLoud = -quiet;
        // The count check stops the scan at 64 onsets, so the array cannot overflow.
        for (int i = 0; i < frames.length && count < onsets.length; i++) {
            if (Math.abs(frames[i]) > 0.5f) {
                if (i - lastLoud >= quiet) {
                    onsets[count++] = i;
                }
                lastLoud = i;
            }
        }
        assertTrue("too few kicks: " + count, count >= 4);
        double beat = SAMPLE_RATE * 60.0 / 135;
        // Only the last three intervals are checked, so kicks played before the new tempo took
        // hold do not count.
        for (int k = count - 3; k < count; k++) {
            // At 135 BPM a beat is 48000 * 60 / 135 ≈ 21333 frames; 2% allows about ±427 frames,
            // roughly ±8.9 ms.
            assertEquals("kick interval", beat, onsets[k] - onsets[k - 1], beat * 0.02);
        }
    }

    @Test
    public void notificationButtonsReachScreenAndContentIntentReturnsToIt() throws Exception {
        start();
        // The button's PendingIntent starts the service; the helper delivers that intent, and the
        // service passes the press on to the screen.
        pressInNotification(R.id.status_bar_play);
        assertEquals("Paused", text(R.id.tvOut));
        assertEquals("Play", text(R.id.pauseButton));
        assertEquals("EF is paused", notificationText(postedNotification()));

        pressInNotification(R.id.status_bar_play);
        assertEquals("Playing", text(R.id.tvOut));
        pressInNotification(R.id.status_bar_reset);
        pollFor(300);
        assertEquals("Resetting...", text(R.id.resetButton));
        // During a reset the notification keeps its playing text.
        assertEquals("EF is playing", notificationText(postedNotification()));

        // getSavedIntent returns the Intent wrapped in the notification's content PendingIntent.
        Intent content = shadowOf(postedNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(content.getComponent(), 0);
        // With singleTask, tapping the notification returns to the running screen instead of
        // stacking a second one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }

    @Test
    public void headphonesUnpluggedPausesAndNeverResumes() throws Exception {
        start();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast is only delivered when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", text(R.id.tvOut));
        // A second noisy event while paused must not toggle playback back on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", text(R.id.tvOut));
    }

    @Test
    public void proPanelOpensFromLogoAfterStartAndLinksToStore() throws Exception {
        click(R.id.efLogoOnScreen);
        // Before Start, a logo tap leaves the panel hidden.
        assertEquals("logo before start", View.GONE, visibility(R.id.adView));

        start();
        click(R.id.efLogoOnScreen);
        assertEquals(View.VISIBLE, visibility(R.id.adView));
        click(R.id.closeAdBtn);
        assertEquals(View.GONE, visibility(R.id.adView));

        int[] entries = {R.id.adDubProBtn, R.id.adTechnoProBtn, R.id.adAcidProBtn};
        String[] apps = {"dub", "techno", "acid"};
        for (int i = 0; i < entries.length; i++) {
            click(entries[i]);
            // Each click records one started activity and this call takes it off the queue, so
            // each loop pass sees its own intent.
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("com.android.vending", store.getPackage());
            assertEquals("https://play.google.com/store/apps/details?id=com.eternalflow." + apps[i] + ".pro",
                    store.getDataString());
        }
    }

    @Test
    public void proPanelShowsOnSeventhAndSeventeenthPress() throws Exception {
        // counter is a private static field that persists across tests in this JVM, so it is
        // zeroed by reflection first.
        Field counter = MainActivity.class.getDeclaredField("counter");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        start();
        for (int press = 1; press <= 17; press++) {
            // Odd presses hit pause/play and even presses hit reset, and both count. The panel is
            // closed after each showing so the next press starts from GONE.
            click(press % 2 == 0 ? R.id.resetButton : R.id.pauseButton);
            boolean shown = press == 7 || press == 17;
            assertEquals("press " + press, shown ? View.VISIBLE : View.GONE, visibility(R.id.adView));
            if (shown) {
                click(R.id.closeAdBtn);
            }
        }
    }

    @Test
    public void backIsDisabled() {
        activity.onBackPressed();
        // Back does not start finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingReleasesEverythingAndStopActionStopsService() throws Exception {
        start();
        File capture = new File(System.getenv("AAUDIO_OUT"));
        controller.destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(MainActivity.mBound);
        // Exactly one service connection was unbound, the one bound in start().
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(EventBus.getDefault().isRegistered(activity));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // If the capture does not grow over 100 ms, the engine stopped writing when the screen was
        // destroyed.
        long size = capture.length();
        Thread.sleep(100);
        assertEquals("engine still playing", size, capture.length());

        Intent stop = new Intent(app, NotificationService.class).setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        // The stop action is delivered straight to the service, as the notification would send it;
        // start id 2 follows the first start's 1.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Presses Start; as a device would, creates and binds the real service and starts it. */
    private void start() throws InterruptedException {
        // Only create() is run; onBind(null) supplies the binder that Robolectric hands to the
        // activity's bindService for this component.
        service = Robolectric.buildService(NotificationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationService.class), service.onBind(null));
        click(R.id.startButton);
        // Robolectric records the start request but does not run it, so the intent is fetched here
        // and passed to onStartCommand by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, started.getAction());
        service.onStartCommand(started, 0, 1);
        // Idling delivers the bind callback and anything the start posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // Robolectric records the binding intent there too
        Thread.sleep(100); // lets the engine's first bar begin, so a reset waits for the next
    }

    /** Clicks a button of the posted notification and delivers the service intent it sends. */
    private void pressInNotification(int id) {
        notificationView(postedNotification()).findViewById(id).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        service.onStartCommand(sent, 0, 2);
    }

    private Notification postedNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // assertNotNull fails the test at once if nothing is posted under this id.
        Notification notification = shadowOf(manager).getNotification(118);
        assertNotNull(notification);
        return notification;
    }

    /** The status_bar layout as the notification shows it. */
    private View notificationView(Notification notification) {
        // apply inflates the RemoteViews into new views on each call, so every check sees the
        // current notification rather than stale views.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String notificationText(Notification notification) {
        TextView text = notificationView(notification).findViewById(R.id.status_bar_artist_name);
        return text.getText().toString();
    }

    private int playIcon(Notification notification) {
        ImageButton play = notificationView(notification).findViewById(R.id.status_bar_play);
        // getCreatedFromResId returns the resource id of the drawable currently set on the play
        // button.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    /** Lets the reset poll run for a while, then delivers what it posted to the main thread. */
    private void pollFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float[] read(File capture, long from) throws Exception {
        try (FileInputStream in = new FileInputStream(capture)) {
            // Skips the bytes written before the test began.
            in.skipNBytes(from);
            byte[] bytes = in.readAllBytes();
            // Frames are 4-byte floats in the platform's native byte order.
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            // Integer division drops a partial trailing frame: 10 bytes give 2 frames and the last
            // 2 bytes are ignored.
            float[] frames = new float[bytes.length / 4];
            buffer.asFloatBuffer().get(frames);
            return frames;
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }
}
