/*
 * Plays a timed stretch routine as a chain of messages to one static Handler, which advances the
 * inherited senario counter on each WHAT message. The early steps load five voices unless
 * isMannerMode is set, wait for the surface to get a size and fit a square drawing area, draw the
 * first picture and wait for sound loading. Later steps alternate up and down poses with texts and
 * voices on fixed delays, then finish the activity. onResume sends WHAT to start or continue the
 * chain, and onPause removes pending messages so it stops at the current senario.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class StretchShikan extends AbstractStretchActivity {


	/**
	 * Static and shared by every instance; all sequence state lives in inherited fields, so the
	 * step reached survives a pause.
	 */
	private static Handler handler = new Handler() {

		private static final int SOUND_ID_UP1 = 0;
		private static final int SOUND_ID_UP2 = 1;
		private static final int SOUND_ID_DOWN1 = 2;
		private static final int SOUND_ID_DOWN2 = 3;
		private static final int SOUND_ID_FIN = 4;

		@Override
		public void handleMessage(Message msg) {
			// Dropping pending WHAT messages first keeps at most one step queued, so an extra send
			// from onResume cannot make two steps run back to back.
			removeMessages(WHAT);

			// 根本的に終わっていたら何もしない
			if (me.get() == null)
				return;

			switch (senario) {
			case 0:
				System.gc();
				// In manner mode no sounds are loaded and voices stays unfilled; case 3 then skips
				// the load wait.
				if (!isMannerMode) {
					// sp.load returns a pool sound ID, which is stored in voices under the local
					// SOUND_ID key that later steps pass to actStretch.
					int id = sp.load(me.get().getApplicationContext(),
							R.raw.shikan_up1, 1);
					voices.put(SOUND_ID_UP1, id);
					id = sp.load(me.get().getApplicationContext(),
							R.raw.shikan_up2, 1);
					voices.put(SOUND_ID_UP2, id);
					id = sp.load(me.get().getApplicationContext(),
							R.raw.shikan_down1, 1);
					voices.put(SOUND_ID_DOWN1, id);
					id = sp.load(me.get().getApplicationContext(),
							R.raw.shikan_down2, 1);
					voices.put(SOUND_ID_DOWN2, id);
					id = sp.load(me.get().getApplicationContext(),
							R.raw.shikan_fin, 1);
					voices.put(SOUND_ID_FIN, id);
				}
				// サーフェスビューの準備
				senario = 1;
				sendEmptyMessage(WHAT);
				break;
			case 1:
				surfaceWidth = surface.getWidth();
				// A width of 0 means the surface has no layout yet, so this step is retried every
				// 10 ms.
				if (surfaceWidth == 0) {
					sendEmptyMessageDelayed(WHAT, 10);
				} else {
					surfaceHeight = surface.getHeight();
					// The square side is the shorter edge, centred on the longer one: 1080x1920
					// gives bmpSize 1080 and margineY (1920-1080)/2 = 420, and 1920x1080 gives
					// margineX 420 instead.
					if (surfaceHeight > surfaceWidth) {
						bmpSize = surfaceWidth;
						margineY = (surfaceHeight - surfaceWidth) / 2;
					} else {
						bmpSize = surfaceHeight;
						margineX = (surfaceWidth - surfaceHeight) / 2;
					}
					// サーフェスビューの準備終了
					senario = 2;
					sendEmptyMessage(WHAT);
				}
				break;
			case 2:
				// drawBitmap returning false repeats this step after 10 ms.
				if (!drawBitmap(R.drawable.shikan_up1))
					sendEmptyMessageDelayed(WHAT, 10);
				else {
					// Marks when the sound-loading wait starts, so case 3 can stop waiting after
					// TIME_OUT ms.
					time = System.currentTimeMillis();
					senario = 3;
					sendEmptyMessage(WHAT);
				}
				break;
			case 3:
				if (!isMannerMode) {
					if (System.currentTimeMillis() - time > TIME_OUT) {
						senario = 4;
						sendEmptyMessage(WHAT);
						break;
					}

					// 音量0で再生し、読み込みが終わるまで待つ
					int soundId = voices.get(SOUND_ID_UP1);
					// With a pool, play returns 0 when the sound cannot play yet, so a 0 result
					// polls again in 10 ms.
					if (sp.play(soundId, 0, 0, 1, 0, 1) == 0)
						sendEmptyMessageDelayed(WHAT, 10);
					else {
						senario = 4;
						sendEmptyMessage(WHAT);
					}
				} else {
					senario = 4;
					sendEmptyMessage(WHAT);
				}
				break;
			// ************************************************************************************
			// * showText()の引数で与えるのはすべてテキストのリソースID
			// * actStretch()の第1引数は画像のリソースID、第2引数は音声ID
			// *
			// ************************************************************************************
			case 4:
				surface.setBackgroundColor(0x00FFFFFF);
				showText(R.string.shikan_up1, R.string.shikan_up2,
						R.string.shikan_up3, R.string.shikan_up4);
				actStretch(R.drawable.shikan_up1, SOUND_ID_UP1);
				senario = 5;
				// Each up pose is held 8000 ms; the first down pose 2500 ms and later ones 2000
				// ms.
				sendEmptyMessageDelayed(WHAT, 8000);
				break;
			case 5:
				System.gc();
				showText(R.string.shikan_down1, R.string.shikan_down2,
						R.string.shikan_down3, R.string.shikan_down4);
				actStretch(R.drawable.shikan_down1, SOUND_ID_DOWN1);
				senario = 6;
				sendEmptyMessageDelayed(WHAT, 2500);
				break;
			case 6:
				System.gc();
				showText(R.string.shikan_up1, R.string.shikan_up2,
						R.string.shikan_up3, R.string.shikan_up4);
				actStretch(R.drawable.shikan_up2, SOUND_ID_UP2);
				senario = 7;
				sendEmptyMessageDelayed(WHAT, 8000);
				break;
			case 7:
				System.gc();
				showText(R.string.shikan_down1, R.string.shikan_down2,
						R.string.shikan_down3, R.string.shikan_down4);
				actStretch(R.drawable.shikan_down2, SOUND_ID_DOWN2);
				senario = 8;
				sendEmptyMessageDelayed(WHAT, 2000);
				break;
			case 8:
				System.gc();
				showText(R.string.shikan_up1, R.string.shikan_up2,
						R.string.shikan_up3, R.string.shikan_up4);
				actStretch(R.drawable.shikan_up1, SOUND_ID_UP2);
				senario = 9;
				sendEmptyMessageDelayed(WHAT, 8000);
				break;
			case 9:
				System.gc();
				showText(R.string.shikan_down1, R.string.shikan_down2,
						R.string.shikan_down3, R.string.shikan_down4);
				actStretch(R.drawable.shikan_down1, SOUND_ID_DOWN2);
				senario = 10;
				sendEmptyMessageDelayed(WHAT, 2000);
				break;
			case 10:
				System.gc();
				showText(R.string.shikan_up1, R.string.shikan_up2,
						R.string.shikan_up3, R.string.shikan_up4);
				actStretch(R.drawable.shikan_up2, SOUND_ID_UP2);
				senario = 11;
				sendEmptyMessageDelayed(WHAT, 8000);
				break;
			case 11:
				System.gc();
				showText(R.string.shikan_down1, R.string.shikan_down2,
						R.string.shikan_down3, R.string.shikan_down4);
				actStretch(R.drawable.shikan_down2, SOUND_ID_DOWN2);
				senario = 12;
				sendEmptyMessageDelayed(WHAT, 2000);
				break;
			case 12:
				System.gc();
				showText(R.string.shikan_up1, R.string.shikan_up2,
						R.string.shikan_up3, R.string.shikan_up4);
				actStretch(R.drawable.shikan_up1, SOUND_ID_UP2);
				senario = 13;
				sendEmptyMessageDelayed(WHAT, 8000);
				break;
			case 13:
				System.gc();
				showText(R.string.shikan_down1, R.string.shikan_down2,
						R.string.shikan_down3, R.string.shikan_down4);
				actStretch(R.drawable.shikan_down1, SOUND_ID_DOWN2);
				senario = 14;
				sendEmptyMessageDelayed(WHAT, 2000);
				break;
			case 14:
				System.gc();
				showText(R.string.shikan_up1, R.string.shikan_up2,
						R.string.shikan_up3, R.string.shikan_up4);
				actStretch(R.drawable.shikan_up2, SOUND_ID_UP2);
				senario = 15;
				sendEmptyMessageDelayed(WHAT, 8000);
				break;
			case 15:
				System.gc();
				showText(R.string.shikan_down1, R.string.shikan_down2,
						R.string.shikan_down3, R.string.shikan_down4);
				actStretch(R.drawable.shikan_down2, SOUND_ID_DOWN2);
				// Jumps from 15 straight to the closing step 99.
				senario = 99;
				sendEmptyMessageDelayed(WHAT, 2000);
				break;
			case 99:
				System.gc();
				showText(R.string.shikan_fin1, R.string.shikan_fin2,
						R.string.shikan_fin3, R.string.shikan_fin4);
				actStretch(R.drawable.shikan_fin, SOUND_ID_FIN);
				senario = 100;
				// When connected, adView is shown and the screen stays 60 s before finishing;
				// otherwise it stays 6 s.
				if (me.get().isConnected()) {
					adView.setVisibility(View.VISIBLE);
					sendEmptyMessageDelayed(WHAT, 60 * 1000);
				} else
					sendEmptyMessageDelayed(WHAT, 6000);
				break;
			case 100:
				// me.get() was null-checked at the top of this call, so finish runs on the live
				// activity.
				me.get().finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		text3.setVisibility(TextView.GONE);
		text4.setVisibility(TextView.GONE);
		// This runs the current senario at once, so a step paused partway through its delay
		// resumes without waiting out the rest.
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause() {
		// Removing before super.onPause stops any further step from running while paused.
		handler.removeMessages(WHAT);
		super.onPause();
	}

}
