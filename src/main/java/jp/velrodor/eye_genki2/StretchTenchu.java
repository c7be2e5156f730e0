/*
 * Runs a timed eye-stretch exercise as a step machine on a static Handler: each WHAT message
 * performs the step held in senario, advances it and posts the next message, either at once, after
 * a short retry delay, or after the time a pose stays on screen. Sound ids returned by sp.load are
 * kept in voices under the SOUND_ID_ keys and unloaded once the poses that use them are done.
 * onResume starts or resumes the chain and onPause drops pending messages; senario is not reset by
 * either, so a resumed activity continues from the step it paused on.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class StretchTenchu extends AbstractStretchActivity {
	/**
	 * Declared static, so it can only reach static state; every field it reads, such as senario,
	 * sp, voices and surface, is therefore shared by all instances of the activity.
	 */
	private static Handler handler = new Handler() {
		
		// These values are keys into voices, not the sound ids themselves; the ids come from
		// sp.load in step 0.
		private static final int SOUND_ID_RIGHT2 = 3;
		private static final int SOUND_ID_CENTER = 2;
		private static final int SOUND_ID_READY = 0;
		private static final int SOUND_ID_FIN = 6;
		private static final int SOUND_ID_CENTER2 = 4;
		private static final int SOUND_ID_LEFT2 = 5;
		private static final int SOUND_ID_RIGHT = 1;
		
		@Override
		public void handleMessage(Message msg) {
			// Cancels any other queued tick so that an extra message, for example one posted by
			// onResume while a delayed tick is pending, does not make the chain run twice.
			removeMessages(WHAT);
			// With nothing returned by me.get() the handler stops without posting, which ends the
			// chain.
			if (me.get() == null) return;
			switch (senario) {
			case 0:
				// サウンドのロード
				System.gc();
				// マナーモード時のロード処理をスキップ
				if (!isMannerMode) {
					// In manner mode nothing is loaded, and step 3 skips playback for the same
					// flag, so no voice id is looked up before the unloads from step 5 on.
					int soundId;
					soundId = sp.load(me.get().getApplicationContext(), R.raw.tenchu_ready, 1);
					voices.put(SOUND_ID_READY, soundId);
					soundId = sp.load(me.get().getApplicationContext(), R.raw.tenchu_right, 1);
					voices.put(SOUND_ID_RIGHT, soundId);
					soundId = sp.load(me.get().getApplicationContext(), R.raw.tenchu_center, 1);
					voices.put(SOUND_ID_CENTER, soundId);
					soundId = sp.load(me.get().getApplicationContext(), R.raw.tenchu_right2, 1);
					voices.put(SOUND_ID_RIGHT2, soundId);
					soundId = sp.load(me.get().getApplicationContext(), R.raw.tenchu_center2, 1);
					voices.put(SOUND_ID_CENTER2, soundId);
					soundId = sp.load(me.get().getApplicationContext(), R.raw.tenchu_left2, 1);
					voices.put(SOUND_ID_LEFT2, soundId);
					soundId = sp.load(me.get().getApplicationContext(), R.raw.tenchu_fin, 1);
					voices.put(SOUND_ID_FIN, soundId);
				}
				
				senario++;
				sendEmptyMessage(WHAT);
				break;
			case 1:
				// A width of 0 means the surface has not been laid out yet, so this step polls
				// every 10 ms until it has.
				surfaceWidth = surface.getWidth();
				// 未初期化の場合は、少し待って再試行
				if (surfaceWidth == 0) {
					sendEmptyMessageDelayed(WHAT, 10);
					return;
				}
				
				surfaceHeight = surface.getHeight();
				// The bitmap is a square with the shorter side, centred along the longer one; for
				// a 480x800 surface bmpSize is 480 and margineY is (800 - 480) / 2 = 160.
				if (surfaceHeight > surfaceWidth)
				{
					bmpSize = surfaceWidth;
					margineY = (surfaceHeight - surfaceWidth) / 2;
				}
				else
				{
					bmpSize = surfaceHeight;
					margineX = (surfaceWidth - surfaceHeight) / 2;
				}
				senario++;
				sendEmptyMessage(WHAT);
				break;
			case 2:
				// drawBitmap returning false makes this step retry every 10 ms; the clock in time
				// starts only after a successful draw.
				if (!drawBitmap(R.drawable.tenchu_ready)) {
					sendEmptyMessageDelayed(WHAT, 10);
					return;
				}
				System.gc();
				time = System.currentTimeMillis();
				senario++;
				sendEmptyMessage(WHAT);
				break;
			case 3:
				// 画像とサウンドのロードが終了したらレディ文章を発声
				if (!isMannerMode) {
					// If the ready voice has not played within TIME_OUT of the draw in step 2, the
					// step gives up and moves on silently.
					if (System.currentTimeMillis() - time > TIME_OUT) {
						// 3秒以上かかれば発声をあきらめる
						senario++;
						sendEmptyMessage(WHAT);
						return;
					}
					// ロードされていないとエラーになる場合あり
					int soundId = voices.get(SOUND_ID_READY);
					// This first play is at zero volume and acts as a probe: a stream id of 0
					// means it did not start, so the step retries every 10 ms; once it succeeds
					// the voice is played again at volumeValue.
					int streamId = sp.play(soundId, 0, 0, 1, 0, 1.0f);
					// 発声が失敗した場合は、再チャレンジ
					if (streamId == 0) {
						sendEmptyMessageDelayed(WHAT, 10);
						return;
					}
					if (!isMannerMode) {
						playingStreamId = sp.play(soundId, volumeValue, volumeValue, 1, 0 ,1.0f);
					}
				}
				senario++;
				sendEmptyMessage(WHAT);
				break;
			case 4:
				// タップしてねメッセージ表示
				surface.setBackgroundColor(0xFFFFFF);
				showText(R.string.tenchu_ready1, R.string.tenchu_ready2,
						R.string.tenchu_ready3, R.string.tenchu_ready4);
				// From here step 5 polls for a tap; waitTapTime marks when the 7 second wait
				// began.
				imgSkip.setVisibility(View.VISIBLE);
				senario++;
				waitTapTime = System.currentTimeMillis();
				isTaped = false;
				sendEmptyMessage(WHAT);
				break;
			case 5:
				if (isTaped) {
					// A tap jumps straight to step 10, skipping the first right, centre and left
					// poses of steps 6 to 9, and unloads the voices only those skipped steps would
					// have used.
					senario = 10;
					imgSkip.setVisibility(View.INVISIBLE);
					sp.unload(voices.get(SOUND_ID_READY));
					sp.unload(voices.get(SOUND_ID_RIGHT));
					sp.unload(voices.get(SOUND_ID_CENTER));
					sendEmptyMessage(WHAT);
					return;
				}
				// With no tap within 7000 ms the full sequence runs from step 6.
				if (System.currentTimeMillis() - waitTapTime >= 7000) {
					senario++;
					imgSkip.setVisibility(View.INVISIBLE);
					sendEmptyMessage(WHAT);
					return;
				}
				// Polls for the tap every 20 ms.
				sendEmptyMessageDelayed(WHAT, 20);
				break;
			case 6:
				// Each of steps 6 to 8 unloads the voice used by the step before it, once it is no
				// longer needed.
				sp.unload(voices.get(SOUND_ID_READY));
				/* 右 */
				System.gc();
				showText(R.string.tenchu_right1, R.string.tenchu_right2,
						R.string.tenchu_right3, R.string._null);
				actStretch(R.drawable.tenchu_right, SOUND_ID_RIGHT);
				senario++;
				// The delay is how long this pose stays on screen: 5000 ms for the first right and
				// centre poses, 4000 ms for the first left.
				sendEmptyMessageDelayed(WHAT, 5000);
				break;
			case 7:
				sp.unload(voices.get(SOUND_ID_RIGHT));
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER);
				senario++;
				sendEmptyMessageDelayed(WHAT, 5000);
				break;
			case 8:
				sp.unload(voices.get(SOUND_ID_CENTER));
				/* 左 */
				System.gc();
				showText(R.string.tenchu_left1, R.string.tenchu_left2,
						R.string.tenchu_left3, R.string._null);
				actStretch(R.drawable.tenchu_left, SOUND_ID_LEFT2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 4000);
				break;
			case 9:
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER2);
				senario++;
				// Steps 9 to 21 each hold their pose for 7000 / 2 = 3500 ms; steps 10 to 21 repeat
				// right, centre, left, centre three times using the second set of voices.
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 10:
				/* 右 */
				System.gc();
				showText(R.string.tenchu_right1, R.string.tenchu_right2,
						R.string.tenchu_right3, R.string._null);
				actStretch(R.drawable.tenchu_right, SOUND_ID_RIGHT2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 11:
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 12:
				/* 左 */
				System.gc();
				showText(R.string.tenchu_left1, R.string.tenchu_left2,
						R.string.tenchu_left3, R.string._null);
				actStretch(R.drawable.tenchu_left, SOUND_ID_LEFT2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 13:
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 14:
				/* 右 */
				System.gc();
				showText(R.string.tenchu_right1, R.string.tenchu_right2,
						R.string.tenchu_right3, R.string._null);
				actStretch(R.drawable.tenchu_right, SOUND_ID_RIGHT2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 15:
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 16:
				/* 左 */
				System.gc();
				showText(R.string.tenchu_left1, R.string.tenchu_left2,
						R.string.tenchu_left3, R.string._null);
				actStretch(R.drawable.tenchu_left, SOUND_ID_LEFT2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 17:
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 18:
				/* 右 */
				System.gc();
				showText(R.string.tenchu_right1, R.string.tenchu_right2,
						R.string.tenchu_right3, R.string._null);
				actStretch(R.drawable.tenchu_right, SOUND_ID_RIGHT2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 19:
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 20:
				/* 左 */
				System.gc();
				showText(R.string.tenchu_left1, R.string.tenchu_left2,
						R.string.tenchu_left3, R.string._null);
				actStretch(R.drawable.tenchu_left, SOUND_ID_LEFT2);
				senario++;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
			case 21:
				/* 中心 */
				System.gc();
				showText(R.string.tenchu_center1, R.string.tenchu_center2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_center, SOUND_ID_CENTER2);
				// Jumps past the unused numbers to the final step.
				senario = 99;
				sendEmptyMessageDelayed(WHAT, 7000 / 2);
				break;
				
			case 99:
				/* ファイナル */
				System.gc();
				showText(R.string.tenchu_fin1, R.string.tenchu_fin2,
						R.string._null, R.string._null);
				actStretch(R.drawable.tenchu_fin, SOUND_ID_FIN);
				senario = 100;
				// The final screen stays for 60 seconds when isConnected() is true and for 4
				// seconds otherwise, then step 100 closes the activity.
				if (me.get().isConnected()) {
					sendEmptyMessageDelayed(WHAT, 60 * 1000);
				} else {
					sendEmptyMessageDelayed(WHAT, 4000);
				}
				break;
			case 100:
				// No message is posted after this, so the chain stops here.
				me.get().finish();
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the step machine, or resumes it at the current senario after onPause removed its
		// pending message.
		handler.sendEmptyMessage(WHAT);
	}
	@Override
	protected void onPause() {
		// Removing pending ticks before the superclass pause stops the steps from running while
		// the activity is paused.
		handler.removeMessages(WHAT);
		super.onPause();
	}
}
