/*
 * Full-screen player screen that plays one entry from a list of file paths passed in the launching
 * intent, using either the native or the system engine behind BaseMediaPlayer, each drawn on its
 * own SurfaceView. Nothing plays until a surface exists: surfaceCreated runs a message through
 * mEventHandler, which creates the player, applies the subtitle settings and starts asynchronous
 * preparation. Player callbacks become Handler messages, so all UI work runs on the main thread.
 * Once the player is prepared, the controls are filled in, playback starts, the controller popup
 * is attached and a self-rescheduling progress message drives the seek bar. Stop, back, previous
 * and next all go through destroyMediaPlayer, and mCurrentState, set before that call, tells the
 * completion message whether to finish the screen or open the new file_path. Most of the playback
 * state lives in static fields, so it outlives a single instance of this activity.
 */
package com.dalvitra.share.viewerengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvitra.share.R;
import com.dalvitra.share.nativeplayer.BaseMediaPlayer;
import com.dalvitra.share.nativeplayer.MNativePlayer;
import com.dalvitra.share.nativeplayer.MSystemPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedList;

// 미디어 플레이어
public class MediaPlayerActivity extends Activity implements
        BaseMediaPlayer.OnPlayerPlayingListener, BaseMediaPlayer.OnErrorListener,
        BaseMediaPlayer.OnPreparedListener, BaseMediaPlayer.OnProgressUpdateListener,
        BaseMediaPlayer.OnVideoSizeChangedListener, BaseMediaPlayer.OnCompletionListener,
        BaseMediaPlayer.OnBufferingUpdateListener, BaseMediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    static final String LOGTAG = "player_sdk";    
    /**
     * Audio-only background image. It is decoded here in InitControls and decoded again on every
     * DrawAudioBackground call.
     */
    private static Bitmap mBackImage = null;
    /**
     * Recomputed in resetControlWidget. It is true only when subtitles are enabled, the media has
     * video and it carries at least one subtitle track, and it decides whether the GL subtitle
     * overlay is visible.
     */
    private static boolean mUsingSubtitleSurface = true; 
    /**
     * changeSurfaceSize writes screenWidth, screenHeight and controlHeight, and getMediaInfo
     * writes video_width and video_height; being static, they keep the last file's values.
     */
    private static int screenWidth = 0, screenHeight = 0,
                controlHeight = 0, video_width = 0, video_height = 0;
    private static long bitrate = 0;
    private static int showInfoWindow = 0;
    private static int audio_stream_count = 0, sub_stream_count = 0;
    /**
     * controller_width follows the display width and is refreshed on rotation by resetControlBar,
     * while controller_height is the height of the ctrlpanel bitmap.
     */
    private static int controller_width = 0, controller_height = 0;
    private static String tempstr = null;
    private static int seek_interval = 0;
    private static boolean show_subtitle = true;
    /**
     * video_mode is static, so the chosen aspect mode carries over to the next file and to a new
     * instance of the screen.
     */
    private static int audio_stream_index = 0, sub_stream_index = 0;
    /**
     * Holds one of the five state constants below. It is written just before destroyMediaPlayer,
     * reset to PLAYER_NO_STATE by createMediaPlayer, and read by the completion message to choose
     * between finishing, opening another file or doing nothing.
     */
    private int mCurrentState;
    private static final int PLAYER_NO_STATE = 0x0;
    private static final int PLAYER_CLOSED = 0x1;
    private static final int NEXT_FILE_PLAY = 0x2;
    private static final int PREV_FILE_PLAY = 0x3;    
    private static final int PLAYER_INTERRUPTED = 0x4;
    private static boolean is_select_done = true;
    // 비디오 플레이어 모드 
    private static int playState = 0;
    // PLAYER_MODE : 1 = ANDROID, 0 = VPlayer Engine
    private int player_mode;
    
    // ASPECT_MODE : 3가지 모드 (full, none, fit)
    private static int video_mode = 0;
    private static int audio_mode = 0;
    /**
     * First argument of mmGetCodecName, selecting whether the video or the audio codec name is
     * returned.
     */
    private static final int V_CODEC_NAME = 0;
    private static final int A_CODEC_NAME = 1;
    
    // SUBTITLE
    private static final float SUBTITLE_DISPLAY_Y = 1f;
    private static final int SUBTITLE_SLEEPTIME = 300;
    /**
     * encoding_mode is pushed into every new player by setPlayerEnvironment, while the codec and
     * demuxer names are filled by getMediaInfo once a file is prepared.
     */
    private static String encoding_mode, audio_codec, video_codec, demuxer_name;
    private static int audio_channel, audio_samplerate;
    /**
     * Set in InitPlayerProperty and copied into each new player by setPlayerEnvironment; a
     * subtitle_background of 0 also makes the subtitle back alpha 0.
     */
    private static int text_size, text_color, subtitle_background;
    // DEFAULT_CHARACTER_SET : EUC-KR
    private static final int NO_BORDER = -1, SEEK_FROM_CURRENT = 0,
                                SEEK_FROM_FIRST = 1;
    public static LinkedList<File> playList = null;
    /**
     * The entry of filepath_array at file_index, handed to mmSetDataSource. It is null when the
     * intent extras could not be read.
     */
    private static String file_path = null;
    /**
     * Comes from the "file_path" string-array extra, and file_count is its length.
     */
    private static String[] filepath_array = null;
    /**
     * playedtime is the start position for the next player, in the same unit as
     * mmGetCurrentPosition, which the time display treats as whole seconds. It is set from the
     * played_time extra, saved when a surface is lost, and reset to 0 by previous and next.
     */
    private static int file_index = 0, file_count = 0, file_type = 0,
                       curPos = 0, playedtime = 0;
    private static boolean isMediaFile = true;
    /**
     * One of IS_ONE_FILE, IS_START_FILE, IS_END_FILE or NO_BORDER. The previous and next buttons
     * read it to decide whether they may move through the list, and they update it after each
     * move.
     */
    private static int isBorderFile = 0;
    private static final int IS_START_FILE = 1, IS_ONE_FILE = 0,
                                IS_END_FILE = 2;
    private static int back_color = 0, back_alpha = 0;    
    
    /**
     * Toggled by the play button. While it is true, the progress message does not treat a player
     * that is not playing as finished.
     */
    private boolean isPaused;
    
    /**
     * The current player, or null between destroyMediaPlayer and the next createMediaPlayer. Most
     * handler cases and callbacks dereference it directly.
     */
    private BaseMediaPlayer mMediaPlayer = null;    
    /**
     * Transparent GL overlay stacked above the video, drawn by SubtitleRender; it is visible only
     * when mUsingSubtitleSurface is true.
     */
    private GLSurfaceView mGlSurfaceSubtitleView = null;
    private SubtitleRender mSubtitleRender = null;
    /**
     * Only the surface matching player_mode is made visible (see selectMediaPlayer), so only that
     * surface's callbacks create players.
     */
    private SurfaceView mSurfaceViewNative, mSurfaceViewSystem;
    private SurfaceHolder mSurfaceHolderNative, mSurfaceHolderSystem;
    private TextView tv_playing_file_name = null;
    private View mViewMessage;
    
    /**
     * mMediaPlayerLoaded is set by the prepared message, and mMediaPlayerStarted is set once
     * mmStart has been called. destroyMediaPlayer and the previous and next buttons clear both,
     * and the surface callbacks use them to tell a running player from one that is still
     * preparing.
     */
    private boolean mMediaPlayerLoaded = false;
    private boolean mMediaPlayerStarted = false;
    private ProgressBar mProgressBarPreparing;
    /**
     * Inflated once and reused as the content of every PopupWindow that startMediaPlayer creates.
     */
    private View controlView = null;
    /**
     * Null until the first successful start. It is hidden by shrinking its height to 0 rather than
     * by dismissing it, and it is dismissed only when the player is created or destroyed.
     */
    private PopupWindow controllerPopupWindow = null; 
    private SeekBar seekBar = null;
    private TextView durationTextView = null;
    private TextView playedTextView = null;
    private ImageButton btn_mode = null;
    private ImageButton btn_prev = null;
    private ImageButton btn_backward = null;
    private ImageButton btn_play = null;
    private ImageButton btn_forward = null;
    private ImageButton btn_next = null;
    private ImageButton btn_stop = null;
    /**
     * True while the popup is at full controller height; showController and hideController act
     * only when this flag says a change is needed.
     */
    private boolean isControllerShow = false;
    /**
     * Only the height of this bitmap is used, as controller_height.
     */
    private Bitmap bmp_ctrlback = null; 
    private GestureDetector mGestureDetector = null;   
    /**
     * Copy of mmIsAudioOnly: 1 for audio-only media and 0 otherwise. It selects the file_type
     * result extra, which is 2 for video and 1 for audio.
     */
    private int isAudioPlay = 0;    
    /**
     * Built in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper; every player callback and timer in this class goes through it.
     */
    private Handler mEventHandler;    
    /**
     * Set while the error dialog from onError is up and cleared when the dialog is dismissed or
     * fails to show.
     */
    private boolean errorFlag = false;
    
    // 배터리 정보 및 전화 수신 처리
    private static boolean show_battery;    
    private PhoneStateListener mPhoneStateListener = null; 
    private TelephonyManager mTelephonyManager = null;
    private static boolean bPhoneCall = false;
    /**
     * Battery actions. They are registered with mReceiver only in startMediaPlayer, and only when
     * show_battery is true.
     */
    private IntentFilter mFilter;
    PowerManager.WakeLock mWakeLock;
    private SharedPreferences mPref;    

    /**
     * The order of these calls matters: InitPlayerProperty must set file_count and file_index
     * before InitControls enables the previous and next buttons, mEventHandler must exist before
     * any surface callback dispatches to it, and selectMediaPlayer hides the unused SurfaceView so
     * that only the visible one creates a surface and a player.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOGTAG, "MediaPlayerActivity OnCreate");
        setContentView(R.layout.media_player);

        // Native Player
        player_mode = BaseMediaPlayer.PLAYER_NATIVE_MODE;
        InitPlayerProperty();        
        initSystemState();
        InitHandleEvent();   
        InitControls();        
        selectMediaPlayer();
    }


    /**
     * Releases whatever player is still held, removes the call-state listener and turns
     * keep-screen-on off for the holder of the active mode.
     */
    @Override
    protected void onDestroy() {
        // A player still preparing, or left by the error path, is released here.
        if (mMediaPlayer != null) {
            mMediaPlayer.mmSetDisplay(null);
            mMediaPlayer.mmRelease();
            mMediaPlayer = null;
        }
        // The call-state listener goes with the screen.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if(player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
            mSurfaceHolderSystem.setKeepScreenOn(false);
        } else {
            mSurfaceHolderNative.setKeepScreenOn(false);
        }
        super.onDestroy();
    }    
    
    /**
     * The back key is always consumed and never passed to super, so it does not finish the screen
     * by itself. Once a player is loaded, it marks the state PLAYER_CLOSED and destroys the
     * player, which leaves finishing to the completion message; before loading, a back press does
     * nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMediaPlayerLoaded) {
                Log.d(LOGTAG, "Back Button Pressend after MediaPlayer Start");
                mCurrentState = PLAYER_CLOSED;
                destroyMediaPlayer(player_mode);
            }
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Prepares the battery filter used by startMediaPlayer and registers a call-state listener
     * with TelephonyManager; onDestroy unregisters that listener with LISTEN_NONE.
     */
    private void initSystemState() {
        
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        mFilter.addAction(Intent.ACTION_BATTERY_LOW);
        mFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        
        mPhoneStateListener = new PhoneStateListener() {
            // incomingNumber변수는 들어오고 있는 전화번호를 
            // 유지하고 있는 String변수
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Only the ringing state changes anything, by setting bPhoneCall; the idle and
                // off-hook states are just logged.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // 벨이 울리는 상태 (=전화 옴)
                    bPhoneCall = true;
                    Log.d(LOGTAG, "Phone State : Call State Ringing...");
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    Log.d(LOGTAG, "Phone State : Call State IDLE...");
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // 전화 걸고 받은 상태
                    Log.d(LOGTAG, "Phone State : Call State OFFHOOK...");
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }


    
    // 화면 회전 방향 처리 
    private int getScreenOrientation() {
        // Maps the current rotation to an ActivityInfo orientation constant, allowing for devices
        // whose natural orientation is landscape. Example: a phone held upright at ROTATION_0
        // reports 720x1280, so the flag is false and the result is portrait. The same phone at
        // ROTATION_90 reports 1280x720, the flag becomes true and is flipped back to false, and
        // the result is landscape.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 0
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        Display display = manager.getDefaultDisplay();
        int rotation = getScreenRotation();
        int width = display.getWidth();
        int height = display.getHeight();
        
        boolean standard_orientation;
        if(width > height) standard_orientation = true;
        else standard_orientation = false;
        
        // 90도/270도 회전 상태이면 기본 방향을 반대로 본다.
        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            standard_orientation = !standard_orientation;
        }
        
        if(standard_orientation) {
            switch(rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                // Below Froyo there is no reverse landscape constant, so in this case the initial
                // landscape value is kept.
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.FROYO)
                    orientation = 
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                orientation = (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.FROYO) ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }
        } else {
            switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                 break;
            }
        }
        
        return orientation;
    }

    /**
     * On Froyo and later it calls Display.getRotation through reflection, and any failure there is
     * swallowed, leaving ROTATION_0. Older systems use getOrientation instead.
     */
    private int getScreenRotation() {
        int rotation = Surface.ROTATION_0;
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                Method getRotation = display.getClass().getDeclaredMethod("getRotation");
                rotation = (Integer) getRotation.invoke(display);
            } catch (Exception e) {
            }
        } else {
            rotation = display.getOrientation();
        }
        
        return rotation;
    }
    
    
    /**
     * Fixed defaults come first, then the intent extras. Any exception, such as a null extras
     * Bundle, a missing array or a file_index outside the array, leaves file_path null while
     * fields assigned before the failure keep their values. For example, index 3 with two paths
     * sets file_count to 2 and then fails. getInt returns 0 for a missing key, so playedtime
     * starts at 0 when no played_time extra is given.
     */
    private void InitPlayerProperty() {
        // VideoPlayer 설정값 초기화 
        seek_interval = 10;
        
        // Encoding modifing
        encoding_mode = "EUC-KR";
        text_size = 4;
        text_color = 0;
        subtitle_background = 0;
        show_battery = false;
        show_subtitle = true;
        
        // Property 정보 받은 항목 예외 처리
        Bundle extras = getIntent().getExtras();
        try {
            filepath_array = extras.getStringArray("file_path");            
            file_index = extras.getInt("file_index");            
            file_type = extras.getInt("file_type");
            playedtime = extras.getInt("played_time");
            file_count = filepath_array.length;
            file_path = filepath_array[file_index];
            Log.d(LOGTAG, "InitProperty Data : " + file_path);   
        } catch (Exception e) {
            file_path = null;
        }
    }
    
    /**
     * A single handler serves surface creation, player callbacks, the progress loop, controller
     * hiding and rotation, keyed by the numeric codes named in the case comments.
     */
    private void InitHandleEvent() {
        mEventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // It arrives synchronously from surfaceCreated through dispatchMessage. The
                // surface is sized to the full display until a video size is known.
                case 12289: // SURFACE_CREATED_NATIVE
                    Log.d(LOGTAG, "Native Surface Created");
                    createMediaPlayer(BaseMediaPlayer.PLAYER_NATIVE_MODE, file_path,
                            mSurfaceHolderNative);
                    initSurfaceSize(mSurfaceViewNative);                    
                    break;
                    
                case 12290: // SURFACE_CREATED_SYSTEM
                    Log.d(LOGTAG, "System Surface Created");
                    createMediaPlayer(BaseMediaPlayer.PLAYER_SYSTEM_MODE, file_path,
                            mSurfaceHolderSystem);
                    initSurfaceSize(mSurfaceViewSystem);
                    break;
                    
                case 16385: // MEDIA_PLAYER_PREPARED
                    Log.d(LOGTAG, "MEDIA_PLAYER_PREPARED");
                    // The class-name checks match only MSystemPlayer or MNativePlayer exactly. Any
                    // other type leaves mMediaPlayerLoaded false, and startMediaPlayer then does
                    // nothing. In native mode the controller stays collapsed until the surface is
                    // touched.
                    if (isMSystemPlayer(msg.obj)
                            || isMNativePlayer(msg.obj)) {
                        mMediaPlayerLoaded = true;
                    } 
                    startMediaPlayer();
                    if (player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
                        showController();
                        hideControllerDelay();
                    }
                    break;
                    
                case 16388: // MEDIA_PLAYER_COMPLETION
                    Log.d(LOGTAG, "MEDIA_PLAYER_COMPLETION !!!");
                    // A file that plays to its end still carries PLAYER_NO_STATE from
                    // createMediaPlayer, so natural completion ends the screen with RESULT_OK
                    // rather than moving to the next file.
                    if (mCurrentState == PLAYER_CLOSED
                            || mCurrentState == PLAYER_NO_STATE) {
                        Intent returnIntentComplete = new Intent();
                        returnIntentComplete.putExtra("file_type", (isAudioPlay == 0) ? 2 : 1);
                        setResult(RESULT_OK, returnIntentComplete);
                        finish();
                    } else if (mCurrentState == NEXT_FILE_PLAY
                            || mCurrentState == PREV_FILE_PLAY) {
                        // For previous or next, file_path already points at the new entry and
                        // playedtime is 0, so the new player opens that file from its start on the
                        // same surface.
                        if (player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
                            createMediaPlayer(BaseMediaPlayer.PLAYER_SYSTEM_MODE, file_path,
                                    mSurfaceHolderSystem);
                        } else {
                            createMediaPlayer(BaseMediaPlayer.PLAYER_NATIVE_MODE,
                                    file_path, mSurfaceHolderNative);
                        }
                        btn_play.setImageResource(R.drawable.button_pause);

                        hideControllerDelay();

                        if (player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
                            // The new player has only begun preparing, so if it reports no video
                            // size yet, changeSurfaceSize falls back to the display size.
                            changeSurfaceSize(mMediaPlayer,
                                    mSurfaceViewSystem, video_mode);
                        } else {
                            changeSurfaceSize(mMediaPlayer,
                                    mSurfaceViewNative, video_mode);
                        }
                    } else {
                        Log.d(LOGTAG, "MEDIA_PLAYER, Closed, Interrupted Mode");
                    }
                    break;
                    
                // Finishes right away with RESULT_OK and the file_type extra, without waiting for
                // the dialog that onError put up.
                case 16389: // MEDIA_PLAYER_ERROR
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("file_type", (isAudioPlay == 0) ? 2 : 1);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;
                    
                case 16392: // MEDIA_PLAYER_VIDEO_SIZE_CHANGED
                    Log.d(LOGTAG, "MEDIA_PLAYER_VIDEO_SIZE_CHANGED Handler");
                    // arg1 and arg2 carry the width and height given to
                    // onVideoSizeChangedListener; DrawAudioBackground sends 0 and 0 here for
                    // system-mode audio.
                    BaseMediaPlayer mp = (BaseMediaPlayer) msg.obj;
                    int vw = msg.arg1;
                    int vh = msg.arg2;

                    // 미디어가 정확하게 Video Size를 가져오지 못할시 동영상 파일이 나와야 하는
                    // 부분에 Black 만 나오게 된다.
                    if (vw > 0 && vh > 0) {
                        SurfaceView surface = null;
                        if (player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
                            surface = mSurfaceViewSystem;
                        } else {
                            surface = mSurfaceViewNative;
                        }
                        changeSurfaceSize(mp, surface, video_mode);
                    } else {
                        // Polls every 100 ms, without holding up the main thread, until the player
                        // reports a real video size. Audio-only media, and a player that is gone,
                        // leave at once.
                        if (mp != mMediaPlayer || mp.mmIsAudioOnly() == 1)
                            break;

                        // Message.obtain(msg) reposts a copy, because the message being handled is
                        // recycled once handleMessage returns.
                        vw = mp.mmGetVideoWidth();
                        vh = mp.mmGetVideoHeight();
                        if (vw <= 0 || vh <= 0) {
                            mEventHandler.sendMessageDelayed(Message.obtain(msg), 100);
                            break;
                        }
                        // When a real size finally appears, the player is also sought to
                        // playedtime from the start of the file, then the surface is fitted to the
                        // size.
                        mp.mmSeekTo(playedtime, SEEK_FROM_FIRST);
                        SurfaceView surface = null;
                        if (player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
                            surface = mSurfaceViewSystem;
                        } else {
                            surface = mSurfaceViewNative;
                        }
                        changeSurfaceSize(mp, surface, video_mode);
                    }
                    break;
                    
                case 20481: // MEDIA_PLAYER_PROGRESS_UPDATE
                    // A player that is neither paused nor playing is taken as finished, and the
                    // screen closes with RESULT_CANCELED.
                    if (!isPaused && !mMediaPlayer.mmIsPlaying()) {
                        Log.d(LOGTAG, "MediaPlayer is not playing!!!");
                        doEndProcess();
                        break;
                    }
                    
                    // Update the media player UI with new time of currently decoded frame
                    int pro_pos = mMediaPlayer.mmGetCurrentPosition();
                    // The seek bar runs in units of 1000 per position unit to match the max set in
                    // resetControlWidget. Example: position 83 sets progress 83000 and shows 0 h,
                    // 1 min, 23 s as "01:23".
                    seekBar.setProgress(pro_pos * 1000);
                    int pro_second = pro_pos % 60;
                    int pro_minute = (pro_pos / 60) % 60;
                    int pro_hour = (pro_pos / 60) / 60;
                    DisplayPlayingTime(playedTextView, pro_hour ,pro_minute, pro_second);
                    
                    // Schedule the next progress update
                    mEventHandler.sendEmptyMessageDelayed(
                            20481, 500);
                    break;

                // Posted 7 seconds after the last controller interaction by hideControllerDelay.
                case 20482: // BTN_HIDE_CTRL
                    hideController(); 
                    break;             
                // Posted by onConfigurationChanged. Audio-only media gets the native surface reset
                // to the full display, and video is refitted with the current video_mode.
                case 20484: // MEDIA_PLAYER_SCREEN_ROTATION
                    // Between files, or after stop, there is no player to fit.
                    if (mMediaPlayer == null) {
                        break;
                    }
                    if (mMediaPlayer.mmIsAudioOnly() == 1) {
                        resetSurface();
                    } else {
                        SurfaceView vSurface = null;
                        if (player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
                            vSurface = mSurfaceViewSystem;
                        } else {
                            vSurface = mSurfaceViewNative;
                        }
                        changeSurfaceSize(mMediaPlayer, vSurface, video_mode);
                    }
                    break;
                }
            }
        };
    }
    
    /**
     * Wires both SurfaceViews, the GL subtitle overlay, the controller popup content and its
     * button and seek-bar handlers. The previous and next buttons are enabled from the file_index
     * and file_count read earlier.
     */
    private void InitControls() {
        // Native Surface
        mSurfaceViewNative = (SurfaceView) findViewById(R.id.player_surface_native);
        mSurfaceViewNative.setOnTouchListener(this);
        mSurfaceViewNative.postInvalidate();
        mSurfaceHolderNative = mSurfaceViewNative.getHolder();
        mSurfaceHolderNative.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            	// A running player saves its position in playedtime and is marked
            	// PLAYER_INTERRUPTED, so the completion message neither finishes nor advances, and
            	// the next surfaceCreated reopens the same file from that position.
            	if (mMediaPlayerLoaded || mMediaPlayerStarted) {
                    mCurrentState = PLAYER_INTERRUPTED;
                    playedtime = mMediaPlayer.mmGetCurrentPosition();
                    destroyMediaPlayer(BaseMediaPlayer.PLAYER_NATIVE_MODE);
                } else if (mMediaPlayer != null && player_mode == BaseMediaPlayer.PLAYER_NATIVE_MODE) {
                    // Still preparing: released, and prepared again when the surface returns.
                    mCurrentState = PLAYER_INTERRUPTED;
                    mMediaPlayer.mmRelease();
                    mMediaPlayer = null;
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // dispatchMessage runs the handler inline instead of queueing, so mMediaPlayer
                // already exists when surfaceChanged, which dereferences it, is called.
                Message msg = new Message();
                msg.what = 12289;
                msg.obj = holder;
                mEventHandler.dispatchMessage(msg);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                Debug("Surface Changed, Width = " + width + ",Height = "
                        + height);
                // A video player receives the holder as its display; for audio-only media the
                // background image is drawn on the surface instead.
                if(mMediaPlayer.mmIsAudioOnly() != 1) {
                    mMediaPlayer.mmSetDisplay(holder);
                } else {
                    DrawAudioBackground();
                }
                                        
            }
        });

        // System Surface
        mSurfaceViewSystem = (SurfaceView) findViewById(R.id.player_surface_system);
        mSurfaceViewSystem.setOnTouchListener(this);
        mSurfaceHolderSystem = mSurfaceViewSystem.getHolder();

        // Push buffers are what the platform MediaPlayer needs on older Android versions, and
        // removing the background drawable keeps video from being hidden behind it.
        mSurfaceHolderSystem.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceViewSystem.setBackgroundDrawable(null);
        mSurfaceHolderSystem.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mMediaPlayerLoaded || mMediaPlayerStarted) {
                    mCurrentState = PLAYER_INTERRUPTED;
                    playedtime = mMediaPlayer.mmGetCurrentPosition();
                    destroyMediaPlayer(BaseMediaPlayer.PLAYER_SYSTEM_MODE);
                } else if (mMediaPlayer != null && player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
                    mCurrentState = PLAYER_INTERRUPTED;
                    mMediaPlayer.mmRelease();
                    mMediaPlayer = null;
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Message msg = new Message();
                msg.what = 12290;
                msg.obj = holder;
                mEventHandler.dispatchMessage(msg);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                // Hands the resized holder to the current player.
                mMediaPlayer.mmSetDisplay(holder);
            }
        });

        // GL SurfaceView
        mGlSurfaceSubtitleView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
        // Requests an 8-bit RGBA config with a 16-bit depth and 8-bit stencil buffer; with the
        // transparent pixel format and top z-order, subtitles are drawn over the video surface.
        mGlSurfaceSubtitleView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        mSubtitleRender = new SubtitleRender(this, SUBTITLE_SLEEPTIME);
        mGlSurfaceSubtitleView.setRenderer(mSubtitleRender);
        mGlSurfaceSubtitleView.setZOrderMediaOverlay(true);
        mGlSurfaceSubtitleView.setKeepScreenOn(true);
        mGlSurfaceSubtitleView.setZOrderOnTop(true);
        mGlSurfaceSubtitleView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        
        tv_playing_file_name = (TextView)findViewById(R.id.play_file_name);
        
        
        Log.d(LOGTAG, "findViewById GLSurfaceView");
        mProgressBarPreparing = (ProgressBar) findViewById(R.id.player_prepairing);
        // Inflated without a parent; it gets attached only when startMediaPlayer wraps it in a
        // PopupWindow.
        controlView = getLayoutInflater().inflate(R.layout.player_controller, null);
        durationTextView = (TextView) controlView.findViewById(R.id.duration);
        playedTextView = (TextView) controlView.findViewById(R.id.played_time);
        btn_mode = (ImageButton) controlView.findViewById(R.id.screen_mode);
        btn_prev = (ImageButton) controlView.findViewById(R.id.prev_file);
        btn_play = (ImageButton) controlView.findViewById(R.id.play);
        btn_next = (ImageButton) controlView.findViewById(R.id.next_file);
        btn_stop = (ImageButton) controlView.findViewById(R.id.stop);
        seekBar = (SeekBar) controlView.findViewById(R.id.seekbar);

        BitmapFactory.Options ctrlBackOption = new BitmapFactory.Options();
        // Only its height is used, as controller_height, while the controller width follows the
        // display width.
        bmp_ctrlback = BitmapFactory.decodeResource(getResources(), R.drawable.ctrlpanel, ctrlBackOption);
        WindowManager wm = getWindowManager();
        int screen_width = wm.getDefaultDisplay().getWidth();
        int screen_height = wm.getDefaultDisplay().getHeight();
        
        controller_width = screen_width;
        controller_height = bmp_ctrlback.getHeight();
        mBackImage = BitmapFactory.decodeResource(getResources(), R.drawable.audio_background);

        // 파일이 2개 이상일 경우 이전/다음 버튼 활성화 상태 설정
        if (file_count <= 1) {
            // One file, or none, disables both buttons. Otherwise the ends of the list disable one
            // button each. Example: three files opened at index 2 disables next and sets
            // IS_END_FILE, while index 1 keeps both enabled with NO_BORDER.
            btn_prev.setEnabled(false);
            btn_next.setEnabled(false);
            isBorderFile = IS_ONE_FILE; // 0
        } else if (file_index == 0) {
            btn_prev.setEnabled(false);
            isBorderFile = IS_START_FILE; // 1
        } else if (file_index >= file_count - 1) {
            btn_next.setEnabled(false);
            isBorderFile = IS_END_FILE; // 2
        } else {
            // 이전 버튼 및 다음 버튼을 활성화 한다.
            isBorderFile = NO_BORDER; // -1
        }
        
        btn_play.setImageResource(R.drawable.button_pause);
        playedTextView.setShadowLayer(2, 0, 1, 0xff000000);
        durationTextView.setShadowLayer(2, 0, 1, 0xff000000);
        // Customized Transparent Controller

        btn_mode.setAlpha(187);
        btn_prev.setAlpha(187);
        btn_play.setAlpha(187);
        btn_next.setAlpha(187);
        btn_stop.setAlpha(187);
        
        btn_play.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel then reschedule, so only the newest 7-second hide timer is pending.
                cancelDelayHide();
                hideControllerDelay();
                if (isPaused) {
                    btn_play.setImageResource(R.drawable.button_pause);
                } else {
                    btn_play.setImageResource(R.drawable.button_play);
                }
                // mmPause receives the value of isPaused from before the toggle: false when
                // pausing a playing file and true when resuming it.
                mMediaPlayer.mmPause(isPaused);
                isPaused = !isPaused;
            }
        });

        btn_stop.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDelayHide();
                hideControllerDelay();
                // Finishing is left to the completion message, which ends the screen for
                // PLAYER_CLOSED.
                mCurrentState = PLAYER_CLOSED;
                destroyMediaPlayer(player_mode);
            }
        });

        btn_mode.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDelayHide();
                hideControllerDelay();
                // Only works for a started video. The mode cycles 0, 1, 2, 0, and
                // changeSurfaceSize treats these as the video's own ratio, 16:10, and the video's
                // pixel size. Example: mode 2 moves to (2 + 1) % 3 = 0 and shows the full icon.
                if (mMediaPlayerStarted && isAudioPlay == 0) {
                    video_mode = (video_mode + 1) % 3;
                    switch (video_mode) {
                    case 0:
                        btn_mode.setImageResource(R.drawable.button_mode_full);
                        break;

                    case 1:
                        btn_mode.setImageResource(R.drawable.button_mode_none);
                        break;

                    case 2:
                        btn_mode.setImageResource(R.drawable.button_mode_fit);
                        break;
                    }
                    if (mMediaPlayer != null) {
                        changeSurfaceSize(mMediaPlayer,
                                (player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) ? mSurfaceViewSystem
                                : mSurfaceViewNative, video_mode);
                    }
                }
            }
        });

        // Returning true consumes every event, so the SeekBar's own dragging never runs; the thumb
        // position comes from setTouchTrackPos. ACTION_DOWN stops the progress loop so it cannot
        // move the thumb during the drag.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int pos = 0;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    seekBar.invalidate();
                    cancelDelayHide();
                    hideControllerDelay();
                    cancelProcessChange();
                    seekBar.setPressed(true);
                    Log.d(LOGTAG, "TouchAction: ACTION_DOWN");
                    break;

                case MotionEvent.ACTION_MOVE:
                    cancelDelayHide();
                    hideControllerDelay();
                    pos = setTouchTrackPos(event);
                    // Example: a 10-minute file has max 600000; a finger in the middle gives
                    // progress 300000, which shows 300 seconds as "05:00".
                    int mpos = (pos / 1000);
                    int sec = mpos % 60;
                    int minute = (mpos / 60) % 60;
                    int hour = (mpos / 60) / 60;
                    DisplayPlayingTime(playedTextView, hour ,minute, sec);
                    break;

                case MotionEvent.ACTION_UP:
                    seekBar.invalidate();
                    cancelDelayHide();
                    hideControllerDelay();
                    // The progress loop resumes after 1 second, and the seek goes to progress /
                    // 1000 measured from the start of the file.
                    restoreProcessChange();
                    Log.d(LOGTAG, "TouchAction: ACTION_UP");
                    pos = setTouchTrackPos(event);
                    int seek_pos = pos / 1000;
                    mMediaPlayer.mmSeekTo(seek_pos, SEEK_FROM_FIRST);
                    seekBar.setPressed(false);

                    break;
                }
                return true;
            }
        });

        // Ignored until the current file has started, or when the current file is the first.
        // Example: three files at index 1 move to index 0, which sets IS_START_FILE, disables
        // previous and re-enables next.
        btn_prev.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDelayHide();
                hideControllerDelay();
                if (!mMediaPlayerStarted)
                    return;

                if (isBorderFile == IS_ONE_FILE || isBorderFile == IS_START_FILE) {
                    return;
                }

                file_index--;
                if (file_index == 0) {
                    Log.d(LOGTAG, "btn_prev: Set is Start File flag");
                    isBorderFile = IS_START_FILE;
                    btn_prev.setEnabled(false);
                } else {
                    isBorderFile = NO_BORDER;
                }
                btn_next.setEnabled(true);

                file_path = filepath_array[file_index];
                // The new file starts at the beginning, and PREV_FILE_PLAY makes the completion
                // message build a player for the new file_path after this one is destroyed.
                playedtime = 0;
                mMediaPlayerLoaded = false;
                mMediaPlayerStarted = false;
                mCurrentState = PREV_FILE_PLAY;
                destroyMediaPlayer(player_mode);
            }
        });

        // Same scheme as previous, in the other direction. Example: three files at index 1 move to
        // index 2, where 2 >= file_count - 1 sets IS_END_FILE and disables next.
        btn_next.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDelayHide();
                hideControllerDelay();
                if (!mMediaPlayerStarted)
                    return;

                if (isBorderFile == IS_ONE_FILE || isBorderFile == IS_END_FILE) {
                    return;
                }

                file_index++;
                if (file_index >= file_count - 1) {
                    isBorderFile = IS_END_FILE;
                    btn_next.setEnabled(false);
                } else {
                    isBorderFile = NO_BORDER;
                }
                btn_prev.setEnabled(true);
                file_path = filepath_array[file_index];
                playedtime = 0;
                mMediaPlayerLoaded = false;
                mMediaPlayerStarted = false;
                mCurrentState = NEXT_FILE_PLAY;
                destroyMediaPlayer(player_mode);
            }
        });

        // The listener only logs double taps and long presses.
        mGestureDetector = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        Log.d(LOGTAG, "onDoubleTap");

                        return super.onDoubleTap(e);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        Log.d(LOGTAG, "onLongPress");
                        super.onLongPress(e);
                    }
                });
    }

    /**
     * Shows only the SurfaceView of player_mode and sets the other to GONE, so only one surface is
     * ever created.
     */
    protected void selectMediaPlayer() {
        mSurfaceViewSystem.setVisibility((player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE)
                ? View.VISIBLE : View.GONE);
        mSurfaceViewNative.setVisibility((player_mode == BaseMediaPlayer.PLAYER_NATIVE_MODE)
                ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Resets mCurrentState to PLAYER_NO_STATE, builds the player for inputType and registers this
     * activity for every callback. It resets the player and applies the subtitle settings before
     * the data source is set, then starts preparing, which ends in onPrepared and the prepared
     * message. Any earlier popup is dismissed because startMediaPlayer creates a new one.
     */
    protected void createMediaPlayer(int inputType, String uri, SurfaceHolder display) {
        Log.d(LOGTAG, "createMediaPlayer " + " call");

        mCurrentState = PLAYER_NO_STATE;
        mMediaPlayer = BaseMediaPlayer.getMediaPlayer(inputType, this);
        mMediaPlayer.setOnPlayerPlayingListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnProgressUpdateListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mProgressBarPreparing.setVisibility(View.VISIBLE);
        mMediaPlayer.mmReset();
        setPlayerEnvironment();
        // playedtime is handed over as the start position. It is 0 unless a played_time extra was
        // given or an interruption saved a position; next and previous reset it.
        mMediaPlayer.mmSetDataSource(uri, playedtime);
        mMediaPlayer.mmPrepareAsync();
        
        if(controllerPopupWindow != null) {
            controllerPopupWindow.dismiss();    
        }        
    }
    
    protected void destroyMediaPlayer(int player_mode) {
        // Expects controllerPopupWindow to exist already, which the first startMediaPlayer
        // ensures.
        controllerPopupWindow.dismiss();
        // The parameter shadows the field, so a player is released only when the caller's mode is
        // the active one; the display is detached before release. Pending hide and progress
        // messages are then removed so they cannot run against a null player.
        if(player_mode == this.player_mode) {
            if (mMediaPlayer != null) {
                mMediaPlayerLoaded = false;
                mMediaPlayerStarted = false;
                mMediaPlayer.mmSetDisplay(null);
                mMediaPlayer.mmRelease();
            }
            mMediaPlayer = null;
        }
        cancelDelayHide();
        cancelProcessChange();
    }
    
    /**
     * Runs once per prepared player: it needs mMediaPlayerLoaded set and mMediaPlayerStarted still
     * false. It fills the controls, optionally registers the battery receiver, starts playback,
     * draws the audio background, hides the preparing spinner, attaches a new controller popup at
     * the bottom of the visible surface and starts the progress loop.
     */
    protected void startMediaPlayer() {
        Log.d(LOGTAG, "startMediaPlayer");
        if (!mMediaPlayerStarted && mMediaPlayerLoaded) {
            if (mMediaPlayer != null) {
                isAudioPlay = mMediaPlayer.mmIsAudioOnly();                
                // 1) 컨트롤 위젯 초기화
                resetControlWidget();
                // 2) 배터리 정보 수신
                if(show_battery) {
                    registerReceiver(mReceiver, mFilter);
                }
                // 미디어 재생 시작
                mMediaPlayer.mmStart();
                //    pause시 처리를 위한 처리.
                btn_play.setImageResource(R.drawable.button_pause);
                isPaused = false;
                mMediaPlayerStarted = true;
            }
            DrawAudioBackground();
            // 3) ProgressBar Setting
            Log.d(LOGTAG, "Invisible Progress Bar");
            mProgressBarPreparing.setVisibility(View.INVISIBLE);            
            
            // 4) Controller Setting
            controllerPopupWindow = new PopupWindow(controlView);
            controllerPopupWindow.showAtLocation(
                    ((player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) ? 
                            mSurfaceViewSystem : mSurfaceViewNative),
                            Gravity.BOTTOM, 0, 0);           
            // 5) Progress Handler
            mEventHandler.sendEmptyMessage(20481);
        }
    }
    
    /**
     * Closes with RESULT_CANCELED and an empty intent. It is used when the progress loop finds the
     * player stopped and when the error dialog's OK button is pressed.
     */
    protected void doEndProcess() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }
    
    /**
     * Copies the static subtitle settings into the current player; a background color of 0 gets
     * alpha 0, and any other color gets full alpha 255.
     */
    public void setPlayerEnvironment() {
        if (mMediaPlayer != null) {
            mMediaPlayer.mmSetEncodingMode(encoding_mode);
            mMediaPlayer.mmSetTextColor(text_color);
            mMediaPlayer.mmSetTextSize(text_size);
            mMediaPlayer.mmSetSubtitleEnable((show_subtitle) ? 1 : 0);
            mMediaPlayer.mmSetBackColor(subtitle_background);
            if (subtitle_background == 0)
                mMediaPlayer.mmSetBackAlpha(0);
            else
                mMediaPlayer.mmSetBackAlpha(255);
        }
    }
    
    /**
     * Sizes the surface buffer and its layout to the full display, which holds until
     * changeSurfaceSize fits it to the video.
     */
    protected void initSurfaceSize(SurfaceView surface) {
        int dw = getWindowManager().getDefaultDisplay().getWidth();
        int dh = getWindowManager().getDefaultDisplay().getHeight();

        SurfaceHolder holder = surface.getHolder();
        holder.setFixedSize(dw, dh);

        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        surface.setLayoutParams(lp);
        surface.invalidate();

    }
    
    protected void resetMediaPlayer() {
        mMediaPlayerLoaded = false;
        video_mode = 0;
    }
    
    /**
     * Queries the prepared player for audio-only status and track counts, then sets the subtitle
     * overlay, the media info and either the file-name label (audio) or the mode button (video).
     * Duration uses the same scale of 1000 as progress. Example: 3725 gives 1 h, 2 min, 5 s, shown
     * as "1:02:05".
     */
    public void resetControlWidget() {
        Log.d(LOGTAG, "resetControlWidget() called");
        // 먼저 재생할 미디어 파일 정보를 확보해야 함.
        // 오디오만 재생하는 경우에는 사용자에게 제공할 필요가 없음.         
        isAudioPlay = mMediaPlayer.mmIsAudioOnly();
        sub_stream_count = mMediaPlayer.mmGetSubtitleTrackCount();
        audio_stream_count = mMediaPlayer.mmGetAudioTrackCount();

        mUsingSubtitleSurface = show_subtitle && isAudioPlay == 0
                                    && sub_stream_count > 0;
        mGlSurfaceSubtitleView.setVisibility((mUsingSubtitleSurface) ?
                                                View.VISIBLE : View.GONE);                
        getMediaInfo();
        // 오디오는 파일 이름 표시, 비디오는 화면 모드 버튼 표시
        if(isAudioPlay == 1) {
            btn_mode.setVisibility(View.INVISIBLE);
            tv_playing_file_name.setVisibility(View.VISIBLE);
            File curFile = new File(file_path);
            Log.d(LOGTAG, "File Path = " + file_path + " ,  File Name = " + curFile.getName());
            tv_playing_file_name.setText(curFile.getName());
        } else {
            tv_playing_file_name.setVisibility(View.INVISIBLE);
            btn_mode.setVisibility(View.VISIBLE);
            switch (video_mode) {
            case 0:
                btn_mode.setImageResource(R.drawable.button_mode_full);
                break;

            case 1:
                btn_mode.setImageResource(R.drawable.button_mode_none);
                break;

            case 2:
                btn_mode.setImageResource(R.drawable.button_mode_fit);
                break;
            }
        }
        
        int duration = mMediaPlayer.mmGetDuration();
        
        Log.d(LOGTAG, "Duration : " + duration);
        seekBar.setMax(duration * 1000);
        int dur_sec = duration % 60;
        int dur_minute = (duration / 60) % 60;
        int dur_hour = (duration / 60) / 60;
        DisplayPlayingTime(durationTextView, dur_hour ,dur_minute, dur_sec);
    }
    
    /**
     * Reads the demuxer and codec names into static fields, with the video size and bitrate for
     * video and the channel count and sample rate for audio-only media.
     */
    public void getMediaInfo() {
        Log.d("hodan", "media info");
        if (isAudioPlay == 0) {
            demuxer_name = mMediaPlayer.mmGetDemuxerName();
            Log.d(LOGTAG, "mmGetDemuxerName : " + demuxer_name);                
            video_width = mMediaPlayer.mmGetVideoWidth();
            video_height = mMediaPlayer.mmGetVideoHeight();

            video_codec = mMediaPlayer.mmGetCodecName(V_CODEC_NAME, 0);
            Log.d(LOGTAG, "VideoCodecName : " + video_codec);
            bitrate = mMediaPlayer.mmGetVideoBitrate() * 8;
            Log.d(LOGTAG, "Bitrate : " + bitrate);
        } else {
            demuxer_name = mMediaPlayer.mmGetDemuxerName();
            Log.d(LOGTAG, "GetDemuxerName : " + demuxer_name);                
                                        
            audio_codec = mMediaPlayer.mmGetCodecName(A_CODEC_NAME, 0);
            audio_channel = mMediaPlayer.mmGetAudioChannels();
            audio_samplerate = mMediaPlayer.mmGetAudioSampleRate();
            Log.d(LOGTAG, "GetMediaInformation called");
        }
    }
    
    
    /**
     * Compares exact class names, so a subclass of MSystemPlayer does not match; obj must not be
     * null.
     */
    private static boolean isMSystemPlayer(Object obj) {
        return obj.getClass().getName().
                compareTo(MSystemPlayer.class.getName()) == 0;
    }

    private static boolean isMNativePlayer(Object obj) {
        return obj.getClass().getName().
                compareTo(MNativePlayer.class.getName()) == 0;
    }
    
    /**
     * The refit is queued on mEventHandler rather than run inline, so it runs after this callback
     * returns, while the controller width is updated at once.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Debug("OnConfigurationChanged");
        Message msg = mEventHandler.obtainMessage(20484);
        mEventHandler.sendMessage(msg);
        resetControlBar();
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Only a popup at full height is resized now; a collapsed one picks up the new
     * controller_width the next time showController runs.
     */
    private void resetControlBar() {
        WindowManager wm = getWindowManager();
        int screen_width = wm.getDefaultDisplay().getWidth();
        int screen_height = wm.getDefaultDisplay().getHeight();
        controller_width = screen_width;
        if(isControllerShow) {
            controllerPopupWindow.update(0, 0, controller_width, controller_height);
        }
    }

    /**
     * Fits the surface layout to the video inside the decor view and sets the buffer to the
     * video's pixel size. Example: a 1280x720 landscape decor with 640x480 video in mode 0 first
     * gives 1280x960, then the clamp gives 960x720. Mode 1 on the same screen gives 1152x720, and
     * mode 2 keeps 640x480. Afterwards the active holder is handed to the player again.
     */
    protected void changeSurfaceSize(BaseMediaPlayer mp, SurfaceView surface,
            int mode) {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        int dw = sw;
        int dh = sh;

        int vw = mp.mmGetVideoWidth();
        int vh = mp.mmGetVideoHeight();

        int nw = 0;
        int nh = 0;

        int tw = -1;
        int th = -1;

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Debug("isPortrait = " + isPortrait);

        // The decor size can still reflect the previous orientation. Example: 1280x720 reported
        // while the configuration says portrait is treated as 720x1280.
        if ((sw > sh && isPortrait) || (sw < sh && isPortrait == false)) {
            dw = sh;
            dh = sw;
        }

        if (dw > dh)
        {
            screenWidth = dw;
            screenHeight = dh;
        } else {
            screenWidth = dw;
            screenHeight = dh;
        }

        // A quarter of the current screen height.
        controlHeight = screenHeight / 4;

        // 화면 안 깨지게 하기 위한 처리.
        if (vw <= 0 || vh <= 0) {
            vw = dw;
            vh = dh;
        }

        SurfaceHolder holder = surface.getHolder();
        // The buffer matches the video resolution, and the view scales it to the layout size set
        // below.
        holder.setFixedSize(vw, vh);

        switch (mode) {
        case 0: // 원본 비율
            tw = vw;
            th = vh;
            break;
        case 1: // 16:10 비율
            tw = 16;
            th = 10;
            break;
        case 2: // 비디오 크기 그대로
            nw = vw;
            nh = vh;
            break;
        }

        Debug("SW = " + sw + " , SH = " + sh);
        Debug("DW = " + dw + " , DH = " + dh);
        Debug("TW = " + tw + " , TH = " + th);

        // Fits the target ratio tw:th inside dw x dh by scaling to one of the two sides.
        if (tw > 0 && th > 0) {
            double w_fix_ratio = (double) dw / tw;
            double h_fix_ratio = (double) dh / th;
            if (w_fix_ratio > h_fix_ratio) {
                nh = dh;
                nw = tw * dh / th;
            } else {
                nw = dw;
                nh = th * dw / tw;
            }
        }

        // When the first pass overshoots, it scales down along the side that overshoots most.
        // Example: 1280x960 on a 1280x720 area gives ndw 1.0 and ndh 1.333, which yields 960x720.
        if (nw > dw || nh > dh) {
            // Check Aspect Ratio
            double ndw = (double) nw / dw;
            double ndh = (double) nh / dh;

            if (ndw > ndh) {
                nh = nh * dw / nw;
                nw = dw;
            } else {
                nw = nw * dh / nh;
                nh = dh;
            }
        }

        Debug("DisplayWidth = " + nw + " ,DisplayHeight = " + nh);
        // A failure while applying the layout is ignored, and the display is set again anyway.
        try {
            ViewGroup.LayoutParams lp = surface.getLayoutParams();
            lp.width = nw;
            lp.height = nh;
            surface.setLayoutParams(lp);
            surface.invalidate();
        } catch (Exception e) {

        }
        
        if (player_mode == BaseMediaPlayer.PLAYER_NATIVE_MODE) {
            Log.d(LOGTAG, "changeSurfaceSize(), setmmDisplay");
            mp.mmSetDisplay(mSurfaceHolderNative);
        } else {
            Log.d(LOGTAG, "changeSurfaceSize(), setmmDisplay");
            mp.mmSetDisplay(mSurfaceHolderSystem);
        }
    }
    
    /**
     * Used for audio-only media on rotation: it always resets the native surface to the whole
     * display, with the same orientation swap as changeSurfaceSize.
     */
    private void resetSurface() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        boolean isPortrait =  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int dw = sw;
        int dh = sh;
        if ((sw > sh && isPortrait) || (sw < sh && !isPortrait)) {
            dw = sh;
            dh = sw;
        }
        mSurfaceHolderNative.setFixedSize(dw, dh);
        ViewGroup.LayoutParams lp = mSurfaceViewNative.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        mSurfaceViewNative.setLayoutParams(lp);
        mSurfaceViewNative.invalidate();
    }

    /**
     * In system mode, a player with no video width gets the image stretched to the display as the
     * SurfaceView background. A 0x0 size message is then sent, which ends at once for audio-only
     * media. In native mode, audio-only media gets the image scaled to fit and centred on the
     * surface canvas.
     */
    private void DrawAudioBackground() {
        Bitmap audioBackBmp = null;
        mBackImage = BitmapFactory.decodeResource(getResources(), R.drawable.audio_background);
        
        if(player_mode == BaseMediaPlayer.PLAYER_SYSTEM_MODE) {
            if(mMediaPlayer.mmGetVideoWidth() <= 0) {
                int dw = getWindowManager().getDefaultDisplay().getWidth();
                int dh = getWindowManager().getDefaultDisplay().getHeight();
                audioBackBmp = Bitmap.createScaledBitmap(mBackImage, dw, dh, true);
                mSurfaceViewSystem.setBackgroundDrawable(new BitmapDrawable(audioBackBmp));
                // 비디오 크기 변경 콜백을 직접 호출.
                onVideoSizeChangedListener(mMediaPlayer, 0, 0);
                Log.d(LOGTAG, "system audio, width:"+dw+",height:"+dh);
            }
        } else {
                Canvas c = null;
                int adjustWidth = 0;
                int adjustHeight = 0;            
                if(mMediaPlayer.mmIsAudioOnly() == 1) {
                    try {
                        int dw = getWindowManager().getDefaultDisplay().getWidth();
                        int dh = getWindowManager().getDefaultDisplay().getHeight();
                        int srcW = mBackImage.getWidth();
                        int srcH = mBackImage.getHeight();
                        
                        // The smaller ratio keeps the whole image visible. Example: a 1280x720
                        // display with an 800x800 image gives ratios 1.6 and 0.9, so the image is
                        // drawn at 720x720, offset to (280, 0).
                        float w_ratio = (float)dw / srcW;
                        float h_ratio = (float)dh / srcH;
                        float tmp_ratio = 0f;
                        if(w_ratio > h_ratio) tmp_ratio = h_ratio;
                        else tmp_ratio = w_ratio;
                        
                        adjustWidth = (int)(srcW * tmp_ratio);
                        adjustHeight = (int)(srcH * tmp_ratio);
                        
                        audioBackBmp = Bitmap.createScaledBitmap(mBackImage, adjustWidth, adjustHeight, true);
                        c = mSurfaceHolderNative.lockCanvas();
                        // 오디오 재생 시 화면 중앙에 배경 이미지를 그린다.
                        c.drawBitmap(audioBackBmp, (dw-adjustWidth)/2, (dh-adjustHeight)/2, null);
                    } catch (Exception e ) {
                        Log.d("error", "onDrawSubtitle Error");
                    } finally {
                        mSurfaceHolderNative.unlockCanvasAndPost(c);
                    }
                }
            }
    }
    
    /**
     * Expands the popup to controller_width by controller_height; hideController keeps it attached
     * but shrinks its height to 0. Both need the popup created by startMediaPlayer.
     */
    private void showController() {
        if(!isControllerShow) {
            controllerPopupWindow.update(0, 0, controller_width, 
                    controller_height);
            isControllerShow = true;
        }
    }
    
    private void hideController() {
        if(isControllerShow) {
            controllerPopupWindow.update(0, 0, controller_width, 0);
            isControllerShow = false;
        }
    }
    
    /**
     * Removes pending hide messages; callers follow it with hideControllerDelay so that only one
     * 7-second timer remains.
     */
    private void cancelDelayHide() {
        mEventHandler.removeMessages(20482);
    }
    
    /**
     * Stops the self-rescheduling progress loop.
     */
    private void cancelProcessChange() {
        mEventHandler.removeMessages(20481);
    }
    
    /**
     * Resumes the progress loop after 1 second.
     */
    private void restoreProcessChange() {
        mEventHandler.sendEmptyMessageDelayed(
                20481, 1000);
    }
    
    private void hideControllerDelay() {
        mEventHandler.sendEmptyMessageDelayed(20482, 7000);
    }
    
    /**
     * Maps a touch x to a progress value, leaving a 20-pixel inset at each end, sets the seek bar
     * to it and returns it. Example: width 440 and x 220 give (220 - 20) / 400 = 0.5 of max; x
     * below 20 gives 0, and x above 420 gives max.
     */
    public int setTouchTrackPos(MotionEvent ev) {
        int off = 20, sbw;
        int pos = (int) ev.getX();
        int ww = seekBar.getWidth();
        sbw = ww - off * 2;
        float ratio = 0;

        int max = seekBar.getMax();

        if (pos < off)
            ratio = 0;
        else if (pos > ww - off)
            ratio = 1;
        else
            ratio = (float) (pos - off) / sbw;

        float progress = ratio * max;
        seekBar.setProgress((int) progress);

        return (int) progress;
    }
    
    /**
     * Hours take two digits above 10, one or more digits from 1 to 10, and are left out at 0.
     * Examples: 0 h 4 min 7 s shows "04:07", and 2 h shows "2:00:00".
     */
    private void DisplayPlayingTime(TextView textView, int hour, int minute, int second) {        
        if(hour > 10) {
            textView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
        } else if(hour > 0) {
            textView.setText(String.format("%01d:%02d:%02d", hour, minute, second));
        } else {
            textView.setText(String.format("%02d:%02d", minute, second));
        }
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
    }


    /**
     * Before the player is loaded, every touch is consumed. Afterwards, ACTION_DOWN toggles the
     * controller: showing it schedules the 7-second hide, hiding it cancels that hide. It returns
     * false, so the event is not marked as handled.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        if (mMediaPlayerLoaded) {
            Log.d(LOGTAG, "OnTouch");
            int action = event.getAction();
            // ACTION_DOWN 상황에서만 처리.
            if(action == MotionEvent.ACTION_DOWN) {
                if(!isControllerShow) {
                    Log.d(LOGTAG, "OnTouch, Show Controller !!!");
                    showController();
                    hideControllerDelay();
                } else {
                    Log.d(LOGTAG, "OnTouch, Hide Controller !!!");
                    cancelDelayHide();
                    hideController();
                }   
            }
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Posts the prepared player to mEventHandler, so the start-up work runs on the main thread
     * whatever thread the player calls back on.
     */
    @Override
    public void onPrepared(BaseMediaPlayer mp) {
        Log.d(LOGTAG, "OnPrePared !!!");
        Message msg = new Message();
        msg.obj = mp;
        msg.what = 16385;
        mEventHandler.sendMessage(msg);
    }

    /**
     * Shows the error dialog, clearing errorFlag again if show throws, then posts the error
     * message, which finishes the screen. It returns true to report the error as handled.
     */
    @Override
    public boolean onError(BaseMediaPlayer mp, int what, int extra) {
        Log.d(LOGTAG, "onError !!!");

        errorFlag = true;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error_title);
        dialog.setMessage(R.string.play_message_error);
        dialog.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        dialog.dismiss();
                        errorFlag = false;
                        doEndProcess();
                    }
                });

        try {
            dialog.show();
        } catch (Exception e1) {
            errorFlag = false;
        }

        Message msg = new Message();
        msg.obj = mp;
        msg.what = 16389;
        msg.arg1 = what;
        msg.arg2 = extra;
        mEventHandler.sendMessage(msg);
    
        return true;
    }

    @Override
    public void onPlayerPlaying(BaseMediaPlayer mp) {
        Log.d(LOGTAG, "onPlayerPlaying");
        Message msg = new Message();
        msg.obj = mp;
        msg.what = 16387;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void onProgressUpdate(BaseMediaPlayer mp, int cur, int total) {     
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Besides the player, DrawAudioBackground calls this directly with 0 and 0 for system-mode
     * audio.
     */
    @Override
    public void onVideoSizeChangedListener(BaseMediaPlayer mp, int width,
            int height) {
        Log.d(LOGTAG, "onVideoSizeChangedListener");
        Message msg = new Message();
        msg.obj = mp;
        msg.what = 16392;
        msg.arg1 = width;
        msg.arg2 = height;
        mEventHandler.sendMessage(msg);
    }

    /**
     * The handler decides what completion means from mCurrentState: finish, open the previous or
     * next file, or nothing after an interruption.
     */
    @Override
    public void onCompletion(BaseMediaPlayer mp) {
        Log.d(LOGTAG, "onCompletion !!!");
        Message msg = new Message();
        msg.obj = mp;
        msg.what = 16388;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public boolean onInfo(BaseMediaPlayer mp, int what, int extra) {
        Message msg = new Message();
        msg.obj = mp;
        msg.what = 16390;
        msg.arg1 = what;
        msg.arg2 = extra;
        mEventHandler.sendMessage(msg);
        return true;
    }

    @Override
    public void onBufferingUpdate(BaseMediaPlayer mp, int percent) {
        
        Message msg = new Message();
        msg.obj = mp;
        msg.what = 16386;
        msg.arg1 = percent;
        mEventHandler.sendMessage(msg);
    }
    
    /**
     * Logs under the simple class name rather than LOGTAG.
     */
    private void Debug(String msg) {
        Log.d(MediaPlayerActivity.class.getSimpleName(), msg);
    }

    
    // 배터리 상태 수신
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Registered only when show_battery is true. It reads the level from
        // ACTION_BATTERY_CHANGED, with -1 when the extra is absent.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int battery_level = -1;
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                battery_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            } 
        }
    }; 
}
