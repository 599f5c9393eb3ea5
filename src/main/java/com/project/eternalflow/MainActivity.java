/*
 * Drives the native audio engine from the main screen. onCreate starts the engine and wires the
 * buttons and the BPM slider, and the first Start press begins playback, starts and binds the
 * notification service, and listens for audio-becoming-noisy broadcasts. Play/pause and reset
 * change native engine state, then ask the bound service to redraw its notification, while
 * notification taps come back as EventBus messages handled on the main thread. A reset is tracked
 * by polling the native reset flag once a second until it clears. The static startState gates the
 * playback controls and the ad panel until playback has started.
 */
package com.project.eternalflow;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One listener serves every clickable view; onClick dispatches on the view ID.
 */
public class MainActivity extends AppCompatActivity implements OnClickListener {

    // Load native library
    static {
        // Runs when the class is first loaded, before onCreate calls startEngine or any other
        // native method below.
        System.loadLibrary("eternalflow");
    }

    TextView tvOut, acidBtn, technoBtn, dubBtn, tvBpmOut; // values output

    LinearLayoutCompat adView; //  ads
    Button pauseButton, resetButton, startButton, adCloseBtn; //  buttons
    ImageView logoBtn; //  headphones logo
    SeekBar bpmBar; // BPM slider

    /**
     * Handle of the repeating reset poll, kept so stopResetUpdate can cancel it before a new one
     * is scheduled or when the screen is destroyed.
     */
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * The first poll comes 100 ms after a reset is requested, then one every 1000 ms.
     */
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;

    // ads activation counter
    private static int counter = 0;
    /**
     * Static; set by the connection callbacks and cleared in onDestroy. communicateToService sends
     * nothing while it is false.
     */
    static boolean mBound; // service is bound
    private boolean mAudioNoisyReceiverRegistered; // audio-noisy receiver is registered
    private final static int backIsDisabled = 1; // back button disabled
    private final String TAG = MainActivity.class.toString();
    /**
     * 0 until Start succeeds, then 1. Being static it outlives an activity instance, which is why
     * onCreate sets it back to 0.
     */
    private static int startState; // engine start state

    NotificationService mService = null; // service is initially set to null
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Created with the activity on the main thread, so tasks posted to it run where views may be
     * changed; the executor above only supplies the timing.
     */
    private final Handler mHandler = new Handler();

    // Refreshes the reset button while a reset is in progress
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateReset();
        }
    };

        // Binding to the service
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // We've bound to NotificationService, cast the IBinder and get the service instance
                NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
                // From here communicateToService can reach the service directly and call
                // handleCommand.
                mService = binder.getService();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Not called on a normal unbindService; onDestroy clears the binding state itself.
                mBound = false;
            }
        };

    // Disconnect detector
    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        // Fires when audio output is about to move to the speaker, such as when
                        // headphones are unplugged. It pauses only if the engine is playing and
                        // Start has succeeded.
                        if (getState() != 0 && startState == 1) {
                            togglePlay();
                        }
                    }
                }
            };


    @Override
    public void onBackPressed() {
        // backIsDisabled is a constant 1, so this always returns and Back is ignored.
        if (backIsDisabled == 1) {
            return;
        }

        super.onBackPressed();
    }

    // Activity creation
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before super.onCreate and setContentView for the theme to apply to this
        // screen's views.
        setTheme(R.style.AppTheme); // back to default theme
        // Passing null instead of savedInstanceState means no saved view state is restored, so the
        // screen always builds from its initial layout.
        super.onCreate(null);

        // An empty array on API levels below 24 or where the call is unsupported; startEngine
        // still receives it.
        int[] cores = getExclusiveCores();
        // A nonzero result means init failed. It is only reported by the toast at the end of
        // onCreate, and the UI is still built.
        int engineResult = startEngine(cores); // starting the engine

        startState = 0;

        setContentView(R.layout.activity_main);

        tvOut = findViewById(R.id.tvOut);
        startButton = findViewById(R.id.startButton);
        resetButton = findViewById(R.id.resetButton);
        pauseButton = findViewById(R.id.pauseButton);
        bpmBar = findViewById(R.id.bpmBar);
        tvBpmOut = findViewById(R.id.tvBpmOut);
        logoBtn = findViewById(R.id.efLogoOnScreen);

        adView = findViewById(R.id.adView);
        adCloseBtn = findViewById(R.id.closeAdBtn);
        dubBtn = findViewById(R.id.adDubProBtn);
        technoBtn = findViewById(R.id.adTechnoProBtn);
        acidBtn = findViewById(R.id.adAcidProBtn);

        // Pause and reset appear only after a successful Start.
        resetButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.GONE);

        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        logoBtn.setOnClickListener(this);
        adCloseBtn.setOnClickListener(this);
        dubBtn.setOnClickListener(this);
        technoBtn.setOnClickListener(this);
        acidBtn.setOnClickListener(this);

        tvOut.setText(R.string.statusReady); // initial output
        startButton.setText(R.string.buttonStart);

        // The listener's initializer writes tvBpmOut while the object is being constructed, so
        // that view must already be looked up before this call.
        bpmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                              // The BPM last computed from the slider;
                                              // onStartTrackingTouch shows it and
                                              // onStopTrackingTouch sends it to the engine.
                                              float new_bpm;

                                              {
                                                  // Starts from the slider's starting position, not 0.
                                                  onProgressChanged(bpmBar, bpmBar.getProgress(), false);
                                              }

                                              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)    {
                                                  // Math
                                                  int seekMax = seekBar.getMax();
                                                  // Maps progress 0..max linearly to 100..135 BPM. For
                                                  // example, progress 50 of max 100 gives 0.5 * 35 +
                                                  // 100 = 117.5, which rounds to 118.
                                                  new_bpm = (float) progress / seekMax;
                                                  new_bpm *= 35;
                                                  new_bpm += 100;

                                                  // Rounding
                                                  new_bpm = Math.round(new_bpm); // new BPM

                                                  // Output (replacing %s symbols with given strings)
                                                  String strBpm = getString(R.string.bpmValue, (int) new_bpm);
                                                  tvBpmOut.setText(strBpm);
                                              }

                                              public void onStartTrackingTouch(SeekBar seekBar)    {
                                                  String strBpm = getString(R.string.bpmValue,
                                                          (int) new_bpm);
                                                  tvBpmOut.setText(strBpm);
                                              }

                                              public void onStopTrackingTouch(SeekBar seekBar)    {
                                                  // The engine receives the BPM only when the drag
                                                  // ends, not on every intermediate progress change.
                                                  setBPM((int) new_bpm);
                                              }
                                          }
        );

        // Shown last, after the UI is built. The screen stays usable, and Start reports its own
        // error if startPlay fails.
        if (engineResult != 0) {
            Toast.makeText(this, "Engine init error", Toast.LENGTH_SHORT).show();
        }
    }

    // Buttons
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pauseButton:
                togglePlay();
                checkAd();
                break;

            case R.id.resetButton:
                // Ignored before Start or while a reset is still pending. Otherwise it sets the
                // native reset flag and polls the button label until the engine clears the flag.
                if (getReset() == 0 && startState == 1) {
                    setReset(1);
                    scheduleResetUpdate();
                }
                checkAd();
                break;

            case R.id.startButton:
                Log.i(TAG, "startState: " + startState);

                // Runs once; after startState is 1, later presses fall through. A failed start sets
                // it back to 0, so Start can be pressed again.
                if (startState == 0) {
                    startState = 1;

                    // Start playing
                    tvOut.setText(R.string.statusStarting);
                    startButton.setVisibility(View.INVISIBLE);
                    if (startPlay() != 0) {
                        Toast.makeText(this, "Engine start error", Toast.LENGTH_SHORT).show();
                        startState = 0;
                        startButton.setVisibility(View.VISIBLE);
                        return;
                    }

                    Log.i(TAG, "engine play started!");
                    tvOut.setText(R.string.statusPlaying);
                    resetButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    // Starting the service before binding gives it a lifetime of its own with the
                    // STARTFOREGROUND action, rather than one tied only to the binding. The bind
                    // then supplies mService for notification updates.
                    startServiceHere(); // starting notification service
                    Intent intent = new Intent(this, NotificationService.class);
                    bindService(intent, mConnection, Context.BIND_AUTO_CREATE); // bind service to this activity
                    // Registered only after playback starts, so the noisy-audio handler has
                    // something to pause.
                    registerAudioNoisyReceiver();
                }
                break;

            case R.id.efLogoOnScreen:
                // The logo opens the ad panel, but showAd ignores the press until playback has
                // started.
                showAd();
                break;

            case R.id.closeAdBtn:
                adView.setVisibility(View.GONE);
                break;

            case R.id.adDubProBtn:
                // Each ad button opens its store listing through goToGplay.
                goToGplay("https://play.google.com/store/apps/details?id=com.eternalflow.dub.pro");
                break;

            case R.id.adTechnoProBtn:
                goToGplay("https://play.google.com/store/apps/details?id=com.eternalflow.techno.pro");
                break;

            case R.id.adAcidProBtn:
                goToGplay("https://play.google.com/store/apps/details?id=com.eternalflow.acid.pro");
                break;


            default:
                break;
        }
    }


    /**
     * counter is static and counts every pause and reset press since the process started. It is
     * checked before the increment, so the panel opens on the 7th and the 17th press and never
     * again once the count passes 16.
     */
    private void checkAd() {
        if (counter == 6 || counter == 16) {
            showAd();
        }
        counter++;
    }

    private void showAd() {
        if (startState == 1) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    private void goToGplay(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // open in the Play Store app
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }


    /**
     * Runs on the main thread through mHandler. When the native flag reads 0 it cancels its own
     * schedule and restores the label; otherwise it shows the resetting label again.
     */
    private void updateReset() { //  Is called periodically while resetting

        if (getReset() == 0) {
            stopResetUpdate();
            resetButton.setText(R.string.buttonReset);
        } else {
            resetButton.setText(R.string.statusResetting);
        }
    }

    private void scheduleResetUpdate() {
        // Cancelling first keeps at most one poll schedule active if a reset is requested again.
        stopResetUpdate();
        // Once onDestroy has shut the executor down, scheduleAtFixedRate would throw
        // RejectedExecutionException, so polling is skipped instead.
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Posts rather than calls updateReset, because this runs on the
                            // executor thread and views may only be changed on the main thread.
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopResetUpdate() {
        if (mScheduleFuture != null) {
            // false lets a poll already running finish and only prevents later runs.
            mScheduleFuture.cancel(false);
        }
    }

    // Handling the notification service
    public void startServiceHere() {
        Intent startIntent = new Intent(this, NotificationService.class);
        // The service reads this action in onStartCommand to show its notification and enter the
        // foreground.
        startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        startService(startIntent);
    }

    public void stopServiceHere() {
        Intent stopIntent = new Intent(this, NotificationService.class);
        stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        // stopService only uses the intent to find the service; the service's onDestroy removes
        // the notification.
        stopService(stopIntent);
    }


    // Play/pause logic
    private void togglePlay() {
        int state = getState();

        // Any nonzero engine state counts as playing, and nothing changes before Start. Each
        // branch updates the engine first, then the labels, then asks the service to redraw the
        // notification.
        if (state != 0 && startState == 1) {
            setState(0);
            pauseButton.setText(R.string.buttonPlay);
            tvOut.setText(R.string.statusPaused);
            communicateToService(Constants.SCOMMAND.PAUSE_ACTION);
        } else if (state == 0 && startState == 1) {
            setState(1);
            pauseButton.setText(R.string.buttonPause);
            tvOut.setText(R.string.statusPlaying);
            communicateToService(Constants.SCOMMAND.PLAY_ACTION);
        }
    }

    /**
     * Receives notification taps relayed by the service. MAIN thread mode delivers them on the
     * main thread so the views can be updated here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        int state = getState();
        int reset = getReset();

        if (event.message.equals(Constants.ACTION.PLAY_ACTION)) {
            // Unlike togglePlay, only state 1 counts as playing, and play taps do nothing while a
            // reset is pending.
            if (state == 1 && reset == 0) {
                setState(0);
                communicateToService(Constants.SCOMMAND.PAUSE_ACTION);
                pauseButton.setText(R.string.buttonPlay);
                tvOut.setText(R.string.statusPaused);
            } else if (state == 0 && reset == 0) {
                setState(1);
                communicateToService(Constants.SCOMMAND.PLAY_ACTION);
                pauseButton.setText(R.string.buttonPause);
                tvOut.setText(R.string.statusPlaying);
            }
        } else if (event.message.equals(Constants.ACTION.RESET_ACTION)) {
            // A reset from the notification works only while playing with no reset pending. It
            // tells the service, shows the playing labels and polls the reset label just as the
            // reset button does.
            if (state == 1 && reset == 0) {
                setReset(1);
                communicateToService(Constants.SCOMMAND.RESET_ACTION);
                pauseButton.setText(R.string.buttonPause);
                tvOut.setText(R.string.statusPlaying);
                scheduleResetUpdate();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, and the check keeps a single
        // registration. It is removed only in onDestroy, so notification taps are still handled
        // while the screen is in the background.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // When activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The engine, its notification service and polling stop before the receiver, the bus and
        // the binding are released.
        stopEngine();
        stopServiceHere();
        stopResetUpdate();
        mExecutorService.shutdown();

        unregisterAudioNoisyReceiver();

        EventBus.getDefault().unregister(this);

        // Unbind from service
        if (mBound) {
            // Unbinding only when bound avoids unbinding a connection that was never made, for
            // example when Start never succeeded.
            unbindService(mConnection);
            mBound = false;
            mService = null;
        }
    }

    protected void communicateToService(String command) {
        // Call a method from the NotificationService.
        if (mBound) {
            if (mService != null) {
                mService.handleCommand(command);
            }
        }
    }

    private int[] getExclusiveCores() {
        // Stays empty and is returned unchanged when the platform call is unavailable below API 24
        // or throws on this device.
        int[] myCores = new int[]{};

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.w(TAG, "getExclusiveCores() not supported." +
                    " Only available on API 24+");
        } else {
            try {
                myCores = Process.getExclusiveCores();
            } catch (RuntimeException re) {
                Log.w(TAG, "getExclusiveCores() is not supported on this device.");
            }
        }
        return myCores;
    }

    /**
     * Registers BroadcastReceiver to track connection to headsets and other
     * devices.
     */
    private void registerAudioNoisyReceiver() {
        // The flag keeps one registration and tells onDestroy whether there is one to remove.
        if (!mAudioNoisyReceiverRegistered) {
            this.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    /**
     * Un-registers AudioNoisyReceiver.
     */
    private void unregisterAudioNoisyReceiver() {
        // Unregistering a receiver that was never registered throws, so the flag guards the call
        // from onDestroy when Start never succeeded.
        if (mAudioNoisyReceiverRegistered) {
            this.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    /* Native methods */

    /**
     * Initializes the audio engine
     */
    private native int startEngine(int[] exclusive);

    /**
     * Starts playback
     */
    private native int startPlay();

    private native float maxBarTime();

    private native float lastBarTime();

    /**
     * Returns reset state
     */
    private native int getReset();

    /**
     * Sets reset state
     */
    private native void setReset(int i);

    /**
     * Returns play state
     */
    private native int getState();

    /**
     * Changes play state
     */
    private native void setState(int i);

    /**
     * Sets BPM
     */
    private native void setBPM(int bpm);

    /**
     * Stops the player and tidy up
     */
    private native void stopEngine();
}
