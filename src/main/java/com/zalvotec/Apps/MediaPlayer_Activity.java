/*
 * Plays the video named by the launching intent in a CustomVideoView and shows subtitles from a
 * matching .srt file next to it. When a subtitle file is found it is parsed on a background thread
 * into the captions array, and subtitleRunnable then polls the playback position every 100 ms. It
 * matches that position, shifted by subDelay, against the captions and draws the result in the
 * view chosen by subType: one 2D line, or the same text twice side by side or stacked. Sidebar
 * buttons open a file picker activity whose result reloads the intent, switch the subtitle mode,
 * scale the font and shift the delay. Playing hides the sidebar and, three seconds later, dims the
 * system bars, while pausing shows the sidebar and records the position.
 */
package com.zalvotec.Apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvotec.Common.CustomVideoView;
import com.zalvotec.Common.F;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

import us.nineworlds.serenity.core.subtitles.formats.Caption;
import us.nineworlds.serenity.core.subtitles.formats.FormatSRT;
import us.nineworlds.serenity.core.subtitles.formats.TimedTextObject;

public class MediaPlayer_Activity extends Activity implements 
View.OnClickListener, View.OnTouchListener
{
    /**
     * Touch modes for onTouch: NONE with no gesture, DRAG while one finger pans, ZOOM after a
     * second finger lands.
     */
    private static final int DRAG = 1;
    private static final int NONE = 0;
    private static final int REQ_OPENFILE = 2;
    private static final int REQ_SAVEFILE = 3;
    private static final int REQ_SYSTEM_SETTINGS = 1;
    static final int SUBTITLE_CHECK_DELAY_MSEC = 100;
    private static final int ZOOM = 2;

    Caption[] captions;

    Context context;
    EditText etSubDelay;
    ScrollView sidebar;
    LinearLayout llLR;
    MediaController mc;
    MediaPlayer mp;
    String playingFilePath;

    SurfaceHolder sh;
    TimedTextObject srt;
    TextView subL, subR, sub2D;
    SurfaceView sv;
    CustomVideoView vv;
    RelativeLayout video_playback;
    /**
     * matrix is the image transform applied on each touch event; savedMatrix holds its state at
     * gesture start so moves are applied relative to that.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF start = new PointF();
    private float oldDist = 0f;

    private PointF mid = new PointF();

    /**
     * Total zoom built up by pinches, kept strictly between 0.1 and 20 by onTouch.
     */
    private float curRatio = 1;

    private int mode = NONE; 

    private void msg(String message)
    {
        D.i("msg()");
        D.i("message=" + message);
        D.i("MSG: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    @SuppressLint("NewApi")
    void compatFullScreen() {
        D.i("");
        if (Build.VERSION.SDK_INT >= 14) {
            D.w("hidding system bar");
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Wires the views and button handlers, loads the media from the launching intent, then
     * schedules the first system bar dimming.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        D.i("onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediaplayer);

        context = this.getBaseContext();
        
        sidebar = (ScrollView)findViewById(R.id.mpSidebar);

        vv = (CustomVideoView)this.findViewById(R.id.vv);

        mc = new MediaController(this);
        mc.setAnchorView(vv);
        vv.setMediaController(mc);

        vv.setKeepScreenOn(true);

        vv.requestFocus();
        vv.setClickable(true);

        vv.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

            @Override
            public void onPlay() {
                D.i("");
                if (sidebar != null) sidebar.setVisibility(View.GONE);
                asyncFS();
            }

            @Override
            public void onPause() {
                D.i("");
                if (sidebar != null) sidebar.setVisibility(View.VISIBLE);
                // Saved so the fullscreen button can resume from the paused spot.
                position = vv.getCurrentPosition();
            }
        });

        sub2D = (TextView)findViewById(R.id.sub2D);

        subL = (TextView)findViewById(R.id.subL);
        subR = (TextView)findViewById(R.id.subR);

        // Holds subL and subR for the 3D modes; hidden until such a mode is chosen, and horizontal
        // matches the Sub3dLR layout.
        llLR = (LinearLayout)findViewById(R.id.llLR);
        llLR.setVisibility(View.GONE);
        llLR.setOrientation(LinearLayout.HORIZONTAL);

        video_playback = (RelativeLayout)findViewById(R.id.video_playback);
        video_playback.setKeepScreenOn(true);

        etSubDelay = (EditText)findViewById(R.id.etSubDelay);

        findViewById(R.id.btnOpen).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(MediaPlayer_Activity.this, Computer_Activity.class);
                in.setAction(Intent.ACTION_VIEW);
                // The chosen file comes back through onActivityResult as the result intent's data.
                in.setDataAndType(Uri.fromFile(new File("/sdcard")), "openfile");
                startActivityForResult(in, REQ_OPENFILE);
            }
        });

        findViewById(R.id.btnFullscreen).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resumes from the position recorded by the last pause.
                vv.seekTo(position);
                vv.start();
                sidebar.setVisibility(View.GONE);
                asyncFS();
            }
        });
        
        findViewById(R.id.btnSub2D).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSubType(SubType.Sub2d);
            }
        });

        findViewById(R.id.btnSub3DLR).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSubType(SubType.Sub3dLR);
            }
        });

        findViewById(R.id.btnSub3DTB).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSubType(SubType.Sub3dTB);
            }
        });

        findViewById(R.id.btnSubNone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSubType(null);
            }
        });

        findViewById(R.id.btnSubFontPlus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press scales by 1.5, e.g. 14 becomes 21 and minus brings it back to 14.
                setFontSize(fontSize*1.5f);
            }
        });

        findViewById(R.id.btnSubFontMinus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFontSize(fontSize/1.5f);
            }
        });

        findViewById(R.id.btnSubDelayPlus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSubDelay(subDelay + 500);
            }
        });

        findViewById(R.id.btnSubDelayMinus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSubDelay(subDelay - 500);
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaPlayer_Activity.this, MediaPlayer_PreferenceActivity.class), REQ_SYSTEM_SETTINGS);
            }
        });

        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etSubDelay.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The typed delay is committed only on losing focus; text that getMilisec can't
                // parse keeps the old delay and redraws it.
                if (!hasFocus) {
                    try {
                        setSubDelay(getMilisec(etSubDelay.getText().toString()));
                    }catch (Throwable e) {
                        setSubDelay(subDelay);  // restore
                    }
                }
            }
        });
        
        loadIntent();
        
        asyncFS();
    }

    /**
     * Reads whole seconds only: "3" gives 3000, while "1.5" or the displayed "0.5s" throw
     * NumberFormatException.
     */
    int getMilisec(String str) {
        return Integer.parseInt(str) * 1000;
    }

    protected void setSubDelay(int msec) {
        subDelay = msec;

        // Shown in seconds with an "s" suffix, so 500 ms appears as "0.5s".
        etSubDelay.setText(String.valueOf(subDelay/1000f) + "s");
    }

    int subDelay = 0;

    int position = 0;
    int lastIndex = 0;

    /**
     * lastIndex and lastPos cache the last match so forward playback can resume the scan there;
     * MAX_VALUE forces the next lookup to start at index 0.
     */
    int lastPos = Integer.MAX_VALUE;

    /**
     * Last caption matched, redrawn at once when the subtitle mode changes; a position with no
     * caption does not clear it.
     */
    Caption lastCaption = null;

    /**
     * Returns the first caption whose inclusive start..end range holds pos minus subDelay, or
     * null. With subDelay 500 and pos 12000, relPos is 11500, so a caption spanning 11000–13000
     * matches. If pos is not past the cached lastPos, as after a backward seek, the scan restarts
     * at 0; resuming from lastIndex finds later captions only if the array is in time order.
     */
    Caption getCaption(int pos) {
        // no subtitle loaded yet
        if (captions == null) return null;
        int startIndex = 0;
        if (pos>lastPos) startIndex = lastIndex;
        int relPos = pos - subDelay;
        for (int i=startIndex; i < captions.length; i++) {
            Caption caption = captions[i];
            if (relPos < caption.start.getMilliseconds() || relPos > caption.end.getMilliseconds()) continue;
            
            lastIndex = i;
            lastPos = pos;
            lastCaption = caption;
            
            return caption;
        }
        
        return null;
    }

    void setFontSize(float newFontSize) {
        fontSize = newFontSize;

        sub2D.setTextSize(fontSize);

        subL.setTextSize(fontSize);
        subR.setTextSize(fontSize);
    }

    /**
     * A null subType leaves every view untouched; caption content goes through Html.fromHtml so
     * markup in the .srt renders as styled text.
     */
    public void showCaption(Caption text) {
        if (subType == SubType.Sub2d) {
            if (text == null) {
                sub2D.setVisibility(View.INVISIBLE);
            } else {
                sub2D.setText(Html.fromHtml(text.content));
                sub2D.setVisibility(View.VISIBLE);
            }
            
        }else if (subType == SubType.Sub3dLR || subType == SubType.Sub3dTB) {
            if (text == null) {
                subL.setVisibility(View.INVISIBLE);
                subR.setVisibility(View.INVISIBLE);
                
                llLR.setVisibility(View.INVISIBLE);
            } else {
                subL.setText(Html.fromHtml(text.content));
                subR.setText(Html.fromHtml(text.content));
                
                subL.setVisibility(View.VISIBLE);
                subR.setVisibility(View.VISIBLE);
                
                llLR.setVisibility(View.VISIBLE);
            }
        }
    }

    private Handler subtitleHandler = new Handler();

    /**
     * Reposts itself every SUBTITLE_CHECK_DELAY_MSEC whether or not playback is running, so a
     * paused video leaves the last caption on screen; the loop ends only when setSubType or
     * onDestroy removes it.
     */
    private Runnable subtitleRunnable = new Runnable() {

        public void run() {
            if (isMediaPlayerStateValid()) {
                if (vv.isPlaying()) {
                    int currentPos = vv.getCurrentPosition();
                    Caption caption = getCaption(currentPos);
                    showCaption(caption);
                }
            }

            subtitleHandler.postDelayed(this, SUBTITLE_CHECK_DELAY_MSEC);
        }
    };

    float fontSize = 14;

    /**
     * Parses the .srt off the UI thread, publishes the captions array and starts the polling loop,
     * then on the UI thread resets the font size and picks a mode from the video's file name.
     */
    void loadSubtitle(final String path) {
        new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params)
            {
                String subtitleURL = (String) params[0];

                if (subtitleURL != null) {
                    try {
                        InputStream is;

                        is = new FileInputStream(subtitleURL);
                        FormatSRT formatSRT = new FormatSRT();
                        srt = formatSRT.parseFile(subtitleURL, is);
                        Collection<Caption> captionsColl = srt.captions.values();
                        int num = captionsColl.size();
                        if (num > 0) {
                            Caption[] loaded = new Caption[num];
                            loaded = captionsColl.toArray(loaded);

                            // A null first entry is thrown as an exception so the catch below logs
                            // it and the load reports failure.
                            if (loaded[0] == null) throw new Exception();
                            captions = loaded;
                            // setSubType in onPostExecute removes and reposts this runnable, so
                            // only one polling loop remains queued.
                            subtitleHandler.post(subtitleRunnable);
                            return true;
                        } else {
                            D.e("ERROR loading srt: srt.captions.values().size()=" + srt.captions.values().size());
                            D.e("srt.warnings=" + srt.warnings);
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage(), e);
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    setFontSize(F.px(context, 33));

                    String pth = playingFilePath.toLowerCase(Locale.US);
                    D.w("pth=" + pth);
                    // Chooses the layout from the lower-cased path: "movie.3d.half-ou.mkv" gives
                    // Sub3dTB, "movie.3d.mkv" gives Sub3dLR, and any path without ".3d." gives
                    // Sub2d.
                    if (pth.indexOf(".3d.") > -1) {
                        if (pth.indexOf("half-ou") > -1) {
                            setSubType(SubType.Sub3dTB);
                        }else {
                            setSubType(SubType.Sub3dLR);
                        }
                    }else {
                        setSubType(SubType.Sub2d);
                    }
                }
            }
        }
        .execute(path);
    }
    
    /**
     * Sleeps three seconds on a background thread, then calls compatFullScreen back on the UI
     * thread, so the bars dim that long after each play or start.
     */
    void asyncFS() {
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params)
            {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result)
            {
                compatFullScreen();
                super.onPostExecute(result);
            }
        }
        .execute();
    }

    /**
     * Returns true, so the subtitle loop is gated only by vv.isPlaying().
     */
    boolean isMediaPlayerStateValid() {
        return true;
    }

    void init() {

    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        // Stops the self-reposting subtitle loop, which would otherwise keep running after the
        // activity is gone.
        subtitleHandler.removeCallbacks(subtitleRunnable);
    }

    private void loadIntent()
    {		
        D.i("loadIntent()");
        Intent it = this.getIntent();
        if (it != null && it.getData() != null) {
            String filepath = it.getData().getPath();
            if (filepath.length() > 0) {
                File f = new File(filepath);
                setTitle(f.getName() + " - Media Player");

                // Also read by loadSubtitle to choose the subtitle layout from the file name.
                playingFilePath = f.getAbsolutePath();
                vv.setVideoPath(playingFilePath);
                vv.start();

                // Clears the previous file's captions and scan cache, and hides any shown text, so
                // nothing from the old video appears before the new subtitle loads.
                captions = null;
                lastIndex = 0;
                lastPos = Integer.MAX_VALUE;
                lastCaption = null;
                showCaption(null);

                checkIfSubtitleExists(filepath);            
            } else {
                msg("No media to open.");
                D.e("ERROR no filepath=" + filepath);
            }
        } else {
            msg("Use Menu > Open to open a media file");
        }
    }

    /**
     * Assumes a three-character extension: /x/movie.mp4 gives /x/movie.srt.
     */
    private void checkIfSubtitleExists(String filepath) {
        // A path shorter than three characters is taken whole as ext, leaving subPath as just
        // "srt".
        String ext = filepath.substring(Math.max(0, filepath.length() - 3)).toLowerCase(Locale.US);

        String subPath = filepath.substring(0, filepath.length() - ext.length()) + "srt";
        D.w("subPath=" + subPath);
        File f = new File(subPath);
        if (f.exists()) {
            D.w("subttle found");
            loadSubtitle(subPath);
        }else {
            D.w("subttle not found");
        }
    }

    @Override
    public void onClick(View v) {
        D.w("onClick()");

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        D.w("onTouch()");

        ImageView view = (ImageView) v;

        // ACTION_MASK strips the pointer index so a second finger's events match the POINTER_DOWN
        // and POINTER_UP cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);

            start.set(event.getX(), event.getY());
            D.i("mode=DRAG" ); 
            mode = DRAG;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            D.i("mode=NONE" );
            break;

        case MotionEvent.ACTION_MOVE:
            // Translation is rebuilt from savedMatrix each move, so the offset is the total
            // distance from the touch-down point rather than a sum of steps.
            if (mode == DRAG) {
                matrix.set(savedMatrix);
                matrix.postTranslate(event.getX() - start.x, 
                        event.getY() - start.y); 
            }
            break;
            
            default:
                break;
        }

        // A second pass for pinching; a move in NONE also reaches here but does nothing, since one
        // pointer gives spacing 0.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            D.i("oldDist=" + oldDist);
            // Fingers 10 px or closer are not treated as a pinch, which also keeps later divisions
            // by oldDist away from tiny values.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
                D.i("mode=ZOOM" ); 
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (mode != DRAG) {
                float newDist = spacing(event);
                if (newDist > 0) {
                    // Scale is the ratio since the previous move: fingers going from 100 to 150 px
                    // give 1.5, raising curRatio from 1 to 1.5 about their midpoint.
                    float scale = newDist / oldDist;
                    D.i("scale=" + scale);

                    float tmpRatio = curRatio * scale;

                    if (0.1f < tmpRatio && tmpRatio < 20.0f) {
                        curRatio = tmpRatio;
                        matrix.postScale(scale, scale, mid.x, mid.y); 
                    }

                    // Updated even when the step was refused, so a step past the zoom limits is
                    // dropped instead of carried over.
                    oldDist = newDist;
                }
            }
            break;
        }

        view.setImageMatrix(matrix);
        return true;
    }

    /**
     * Distance between the first two pointers; with one pointer getX(1) throws, the error is
     * swallowed and 0 is returned.
     */
    private float spacing(MotionEvent event) {
        D.w("spacing()");
        float f = 0;
        try {            
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            f = FloatMath.sqrt(x * x + y * y);
        } catch (Exception e) {
        }
        return f;
    }

    /**
     * Averages the first two pointers into point; on failure point keeps its old value.
     */
    private void midPoint(PointF point, MotionEvent event) {
        D.w("midPoint()");
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        } catch (Exception e) {
        }
    }

    SubType subType = SubType.Sub2d;

    /**
     * Hides both caption containers and stops polling first; null (the "none" button) leaves them
     * hidden with no loop. Otherwise it sets llLR's orientation, redraws lastCaption right away in
     * the new layout and restarts the loop.
     */
    void setSubType(SubType newVal) {
        D.i("newVal=" + newVal);
        subType = newVal;
        sub2D.setVisibility(View.GONE);
        llLR.setVisibility(View.GONE);
        
        subtitleHandler.removeCallbacks(subtitleRunnable);
        if (subType != null) {
            if (subType == SubType.Sub3dLR) {
                llLR.setOrientation(LinearLayout.HORIZONTAL);
            }
            if (subType == SubType.Sub3dTB) {
                llLR.setOrientation(LinearLayout.VERTICAL);
            }
            showCaption(lastCaption);
            subtitleHandler.post(subtitleRunnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        D.i("onActivityResult()");

        D.e("resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Any request returning RESULT_OK, settings included, is treated as a file to open; any
        // other result of the open-file request shows the "canceled" toast.
        if(resultCode == RESULT_OK) {
            D.e("data = " + data.getData().getPath());
            // loadIntent reads the media path from the activity intent, so the picked file's
            // intent replaces it first.
            this.setIntent(data);
            loadIntent();        
        }else if (requestCode == REQ_OPENFILE) {
            Toast.makeText(this, "Open file canceled", Toast.LENGTH_SHORT).show();
        }
    }
}
