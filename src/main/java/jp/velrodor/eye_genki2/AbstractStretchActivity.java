/*
 * Base activity for a guided stretch screen. onCreate loads the layout, adds a banner ad, locks
 * the screen to its starting orientation, restores the saved speaker and vibration settings and
 * wires their toggles. State lives in static fields so the static helpers drawBitmap, showText and
 * actStretch can reach the views and resources through the weak reference me. onResume builds the
 * SoundPool and voice map, and onPause saves the settings, releases both and finishes the
 * activity, so actStretch must run between those two calls. Each actStretch call shows a picture,
 * plays a voice and gives a short vibration for one step.
 */
package jp.velrodor.eye_genki2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public abstract class AbstractStretchActivity extends Activity {
	
	/**
	 * Used only when SDK_INT is above 9, and passed to setRequestedOrientation in place of the
	 * plain landscape and portrait values when the display is reversed.
	 */
	private static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;
	private static final int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;
	
	protected final static int WHAT = 0;
	/**
	 * Set in onCreate. The static helpers get resources and a Context through it without holding a
	 * strong reference to the activity.
	 */
	protected static WeakReference<AbstractStretchActivity> me;
	
	/** 音声管理 */
	protected static SoundPool sp;
	protected static SparseIntArray voices;
	/** Stream of the voice last played at volumeValue, whose volume the speaker toggle changes. */
	protected static int playingStreamId;
	/**
	 * The speaker toggle only ever sets this to 1.0 or 0.0. onCreate restores it from preferences
	 * under VOLUME.
	 */
	protected static float volumeValue = 1.0f;
	/**
	 * True when the ringer mode is not normal. In that mode voices are not played and the speaker
	 * toggle does nothing.
	 */
	protected static boolean isMannerMode;
	protected static Vibrator vibrator;
	protected static boolean isVibable = true;
	private static final String VOLUME = "volume";
	private static final String VIB = "vib";
	protected static long waitTapTime;
	
	/** 画像描画 */
	protected static SurfaceView surface;
	
	/** ダイアログ制御 */
	protected static boolean isTaped;
	protected static ImageView imgSkip;
	protected static final long TIME_OUT = 3000; // 3 seconds.
	
	/** 設定の保存 */
	private SharedPreferences pref;
	
	/** TextView */
	protected static TextView text1;
	protected static TextView text2;
	protected static TextView text3;
	protected static TextView text4;
	
	/** AdView */
	protected static AdView adView;

	/** 画像スケール */
	private static BitmapFactory.Options options;
	
	/** 描画サイズ */
	protected static int senario;
	protected static int surfaceWidth;
	protected static int surfaceHeight;
	/**
	 * Side length in pixels of the square picture, with margineX and margineY as its left and top
	 * offsets on the surface. All are reset to 0 in onCreate and used by drawBitmap for scaling
	 * and placement.
	 */
	protected static int bmpSize;
	protected static float margineX;
	protected static float margineY;
	
	protected static long time;
	protected static long timeMillis;

	/** ImageView for speaker volume */
	protected ImageView imgSpeaker = null;
	/** ImageView for vibration */
	private ImageView imgVib = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature:setContentView前に呼び出す
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_stretch);
		
		/** 描画サイズ */
		senario = 0;
		surfaceWidth = 0;
		surfaceHeight = 0;
		bmpSize = 0;
		margineX = 0.0f;
		margineY = 0.0f;

		/** 画像スケール */
		options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, which halves the memory of
		// each decoded picture and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565; // 5ビット赤+6ビット緑+5ビット青
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		FrameLayout adLayout = (FrameLayout) findViewById(R.id.admobFrameStretch);
		adLayout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		adView.setGravity(Gravity.TOP|Gravity.CENTER);
		
		// setRequestedOrientation:setContentView後に呼び出す
		
		boolean isReversePortrait = isScreenReverse();
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT: // 縦
        		if(Build.VERSION.SDK_INT > 9) {
        			setRequestedOrientation(isReversePortrait?SCREEN_ORIENTATION_REVERSE_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        		} else {
        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        		}
        		break;
        case Configuration.ORIENTATION_LANDSCAPE: // 横
        		if(Build.VERSION.SDK_INT > 9) {
        			setRequestedOrientation(isReversePortrait?SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        		} else {
        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        		}
            break;
        case Configuration.ORIENTATION_SQUARE:        // 正方形
        case Configuration.ORIENTATION_UNDEFINED:    // 未定義
        default:                                     // その他
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        }		
		
		// ダイアログ制御
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		// These views are kept in static fields so the static helpers can use them, and each run
		// of onCreate replaces them.
		surface = (SurfaceView)findViewById(R.id.surface);
		imgSkip = (ImageView) findViewById(R.id.imgSkip);
		imgSpeaker = (ImageView) findViewById(R.id.imgSpeaker);
		imgVib = (ImageView) findViewById(R.id.imgVib);
		
    	imgSkip.setVisibility(ImageView.INVISIBLE);
    	    	
		me = new WeakReference<>(this);
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    	pref = getSharedPreferences("user_conf", Context.MODE_PRIVATE);
    	// The current static value is the default, so with no saved entry the volume stays 1.0 on
    	// a first launch.
    	volumeValue = pref.getFloat(VOLUME, volumeValue);
    	if(volumeValue == 0.0f) {
    		Log.d("Speaker", "off");
    		imgSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.sound_off));
    	}
    	isVibable = pref.getBoolean(VIB, isVibable);
    	if(!isVibable) {
    		imgVib.setImageDrawable(getResources().getDrawable(R.drawable.vib_off));
    	}
        // Runs after the saved volume is applied, so in a silent or vibrate ringer mode the
        // speaker icon ends up off whatever value was saved.
        checkManerMode();
		
    	imgSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In manner mode a tap is ignored, so neither volumeValue nor the icon changes.
				if(!isMannerMode) {
					if(volumeValue == 0.0f) {
						volumeValue = 1.0f;
						imgSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.sound_on));
					} else {
						volumeValue = 0.0f;
						imgSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.sound_off));
					}
					// sp is null between onPause and the next onResume.
					if(sp != null) {
						sp.setVolume(playingStreamId, volumeValue, volumeValue);
					}
				}
	    	}
    	});
    	
    	imgVib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the flag and icon change here. The value is written to preferences in
				// onPause.
				isVibable = !isVibable;
				if(isVibable) {
					imgVib.setImageDrawable(getResources().getDrawable(R.drawable.vib_on));
				} else {
					imgVib.setImageDrawable(getResources().getDrawable(R.drawable.vib_off));				
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// At most one stream on the music stream. The pool and map are rebuilt on every resume
		// because onPause releases them.
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Maps a voice resource id to the sound id used by actStretch.
		voices = new SparseIntArray();
		// 画面スリープ抑止
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // 画面スリープ許可
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    

        // 音量の保存とリソース開放
	    SharedPreferences.Editor editor = pref.edit();
	    // Volume is saved only outside manner mode, while the vibration flag is always saved.
	    // commit writes synchronously before the sound resources are released.
	    if(!isMannerMode) editor.putFloat(VOLUME, volumeValue);
	    editor.putBoolean(VIB, isVibable);
	    editor.commit();
		if(voices != null) {
			voices.clear();
			voices = null;
		}
		if(sp != null) {
			sp.release();
			sp = null;
		}
		// Finishing on every pause means that leaving the screen ends the session instead of
		// suspending it.
		finish();
	}
	
    private void checkManerMode() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes both count as manner mode. volumeValue is left as it is
        // and only the icon shows off.
        if (manager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        	Log.d("getRingerMode", "true");
        	isMannerMode = true;
    		imgSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.sound_off));
        } else {
        	Log.d("getRingerMode", "false");
        	isMannerMode = false;
        }
	}
	
	/**
	 * 画像描画
	 * @param resource
	 */
	protected static boolean drawBitmap(int resource) {
		// lockCanvas gives null when the surface is not ready. Returning false then tells the
		// caller nothing was drawn and no unlock is needed.
		Canvas canvas = surface.getHolder().lockCanvas();
		if (canvas == null) return false;
		canvas.drawColor(0xFFFFFFFF);
		
		Bitmap org = null;
		
		try {
			org = BitmapFactory.decodeResource(me.get().getApplicationContext().getResources(), resource, options);
		} catch (OutOfMemoryError e) {
			// The canvas must still be posted to release its lock. True is returned because the
			// canvas was used, though only the white fill shows.
			surface.getHolder().unlockCanvasAndPost(canvas);
			Toast.makeText(me.get().getApplicationContext(), "failed to draw pictures.", Toast.LENGTH_LONG).show();
			return true;
		}
		
		Matrix m = new Matrix();
		// Width and height are scaled separately to bmpSize, so a 400x300 image with bmpSize 200
		// gets factors 0.5 and about 0.667 and becomes 200x200. Images that are not square are
		// therefore stretched.
		m.postScale((float)bmpSize/org.getWidth(), (float)bmpSize/org.getHeight());
		Bitmap scaledOrg = Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), m, true);
		org.recycle();
				
		// Draws into the bmpSize square at (margineX, margineY). Both bitmaps are recycled right
		// after use to free their pixel memory before the next step.
		canvas.drawBitmap(
				scaledOrg,
				new Rect( 0, 0, scaledOrg.getWidth(), scaledOrg.getHeight() ),
				new RectF( margineX, margineY, margineX+bmpSize, margineY+bmpSize ), null);
		scaledOrg.recycle();

		surface.getHolder().unlockCanvasAndPost(canvas);
		
		return true;
	}
	
	/**
	 * TextView
	 */
	protected static void showText(int r1, int r2, int r3, int r4) {
		// Each argument is a string resource id, and all four text views are replaced in one call.
		text1.setText(me.get().getApplicationContext().getResources().getString(r1));
		text2.setText(me.get().getApplicationContext().getResources().getString(r2));
		text3.setText(me.get().getApplicationContext().getResources().getString(r3));
		text4.setText(me.get().getApplicationContext().getResources().getString(r4));
	}
	
	/**
	 * ストレッチ実行処理
	 * @param drawResource
	 * @param voiceResource
	 */
	protected static void actStretch(int drawResource, int voiceResource) {
		/** 画像描画 */
		drawBitmap(drawResource);

		/** 音声再生 */
		if(!isMannerMode) playingStreamId = sp.play(voices.get(voiceResource), volumeValue, volumeValue, 1, 0, 1.0f);
		
		/** バイブレーション */
		if(isVibable) vibrator.vibrate(100);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger release counts as a tap. isTaped is set here and never cleared in this
		// class, and the event still goes to the superclass.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			isTaped = true;
		}
		return super.onTouchEvent(event);
	}

    private boolean isScreenReverse() {
    	Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	// getRotation をリフレクションで探し、無い端末では反転なしとみなす
    	Method getRotation = null;
    	// getDeclaredMethods looks only at the display's runtime class, not its superclasses. If
    	// no getRotation is found, or invoking it throws, the screen is treated as not reversed.
    	for (Method method : display.getClass().getDeclaredMethods()) {
    		if (method.getName().equals("getRotation")) {
    			getRotation = method;
    			break;
    		}
    	}
    	if (getRotation == null) return false;
    	int value;
    	try {
    		value = (Integer) getRotation.invoke(display, (Object[]) null);
    	} catch (Exception e) {
    		return false;
    	}
	    // ROTATION_180 and ROTATION_270 count as reversed, while 0, 90 and any other value do not.
	    switch (value) {
	        case Surface.ROTATION_180:
	        case Surface.ROTATION_270:
	            return true;
	        case Surface.ROTATION_90:
	        case Surface.ROTATION_0:
	        default:
	        		return false;
	    }
	}
	
	protected boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// True only when an active network exists and reports itself connected. With no active
		// network the result is false.
		return (cm.getActiveNetworkInfo() != null)?cm.getActiveNetworkInfo().isConnected():false;
	}
}
