/*
 * Plays the media files of the selected tab as a playlist in one video view, which moves between a
 * preview panel and a fullscreen panel. openMediaFile collects the playlist and calls playNext;
 * play(GFile) resolves the item off the main thread and hands a Uri to play(Uri); resumePlay loads
 * that Uri into the view. Completion, the next and previous buttons and errors all go through
 * mediaPlaylistPosition, while mediaTraksWithErrors limits how many failing tracks are tried. In
 * fullscreen, a sibling .srt file is parsed and a 100 ms handler loop shows the caption for the
 * current position in 2D or side-by-side or stacked 3D layout. initViewVars must run before any
 * other method, since every view field is set there.
 */
package com.zalvotec.AnyFileManager.components;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.AnyFileManager.helper.TimeHelper;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import us.nineworlds.serenity.core.subtitles.formats.Caption;
import us.nineworlds.serenity.core.subtitles.formats.FormatSRT;
import us.nineworlds.serenity.core.subtitles.formats.TimedTextObject;

// class to centralize functionality of playing media
@SuppressWarnings("unused")
public class BeMediaPlayer {
	/**
	 * Subtitle layouts: Sub2d uses the single sub2D view; Sub3dLR and Sub3dTB write the same text
	 * into subL and subR, placed side by side or stacked by llLR's orientation.
	 */
	enum SubType {
		Sub2d,
		Sub3dLR,
		Sub3dTB
	}

	/**
	 * Poll interval of subtitleRunnable in milliseconds; a caption can appear or disappear up to
	 * this late.
	 */
	static final int SUBTITLE_CHECK_DELAY_MSEC = 100;
	protected EventVideoView videoView;
	protected TextView tvMedia;
	protected TextView tvMediaFull;
	protected SeekBar sbTrack;
	protected SeekBar sbTrackFull;
	protected LinearLayout controlsHolderFull;
	protected RelativeLayout media_player_full;
	protected RelativeLayout videoViewHolderPreview;
	protected RelativeLayout videoViewHolderFull;
	protected LinearLayout media_player_preview;
	Context context;
	protected Spinner mediaSpinner;
	/**
	 * Labels for mediaSpinner; the index of each label is the position number handled in
	 * onItemSelected, so reordering them changes what each choice does.
	 */
	ArrayList<String> mediaMenu;
	ArrayAdapter<String> mediaAdapter;
	/**
	 * Parsed captions in the order of srt.captions.values(); getCaption's scan from lastIndex
	 * relies on this order being ascending by time.
	 */
	Caption[] captions;
	/**
	 * Most recently matched caption, shown again at once when setSubType switches the layout.
	 */
	Caption lastCaption = null;
	TextView sub2D;
	LinearLayout llLR;
	SubType subType = SubType.Sub2d;

	/**
	 * Added to the caption times: a delay of 500 shows each caption half a second later.
	 */
	int subDelayMs = 0;
	TimedTextObject srt;
	/**
	 * lastIndex and lastPos cache the last match so forward playback resumes the scan there;
	 * lastPos at Integer.MAX_VALUE means the next lookup scans from the first caption.
	 */
	int lastIndex = 0;
	int lastPos = Integer.MAX_VALUE;
	/**
	 * Created with the no-argument constructor, so the handler is bound to the looper of the
	 * thread that builds this object, and posts from loadSubtitle's background thread run there.
	 */
	private Handler subtitleHandler = new Handler();
	private Runnable subtitleRunnable = new Runnable() {
		@Override
		public void run() {
			// Paused video keeps whatever caption is on screen, since lookups happen only while
			// playing.
			if (videoView.isPlaying()) {
				int pos = videoView.getCurrentPosition();
				Caption cap = getCaption(pos);

				showCaption(cap);
			}
			// The loop reschedules itself unconditionally; only setSubType and destroy remove it.
			subtitleHandler.postDelayed(this, SUBTITLE_CHECK_DELAY_MSEC);
		}
	};
	/**
	 * Subtitle text size passed to TextView.setTextSize(float), which takes scaled pixels.
	 */
	float fontSize = 14;
	/**
	 * True while the user drags either seek bar, so onEverySecond does not overwrite the thumb.
	 */
	boolean mediaTrackIsPressed = false;
	/**
	 * Error budget: onError adds 2 and each track playNext starts takes 1 off; playNext stops
	 * playback once the value exceeds 3.
	 */
	int mediaTraksWithErrors = 0;

	@SuppressWarnings({"FieldCanBeLocal", "unused"}) // the initViewVars auto-initializes it
	AppCompatActivity activity;
	@SuppressWarnings({"FieldCanBeLocal", "unused"}) // the initViewVars auto-initializes it
	Toolbar actionBar;
	AnyActivity frag;

	GFile mediaPlaylistDir = null;
	public ArrayList<GFile> mediaPlaylistItems = new ArrayList<>();
	int mediaPlaylistPosition = -1; // current playing or next to be played media item
	public boolean isMediaPreviewOn = false;
	boolean isMediaPlaying = false;
	public boolean isMediaFullscreen = false;
	String mediaPlayingFilePath;
	/**
	 * Playback position in milliseconds, restored by resumePlay after the video is reloaded.
	 */
	int mediaPlayingPosition = 0;
	Uri mediaPlayingUri;
	TextView subR;
	TextView subL;
	SurfaceView sv;

	SurfaceHolder sh;
	MediaPlayer mp;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    ScrollView sidebar;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    RelativeLayout video_playback;

	public BeMediaPlayer(AnyActivity frag) {
		this.frag = frag;
	}

	/**
	 * Binds every view and listener from root; activity and actionBar are kept for
	 * toggleFullScreen and msg.
	 */
	public void initViewVars(AppCompatActivity activity, View root, Toolbar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;

		tvMedia = root.findViewById(R.id.tvMedia);
        tvMediaFull = root.findViewById(R.id.tvMediaFull);
		sbTrack = root.findViewById(R.id.sbTrack);
        sbTrackFull = root.findViewById(R.id.sbTrackFull);
		videoView = root.findViewById(R.id.videoViewPreview);
		media_player_preview = root.findViewById(R.id.media_player_preview);
		media_player_full = root.findViewById(R.id.media_player_full);
		videoViewHolderPreview = root.findViewById(R.id.videoViewHolderPreview);
		videoViewHolderFull = root.findViewById(R.id.videoViewHolderFull);
		controlsHolderFull = root.findViewById(R.id.controlsHolderFull);

		mediaSpinner = root
			.findViewById(R.id.mediaSpinner);

		// Index 0 is a placeholder label that the spinner returns to after each choice.
		mediaMenu = new ArrayList<>();
		mediaMenu.add("Menu");
		mediaMenu.add("2D subtitle");
		mediaMenu.add("3D L-R sub.");
		mediaMenu.add("3D T-B sub.");
		mediaMenu.add("No subtitle");
		mediaMenu.add("Font +");
		mediaMenu.add("Font -");
		mediaMenu.add("Sub Delay +");
		mediaMenu.add("Sub Delay -");
		mediaMenu.add("S.Delay");
		mediaAdapter = new ArrayAdapter<>(activity,
			android.R.layout.simple_dropdown_item_1line, android.R.id.text1,
			mediaMenu);

		mediaSpinner.setAdapter(mediaAdapter);

		mediaSpinner
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View selView,
				                           int position, long id) {
					// Set selected
					if (position == 1) {
						setSubType(BeMediaPlayer.SubType.Sub2d);
					}

					if (position == 2) {
						setSubType(SubType.Sub3dLR);
					}

					if (position == 3) {
						setSubType(SubType.Sub3dTB);
					}

					if (position == 4) {
						setSubType(null);
					}

					if (position == 5) {
						// Each step multiplies or divides by 1.5, e.g. 14 becomes 21 and back to
						// 14.
						setFontSize(fontSize * 1.5f);
					}

					if (position == 6) {
						setFontSize(fontSize / 1.5f);
					}

					if (position == 7) {
						// Menu steps change the delay by 500 ms either way.
						setSubDelay(subDelayMs + 500);
					}

					if (position == 8) {
						setSubDelay(subDelayMs - 500);
					}

					if (position == 9) {
						// The prompt shows the delay in seconds, e.g. 1500 ms appears as "1.5";
						// the entered text is converted back by getMilisec.
						DialogPrompt.show(activity, "Subtitle seconds delay",
                            String.valueOf(subDelayMs / 1000f), true,
                            new DialogPrompt.OnConfirmListener() {
                                @Override
                                public boolean onConfirm(String text) {
                                    try {
                                        setSubDelay(getMilisec(text.toString()));
                                    } catch (Throwable err) {
                                        // Text that cannot be parsed keeps the current delay,
                                        // though setSubDelay still restarts the caption scan.
                                        setSubDelay(subDelayMs);
                                    }
                                    return true;
                                }
                            });
					}

					// Returning to the placeholder makes the same entry selectable again, as a
					// Spinner reports no selection when its current item is picked.
					mediaSpinner.setSelection(0);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		sub2D = root.findViewById(R.id.sub2D);
		subL = root.findViewById(R.id.subL);
		subR = root.findViewById(R.id.subR);
		llLR = root.findViewById(R.id.llLR);

		media_player_preview.setVisibility(View.GONE);
		sub2D.setVisibility(View.INVISIBLE);

		subL.setVisibility(View.INVISIBLE);

		subR.setVisibility(View.INVISIBLE);

		// The view gets focus and clicks so tapping toggles play and pause and a long press
		// toggles fullscreen.
		videoView.setKeepScreenOn(true);
		videoView.requestFocus();
		videoView.setClickable(true);
		centerVideo();
		// In fullscreen, the control bar hides while playing and shows on pause, via
		// updateControlsVisibility.
		videoView.setPlayPauseListener(new EventVideoView.PlayPauseListener() {
			@Override
			public void onPlay() {
				D.i("");
				isMediaPlaying = true;
				// The progress loop is removed before reposting so repeated play events never run
				// two loops at once.
				sbTrack.removeCallbacks(onEverySecond);
				sbTrack.post(onEverySecond);
				if (isMediaFullscreen) {
					updateControlsVisibility();
				}
			}

			@Override
			public void onPause() {
				D.i("");
				isMediaPlaying = false;
				if (isMediaFullscreen) {
					updateControlsVisibility();
				}
			}
		});
		// At the end of a track the playlist advances, wrapping from the last item to the first in
		// playNext.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				D.w("");

				playNext();
			}
		});

		// resumePlay sets a black background before loading; it is cleared here once the video is
		// ready.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				D.w("");

				// some cosmetics
				videoView.setBackgroundResource(0);

				// on video start - set max for seekBar
				sbTrack.setMax(videoView.getDuration());
				sbTrack.removeCallbacks(onEverySecond); // one loop: the previous track's is dropped
				sbTrack.postDelayed(onEverySecond, 60);
				// Both seek bars take the track duration in milliseconds as their range, matching
				// seekTo and getCurrentPosition.
				sbTrackFull.setMax(videoView.getDuration());
			}
		});

		// The failing item is removed and the position stepped back one, so the next playNext
		// lands on the item that moved into its place.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				D.w("what=" + what);
				D.w("extra=" + extra);
				D.w("playlistPosition=" + mediaPlaylistPosition);
				// Trace: with the budget at 0, three failing tracks in a row raise it 2, then 3,
				// then 4, and the call after the third stops playback.
				mediaTraksWithErrors += 2;
				if ((mediaPlaylistPosition > -1)
					&& (mediaPlaylistPosition < mediaPlaylistItems.size())) {
					D.w("removing mediaPlaylistPosition=" + mediaPlaylistPosition);
					mediaPlaylistItems.remove(mediaPlaylistPosition);
				}
				// Clamped at -1 so a failure on index 0 leaves playNext to try index 0 again.
				mediaPlaylistPosition--;
				if (mediaPlaylistPosition < -1) {
					mediaPlaylistPosition = -1;
				}
				// Returning false reports the error as not handled by this listener.
				return false;
			}
		});

		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				D.w("");
				if (videoView.isPlaying())
					videoView.pause();
				else
					videoView.start();
			}
		});

		videoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				toggleFullScreen(!BeMediaPlayer.this.isMediaFullscreen);
				return true;
			}
		});

		sbTrack
			.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mediaTrackIsPressed = false;
					// Seeking happens only when the drag ends; during the drag onProgressChanged
					// just refreshes the time text.
					videoView.seekTo(sbTrack
						.getProgress());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					mediaTrackIsPressed = true;
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
				                              int progress, boolean fromUser) {
					updateMediaInfo();
				}
			});

		root.findViewById(R.id.ibStop).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mediaStop();
			}
		});

		root.findViewById(R.id.ibNext).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playNext();
			}
		});

		root.findViewById(R.id.ibPrev).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playPrevious();
			}
		});

		sbTrackFull
			.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mediaTrackIsPressed = false;
					videoView.seekTo(sbTrackFull
						.getProgress());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					mediaTrackIsPressed = true;
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
				                              int progress, boolean fromUser) {
					// Dragging the fullscreen bar is copied to the preview bar because
					// updateMediaInfo reads only sbTrack.
					if (fromUser) {
						sbTrack.setProgress(progress);
					}
					updateMediaInfo();
				}
			});

		root.findViewById(R.id.ibNextFull).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playNext();
			}
		});

		root.findViewById(R.id.ibPrevFull).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playPrevious();
			}
		});
	}

	/**
	 * Controls are hidden only in fullscreen while playing; every other case shows them.
	 */
	void updateControlsVisibility() {
		controlsHolderFull.setVisibility(this.isMediaFullscreen && this.isMediaPlaying ? View.GONE : View.VISIBLE);
	}

	void updateMediaInfo() {
        // 3,600,000 ms is one hour, e.g. a 90-minute track has a maximum of 5,400,000 and shows
        // hours.
        boolean showHours = sbTrack.getMax() >= 60 * 60 * 1000; // add hours only if they exist
		// The total length is appended only in fullscreen, as "position / duration".
		String s = TimeHelper.getTime(sbTrack.getProgress(), showHours, !showHours) +
			(isMediaFullscreen ? " / " + TimeHelper.getTime(sbTrack.getMax(), showHours, !showHours) : "");
		tvMedia.setText(s);
        tvMediaFull.setText(s);
	}

	protected void playNext() {
		playNext(null);
	}

	/**
	 * A null or false fullscreen keeps the current panel; true moves the player to fullscreen
	 * before it starts.
	 */
	protected void playNext(Boolean fullscreen) {
		mediaPlaylistPosition++;

		// Passing the end wraps to index 0; with an empty list the index is 0 and the branch below
		// stops playback.
		if (mediaPlaylistPosition >= mediaPlaylistItems.size()) {
			mediaPlaylistPosition = 0;
		}

		// Stops after too many failed tracks or when the playlist is empty, otherwise starts the
		// item at the new position.
		if (mediaTraksWithErrors <= 3 && mediaPlaylistItems.size() > 0) {
			// Floor of 0 so a long run of good tracks cannot bank credit for later failures.
			mediaTraksWithErrors--;

			if (mediaTraksWithErrors < 0)
				mediaTraksWithErrors = 0;

			play(mediaPlaylistItems
				.get(mediaPlaylistPosition), 0, fullscreen);
		} else {
			mediaStop();
		}
	}

	/**
	 * Fullscreen is left first so the view is back in the preview holder before playback stops and
	 * the preview panel hides.
	 */
	@SuppressWarnings("ConstantConditions")
	public void mediaStop() {
		D.w("media_controls_container.getVisibility()="
			+ media_player_preview.getVisibility());
		if (this.isMediaFullscreen) {
			toggleFullScreen(false);
		}
		if (isMediaPreviewOn) {
			videoView.stopPlayback();
			isMediaPlaying = false;
			isMediaPreviewOn = false;
			media_player_preview
				.setVisibility(View.GONE);
		}
	}

	/**
	 * Stepping back from index 0 wraps to the last item.
	 */
	protected void playPrevious() {
		mediaPlaylistPosition--;
		if (mediaPlaylistPosition < 0) {
			mediaPlaylistPosition = mediaPlaylistItems.size() - 1;
		}

		play(mediaPlaylistItems.get(mediaPlaylistPosition), 0, null);
	}

	public void openMediaFile(GFile itemMedia) {
		openMediaFile(itemMedia, null);

	}
	/**
	 * The playlist is rebuilt from the media files of the selected tab every time, so it follows
	 * that tab's current listing.
	 */
	public void openMediaFile(GFile itemMedia, Boolean fullscreen) {
		D.w("mediaPlaylistItems.size()=" + mediaPlaylistItems.size());
		mediaPlaylistDir = frag
			.getSelectedTab().getDir();
		mediaPlaylistItems.clear();
		for (GFile f : frag.getSelectedTab().items) {
			if (frag.isMediaFile(f)) {
				mediaPlaylistItems.add(f);
			}
		}
		// One before the chosen item because playNext increments first, e.g. an item at index 3
		// gives 2 and playNext plays index 3; an item not in the list gives -2, clamped to -1, so
		// index 0 plays.
		mediaPlaylistPosition = mediaPlaylistItems.indexOf(itemMedia) - 1;
		if (mediaPlaylistPosition < -1) {
			mediaPlaylistPosition = -1;
		}
		// Opening a file starts with a full error budget.
		mediaTraksWithErrors = 0;
		playNext(fullscreen);
	}

	/**
	 * Starts the item at position milliseconds; item must not be null.
	 */
	protected void play(final GFile item, final int position, final Boolean fullscreen) {
		if (item == null)
			throw new Error("invalid item=" + item);

		mediaPlayingFilePath = item.path;

		// Unless the grid's action mode listener is active, the playing item becomes the only
		// selected item in the selected tab's grid.
		if (frag.actionModeCompat.getActionModeListener() != frag.gridActionModeListener) {
			D.w("frag.curDoc=" + frag.getSelectedTab());

			if (frag.getSelectedTab().items.indexOf(item) > -1) {
				// Selection uses reference equality, so only the exact GFile instance passed in is
				// marked.
				synchronized (frag.getSelectedTab().items) {
					for (GFile f : frag.getSelectedTab().items)
						f.selected = f == item;
				}
				frag.getSelectedTab().gridAdapter.notifyDataSetChanged();
			}
		}

		// getOpenableGFile runs on a background thread and the result is played on the main thread
		// in onPostExecute.
		new AsyncTask<Void, Void, GFile>() {
			@Override
			protected GFile doInBackground(Void... params) {
				return frag.getOpenableGFile(item);
			}

			@Override
			protected void onPostExecute(GFile item) {
				play(F.getUriFromPath(item.path), position, fullscreen);
			}
		}.execute();
	}


	/**
	 * Records the Uri and start position, shows the preview panel, then either starts playback
	 * directly or lets toggleFullScreen do it.
	 */
	protected void play(final Uri uri, final int position, Boolean fullscreen) {
		D.w("position=" + position + ", fullscreen=" + fullscreen + ", uri=" + uri);

		if (uri == null) {
			throw new Error("invalid uri=" + uri);
		}

		try {
			mediaPlayingPosition = position;
			mediaPlayingUri = uri;
			tvMedia.setText("loading...");
			tvMediaFull.setText("loading...");
			// A position of 0 leaves the seek bars as they are; onEverySecond updates them once
			// the track runs.
			if (mediaPlayingPosition > 0) {
				sbTrack.setProgress(position);
				sbTrackFull.setProgress(position);
			}

			// Both flags are set before resumePlay, which starts the video only when
			// isMediaPlaying is true.
			isMediaPreviewOn = true;
			isMediaPlaying = true;

			if (media_player_preview.getVisibility() == View.GONE) {
				media_player_preview
					.setVisibility(View.VISIBLE);
			}

			if (fullscreen != null && fullscreen) {
				// false stops toggleFullScreen from replacing mediaPlayingPosition with the old
				// video's position.
				toggleFullScreen(true, false);
			} else {
				D.w("start videoView=" + videoView);
				resumePlay();
			}
		} catch (Throwable err) {
			err.printStackTrace();
			frag.msg("ERROR: " + err.getMessage());
		}
	}

	/**
	 * Reloads the recorded Uri from scratch, as moving the view between holders needs; does
	 * nothing before any play.
	 */
	protected void resumePlay() {
		if (mediaPlayingUri == null)
			return;
		videoView.stopPlayback();
		videoView.setBackgroundColor(Color.BLACK);
		videoView.setVideoURI(mediaPlayingUri);
		// Seeking is skipped at 0, so a new track starts at its beginning.
		if (mediaPlayingPosition > 0) {
			videoView.seekTo(mediaPlayingPosition);
		}

		if (isMediaPlaying) {
			videoView.start();
		}

		// Subtitles are looked up only in fullscreen, where the caption views live.
		if (isMediaFullscreen)
			checkIfSubtitleExists(mediaPlayingUri.getPath());
	}

	/**
	 * Stops the video if playing and detaches it from its parent, which must be a RelativeLayout
	 * as both holders are, so it can be added to the other holder.
	 */
	protected void cleanupCurrentVideoView() {
		D.w("videoView.isPlaying()=" + videoView.isPlaying());
		if (videoView.isPlaying()) {
			// temporary release play
			videoView.stopPlayback();
		}
		((RelativeLayout) videoView.getParent()).removeView(videoView);

	}

	/**
	 * Replays the current playlist item from the saved position in the current panel mode; nothing
	 * happens if the position is outside the list.
	 */
	public void resumePlayback() {
		if (mediaPlaylistPosition > -1
			&& mediaPlaylistPosition < mediaPlaylistItems.size()) {
			play(mediaPlaylistItems.get(mediaPlaylistPosition), mediaPlayingPosition, isMediaFullscreen);
		}
	}

	public void toggleFullScreen(boolean on) {
		toggleFullScreen(on, true);
	}

	/**
	 * The position is read before cleanupCurrentVideoView stops playback, since a stopped view no
	 * longer reports it.
	 */
	protected void toggleFullScreen(boolean on, boolean savePlayingPosition) {
		D.w("on=" + on);
		isMediaFullscreen = on;
		if (savePlayingPosition)
			mediaPlayingPosition = videoView.getCurrentPosition();

		cleanupCurrentVideoView();

		if (on) {
			(activity).getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// The main layout and toolbar are hidden and the fullscreen panel shown before the
			// video view is moved into it.
			F.compatFullScreen(activity, true);

			frag.mainLayout.setVisibility(View.GONE);
			actionBar.setVisibility(View.GONE);
			media_player_full.setVisibility(View.VISIBLE);
			// Adding at index 0 draws the video beneath the holder's other children, so controls
			// and captions appear over it.
			videoViewHolderFull.addView(videoView, 0);
			centerVideo();

            updateControlsVisibility();

			initFullscreen();

			resumePlay();
		} else {
			(activity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			F.compatFullScreen(activity, false);

			media_player_full.setVisibility(View.GONE);
			actionBar.setVisibility(View.VISIBLE);
			frag.mainLayout.setVisibility(View.VISIBLE);
			// On the way back the video returns to index 0 of the preview holder, again beneath
			// its siblings.
			videoViewHolderPreview.addView(videoView, 0);
			centerVideo();

            updateControlsVisibility();

			// Seek bars are set to the saved position so they are right before the reloaded video
			// reports progress.
			sbTrack.setProgress(mediaPlayingPosition);
            sbTrackFull.setProgress(mediaPlayingPosition);

			destroyFullscreen();

			resumePlay();
		}
	}

	/**
	 * Stores the current position in milliseconds for a later resumePlayback.
	 */
	public void savePlayingPosition() {
		this.mediaPlayingPosition = this.videoView.getCurrentPosition();
	}

	// Action to make toast MSG
	private void msg(String msg) {
		D.i("msg()");
		D.i("message=" + msg);
		D.i("MSG: " + msg);

		Toast.makeText(this.activity, msg, Toast.LENGTH_LONG)
			.show();
	}

	/**
	 * Prepares the fullscreen views; the 3D caption row stays hidden until showCaption has a
	 * caption for it.
	 */
	public void initFullscreen() {
		D.i("");
		context = this.activity;
		videoView.setKeepScreenOn(true);
		videoView.requestFocus();
		videoView.setClickable(true);
		llLR.setVisibility(View.GONE);
		llLR.setOrientation(LinearLayout.HORIZONTAL);
	}

	public void destroyFullscreen() {
		videoView.setKeepScreenOn(false);
	}

	// seconds may be fractional, as offered by the delay prompt
	int getMilisec(final String second) {
		// "1.5" gives 1500 and "-0.25" gives -250; the cast truncates toward zero.
		return (int) (Float.parseFloat(second) * 1000);
	}

	/**
	 * The argument replaces the delay rather than adding to it.
	 */
	protected void setSubDelay(int delta) {
		this.subDelayMs = delta;
		// The shifted time may fall before the cached caption, so the next lookup rescans from the
		// start.
		lastPos = Integer.MAX_VALUE;
	}

	private void centerVideo() {
	}

	/**
	 * Search for video Caption
	 *
	 * @param milliseconds video timeStamp
	 * @return Caption
	 */
	Caption getCaption(final int milliseconds) {
		// Moving forward past the last matched position continues from the last matched caption; a
		// seek backwards or a reset scans from index 0.
		int min;
		if (milliseconds > lastPos) {
			min = lastIndex;
		} else {
			min = 0;
		}

		// Trace: a delay of 500 at position 10,500 looks for a caption covering 10,000.
		final int millis = milliseconds - subDelayMs;
		if (captions == null) {
			return null;
		}
		// Linear scan returning the first caption whose start and end, both inclusive, contain the
		// time; null when none does or no captions are loaded.
		for (int n = min; n < captions.length; n++) {
			Caption current = captions[n];
			if (millis >= current.start.getMilliseconds()
				&& millis <= current.end.getMilliseconds()) {
				// The cache is updated only on a match, so between captions later positions still
				// resume from lastIndex.
				lastIndex = n;
				lastPos = milliseconds;
				lastCaption = current;
				return current;
			}
		}

		return null;
	}

	/**
	 * Applies the same size to all three caption views so switching layouts keeps it.
	 */
	void setFontSize(float newVal) {
		fontSize = newVal;

		sub2D.setTextSize(fontSize);

		subL.setTextSize(fontSize);

		subR.setTextSize(fontSize);
	}

	/**
	 * Show caption on Screen
	 *
	 * @param cap video Caption
	 */
	public void showCaption(final Caption cap) {
		// A null caption hides the 2D view instead of leaving the previous text.
		if (subType == SubType.Sub2d) {
			if (cap == null) {
				sub2D.setVisibility(View.INVISIBLE);
			} else {
				sub2D.setText(Html.fromHtml(cap.content));
				sub2D.setVisibility(View.VISIBLE);
			}

			return;
		}

		// A null subType shows nothing.
		if (subType != SubType.Sub3dLR && subType != SubType.Sub3dTB) {
			return;
		}

		if (cap == null) {
			subL.setVisibility(View.INVISIBLE);
			subR.setVisibility(View.INVISIBLE);
			llLR.setVisibility(View.INVISIBLE);
		} else {
			// Both eyes get identical text; llLR's orientation decides whether they sit side by
			// side or stacked.
			subL.setText(Html.fromHtml(cap.content));
			subR.setText(Html.fromHtml(cap.content));

			subL.setVisibility(View.VISIBLE);
			subR.setVisibility(View.VISIBLE);
			llLR.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Import SRT file and parse to caption list
	 *
	 * @param fileName SRT subtitle file
	 */
	private void loadSubtitle(final String fileName) {
		// Parsing runs in the background; the layout is chosen in onPostExecute on the main
		// thread.
		AsyncTask<Object, Void, Boolean> asyncTask = new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				String fileName = (String) params[0];
				boolean ret = false;
				if (fileName != null) {
					try {
						// loading requested file
						final FileInputStream subtitleInputStream = new FileInputStream(
								fileName);
						final FormatSRT subtitleFormatSRT = new FormatSRT();
						// srt and captions are replaced even if a later check fails.
						srt = subtitleFormatSRT.parseFile(fileName, subtitleInputStream);
						final Collection<Caption> sub_caps = srt.captions.values();
						final int s = sub_caps.size();
						if (s > 0) {
							final Caption[] loaded = sub_caps.toArray(new Caption[s]);
							captions = loaded;
							// A null first caption counts as a failed load and leaves the result
							// false.
							if (captions[0] == null) {
								throw new Exception();
							}

							// Polling starts here, and setSubType in onPostExecute removes and
							// reposts it so only one loop runs.
							subtitleHandler.post(subtitleRunnable);
							ret = true;
						} else {
							D.e("ERROR loading srt: srt.captions.values().size()=" + srt.captions.values().size());
							D.e("srt.warnings=" + srt.warnings);
						}

					} catch (final Exception err) {
						Log.e(getClass().getName(), err.getMessage(), err);
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On success the font size resets to 18 and the layout follows the video's path,
				// not the subtitle's.
				if (result) {
					// loading of timed text file successfull
					setFontSize(18);

					// change subtitle style based on filename
					String pth = mediaPlayingFilePath
						.toLowerCase(Locale.US);
					D.w("pth=" + pth);
					// Trace: "movie.3d.half-ou.mkv" gives Sub3dTB, "movie.3d.sbs.mkv" gives
					// Sub3dLR and "movie.mkv" gives Sub2d.
					if (pth.indexOf(".3d.") > -1) {
						if (pth.indexOf("half-ou") > -1)
							setSubType(BeMediaPlayer.SubType.Sub3dTB);
						else
							setSubType(SubType.Sub3dLR);
					} else {
						setSubType(SubType.Sub2d);
					}
				}
			}
		};
		asyncTask.execute(fileName);
	}

	public void destroy() {
		// Stops the subtitle polling loop; nothing restarts it until setSubType or a new subtitle
		// load.
		subtitleHandler.removeCallbacks(subtitleRunnable);
	}

	private void checkIfSubtitleExists(String videoFilePath) {
		captions = null; // the previous file's; a file with no readable .srt shows none
		lastCaption = null;
		lastIndex = 0;
		lastPos = Integer.MAX_VALUE;
		// A null path leaves the player with no captions after the reset above.
		if (videoFilePath == null) {
			return;
		}
		// The extension after the last dot is replaced, e.g. "/v/movie.webm" gives "/v/movie.srt".
		String subPath = videoFilePath.substring(0, videoFilePath.lastIndexOf('.') + 1) + "srt";
		D.w("subPath=" + subPath);

		// A missing file leaves captions null, so getCaption returns null and showCaption hides
		// the text.
		if (new File(subPath).exists()) {
			D.w("subttle found");
			loadSubtitle(subPath);
		} else {
			D.w("subttle not found");
		}
	}

	/**
	 * Switching hides every caption view, then shows the last caption in the new layout; null
	 * turns subtitles off.
	 */
	void setSubType(SubType newVal) {
		D.i("newVal=" + newVal);
		subType = newVal;

		// reset
		sub2D.setVisibility(View.GONE);
		llLR.setVisibility(View.GONE);
		// Removing before reposting keeps a single polling loop no matter how often the type
		// changes.
		subtitleHandler.removeCallbacks(subtitleRunnable);

		if (subType == null) {
			return;
		}

		// activate
		if (subType == SubType.Sub3dLR) {
			// Horizontal puts the two copies side by side; vertical stacks them.
			llLR.setOrientation(LinearLayout.HORIZONTAL);
		}
		if (subType == SubType.Sub3dTB) {
			llLR.setOrientation(LinearLayout.VERTICAL);
		}

		// Redraws at once instead of waiting up to 100 ms for the next poll.
		showCaption(lastCaption);
		subtitleHandler.post(subtitleRunnable);
	}

	/**
	 * Refreshes the seek bars and time text from the playing video about once a second.
	 */
	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			// Skipped while the user drags a seek bar so the thumb follows the finger.
			if (!mediaTrackIsPressed && sbTrack != null) {
				// to show the playing progress on the CURRENTLY PLAYING video
				mediaPlayingPosition = videoView.getCurrentPosition();
				sbTrack.setProgress(mediaPlayingPosition);
                sbTrackFull.setProgress(mediaPlayingPosition);

				updateMediaInfo();
			}

			// Rescheduling stops once playback stops; onPrepared or the next start begins the loop
			// again.
			if (videoView.isPlaying()) {
				// A one-second step keeps the displayed time current at whole seconds.
				sbTrack.postDelayed(onEverySecond, 1000);
			}
		}
	};

}
