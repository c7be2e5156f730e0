/*
 * Drives a guided breathing exercise as a state machine kept in the inherited senario field,
 * advanced by one static Handler that re-posts the WHAT message to itself after each step. The
 * first steps load the voice clips, size the drawing area and show a ready screen with a skip
 * button. Then an exhale round and an inhale round each show a prompt followed by a counted 1 to
 * 5, and a second exhale/inhale pair repeats until five passes are done before the closing screen
 * and finish. Each timed step subtracts its own running time from its delay, so step periods stay
 * fixed. onResume starts the chain at the current senario and onPause cancels the pending message,
 * freezing it there.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class ExerciseBowel extends AbstractStretchActivity {

	/**
	 * Shows the count digit in text4 and, unless manner mode is on, plays the matching clip
	 * through the voices lookup; in manner mode case 0 loads nothing, so the guard also means no
	 * lookup is made for clips that were never loaded.
	 */
	private static void showNumber(int soundId, String num) {
		text4.setText(num);

		if (!isMannerMode) {
			playingStreamId = sp.play(voices.get(soundId), volumeValue, volumeValue, 1, 0, 1.0f);
		}
	}

	/**
	 * The handler is static, so its loopCount and the inherited state fields are shared rather
	 * than per activity instance; each message runs one step of the state machine and schedules
	 * the next one.
	 */
	private static Handler handler = new Handler() {

		// Local keys into voices for each clip; the pool ids they map to come from sp.load in case
		// 0.
		private static final int SOUND_ID_READY = 1;
		private static final int SOUND_ID_BLOW1 = 2;
		private static final int SOUND_ID_INHALE1 = 3;
		private static final int SOUND_ID_BLOW2 = 4;
		private static final int SOUND_ID_INHALE2 = 5;
		private static final int SOUND_ID_1 = 6;
		private static final int SOUND_ID_2 = 7;
		private static final int SOUND_ID_3 = 8;
		private static final int SOUND_ID_4 = 9;
		private static final int SOUND_ID_5 = 10;

		private static final int SOUND_ID_FIN = 99;

		// Counts completed passes through the repeating steps 30 to 45; reset to zero in case 0
		// and tested in case 99.
		private int loopCount;

		@Override
		public void handleMessage(Message msg) {
			int sound_id;
			// Clears any other queued WHAT message first, so at most one chain of steps runs even
			// if two posts were queued.
			removeMessages(WHAT);

			// Once me yields no activity, the step returns without re-posting, which ends the
			// chain.
			if (me.get() == null) {
				return;
			}

			switch (senario) {
			case 0:
				/************************************************************************
				 * 初期化
				 ************************************************************************/
				loopCount = 0;
				System.gc();
				if (!isMannerMode) {
					// SoundPool loading is asynchronous: the id comes back at once but the clip
					// becomes playable later, which is why case 3 probes playback before relying
					// on it.
					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_ready, 1);
					voices.put(SOUND_ID_READY, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_blow1, 1);
					voices.put(SOUND_ID_BLOW1, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_inhale1, 1);
					voices.put(SOUND_ID_INHALE1, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_blow2, 1);
					voices.put(SOUND_ID_BLOW2, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_inhale2, 1);
					voices.put(SOUND_ID_INHALE2, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_fin, 1);
					voices.put(SOUND_ID_FIN, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_1, 1);
					voices.put(SOUND_ID_1, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_2, 1);
					voices.put(SOUND_ID_2, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_3, 1);
					voices.put(SOUND_ID_3, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_4, 1);
					voices.put(SOUND_ID_4, sound_id);

					sound_id = sp.load(me.get().getApplicationContext(), R.raw.bowel_5, 1);
					voices.put(SOUND_ID_5, sound_id);
				}

				senario = 1;
				handler.sendEmptyMessage(WHAT);

				break;
			case 1:
				/************************************************************************
				 * 初期化：SurfaceView描画領域の設定
				 ************************************************************************/
				surfaceWidth = surface.getWidth();
				// The surface reports width 0 until it has been laid out, so this step polls every
				// 10 ms until a real size appears, leaving senario at 1.
				if (surfaceWidth == 0) {
					handler.sendEmptyMessageDelayed(WHAT, 10);
					break;
				}
				surfaceHeight = surface.getHeight();

				// The bitmap is a square the size of the shorter side, centred along the longer
				// one; e.g. a 1080 by 1920 surface gives bmpSize 1080 and margineY (1920 - 1080) /
				// 2 = 420.
				if (surfaceHeight > surfaceWidth) {
					bmpSize = surfaceWidth;
					margineY = (surfaceHeight - surfaceWidth) / 2;
				} else {
					bmpSize = surfaceHeight;
					margineX = (surfaceWidth - surfaceHeight) / 2;
				}
				senario = 2;
				handler.sendEmptyMessage(WHAT);
				break;
			case 2:
				/************************************************************************
				 * イラスト「お手本：はじめの準備」表示
				 ************************************************************************/
				if (!drawBitmap(R.drawable.bowel_ready)) {
					// When drawBitmap reports false the step retries after 10 ms with senario
					// still at 2.
					handler.sendEmptyMessageDelayed(WHAT, 10);
					break;
				}

				// time marks when the ready picture appeared and starts the TIME_OUT window
				// checked in case 3.
				time = System.currentTimeMillis();
				senario = 3;
				handler.sendEmptyMessage(WHAT);
				break;
			case 3:
				/************************************************************************
				 * 音声「準備」再生
				 ************************************************************************/
				isTaped = false;

				if (!isMannerMode) {
					// If the ready clip still cannot be played TIME_OUT ms after the picture was
					// drawn, the voice is given up and the flow moves to the wait step without it.
					if (System.currentTimeMillis() - time > TIME_OUT) {
						// 指定した時間が経過
						imgSkip.setVisibility(ImageView.VISIBLE);
						waitTapTime = System.currentTimeMillis();
						senario = 4;
						handler.sendEmptyMessage(WHAT);
						break;
					}

					// Probe play at zero volume: SoundPool returns 0 when the clip is not yet
					// ready, so a 0 result re-polls after 10 ms, while a nonzero result lets the
					// audible play below go ahead.
					int ret = sp.play(voices.get(SOUND_ID_READY), 0, 0, 1, 0, 1);
					if (ret == 0) {
						handler.sendEmptyMessageDelayed(WHAT, 10);
						break;
					}
					playingStreamId = sp.play(voices.get(SOUND_ID_READY), volumeValue, volumeValue, 1, 0, 1.0f);
				}

				// waitTapTime starts the 5000 ms window of case 4; isTaped was cleared at the top
				// of this step, so any earlier value is dropped.
				imgSkip.setVisibility(ImageView.VISIBLE);
				waitTapTime = System.currentTimeMillis();

				senario = 4;
				handler.sendEmptyMessage(WHAT);
				break;
			case 4:
				/************************************************************************
				 * 説明文表示「準備」
				 ************************************************************************/
				surface.setBackgroundColor(0x00FFFFFF);
				// This step polls every 50 ms while the ready screen is up, and the text is set
				// again on each poll.
				showText(R.string.bowel_ready1, R.string.bowel_ready2, R.string._null, R.string._null);

				// Time is tested before the tap, so once 5000 ms have passed the full routine from
				// case 10 runs even if isTaped is also set; a tap inside the window jumps to case
				// 30, skipping the first exhale and inhale rounds.
				if (System.currentTimeMillis() - waitTapTime >= 5000) {
					senario = 10;
					imgSkip.setVisibility(ImageView.INVISIBLE);
					handler.sendEmptyMessage(WHAT);
					break;
				} else if (isTaped) {
					senario = 30;
					imgSkip.setVisibility(ImageView.INVISIBLE);
					handler.sendEmptyMessage(WHAT);
					break;
				} else {
					handler.sendEmptyMessageDelayed(WHAT, 50);
				}

				break;
			/************************************************************************
			 * 1回目の腹式呼吸開始
			 ************************************************************************/
			case 10:
				/************************************************************************
				 * 説明文表示　１回目・息を吐く、声かけ「ふーっ」、イラスト表示
				 ************************************************************************/
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.bowel_blow1, R.string.bowel_blow2, R.string.bowel_blow3, R.string._null);
				actStretch(R.drawable.bowel_blow, SOUND_ID_BLOW1);
				senario = 11;
				// The delay is counted from the step start: if showText and actStretch took 300
				// ms, 4200 ms is posted, so case 11 runs 4500 ms after case 10 began; a negative
				// result is treated by Handler as no delay.
				handler.sendEmptyMessageDelayed(WHAT, 4500 - (System.currentTimeMillis() - timeMillis));

				break;

			case 11:
				// 「１」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_1, "1");
				senario = 12;
				// Count steps last 750, 750, 750, 900 and 900 ms, so the five numbers after each
				// prompt take 4050 ms in all.
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 12:
				// 「２」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_2, "2");
				senario = 13;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 13:
				// 「３」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_3, "3");
				senario = 14;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 14:
				// 「４」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_4, "4");
				senario = 15;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;

			case 15:
				// 「５」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_5, "5");
				// After "5" the chain goes on to the inhale round at case 20.
				senario = 20;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;

			/************************************************************************
			 * 1回目の腹式呼吸終了
			 ************************************************************************/

			/************************************************************************
			 * 2回目の腹式呼吸開始
			 ************************************************************************/
			case 20:
				/************************************************************************
				 * 説明文表示　２回目・息を吸う、声かけ「すーっ」、イラスト表示
				 ************************************************************************/
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.bowel_inhale1, R.string.bowel_inhale2, R.string.bowel_inhale3, R.string._null);
				actStretch(R.drawable.bowel_inhale, SOUND_ID_INHALE1);
				senario = 21;
				// The first inhale round uses the same 4500 ms lead as case 10 and the same count
				// timing.
				handler.sendEmptyMessageDelayed(WHAT, 4500 - (System.currentTimeMillis() - timeMillis));

				break;

			case 21:
				// 「１」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_1, "1");
				senario = 22;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 22:
				// 「２」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_2, "2");
				senario = 23;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 23:
				// 「３」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_3, "3");
				senario = 24;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 24:
				// 「４」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_4, "4");
				senario = 25;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;

			case 25:
				// 「５」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_5, "5");
				// This round ends at case 30, the same step a tap on the ready screen jumps to.
				senario = 30;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;

			/************************************************************************
			 * 2回目の腹式呼吸終了
			 ************************************************************************/

			/************************************************************************
			 * 3回目の腹式呼吸開始
			 ************************************************************************/
			case 30:
				/************************************************************************
				 * 説明文表示　３回目・息を吐く、声かけ「ふーっ」、イラスト表示
				 ************************************************************************/
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.bowel_blow1, R.string.bowel_blow2, R.string.bowel_blow3, R.string._null);
				// Same text and picture as case 10, but with the BLOW2 clip; case 40 likewise uses
				// INHALE2 instead of INHALE1.
				actStretch(R.drawable.bowel_blow, SOUND_ID_BLOW2);
				senario = 31;
				// Rounds from case 30 get a 2000 ms lead before the count instead of 4500, so one
				// such round lasts 6050 ms against 8550 ms for cases 10 and 20.
				handler.sendEmptyMessageDelayed(WHAT, 2000 - (System.currentTimeMillis() - timeMillis));

				break;

			case 31:
				// 「１」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_1, "1");
				senario = 32;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 32:
				// 「２」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_2, "2");
				senario = 33;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 33:
				// 「３」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_3, "3");
				senario = 34;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 34:
				// 「４」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_4, "4");
				senario = 35;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;

			case 35:
				// 「５」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_5, "5");
				senario = 40;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;

			/************************************************************************
			 * 3回目の腹式呼吸終了
			 ************************************************************************/

			/************************************************************************
			 * 4回目の腹式呼吸開始
			 ************************************************************************/
			case 40:
				/************************************************************************
				 * 説明文表示　４回目・息を吸う、声かけ「すーっ」、イラスト表示
				 ************************************************************************/
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.bowel_inhale1, R.string.bowel_inhale2, R.string.bowel_inhale3, R.string._null);
				actStretch(R.drawable.bowel_inhale, SOUND_ID_INHALE2);
				senario = 41;
				handler.sendEmptyMessageDelayed(WHAT, 2000 - (System.currentTimeMillis() - timeMillis));

				break;

			case 41:
				// 「１」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_1, "1");
				senario = 42;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 42:
				// 「２」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_2, "2");
				senario = 43;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 43:
				// 「３」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_3, "3");
				senario = 44;
				handler.sendEmptyMessageDelayed(WHAT, 750 - (System.currentTimeMillis() - timeMillis));

				break;

			case 44:
				// 「４」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_4, "4");
				senario = 45;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;

			case 45:
				// 「５」
				timeMillis = System.currentTimeMillis();
				showNumber(SOUND_ID_5, "5");
				// The last count of the pair hands over to case 99, which chooses between another
				// pass and the end.
				senario = 99;
				handler.sendEmptyMessageDelayed(WHAT, 900 - (System.currentTimeMillis() - timeMillis));

				break;
			/************************************************************************
			 * 4回目の腹式呼吸終了
			 ************************************************************************/

			case 99:
				/************************************************************************
				 * 規定回数に達するまで3回目からの腹式呼吸を繰り返し、
				 * その後終了表示
				 ************************************************************************/
				loopCount++;

				// loopCount is raised before the test, so cases 30 to 45 run five times in all:
				// after the first pass it is 1 and the flow returns to 30, and the fifth pass
				// brings it to 5, which falls through to the closing screen.
				if (loopCount < 5) {
					senario = 30;
					handler.sendEmptyMessage(WHAT);
					break;
				}
				System.gc();
				showText(R.string.bowel_fin1, R.string.bowel_fin2, R.string.bowel_fin3, R.string._null);
				actStretch(R.drawable.bowel_fin, SOUND_ID_FIN);
				senario = 100;
				// The closing screen stays 60000 ms when me reports isConnected and 6000 ms
				// otherwise, after which case 100 finishes the activity.
				if (me.get().isConnected()) {
					handler.sendEmptyMessageDelayed(WHAT, 60000);
				} else {
					handler.sendEmptyMessageDelayed(WHAT, 6000);
				}

				break;
			// No message is posted after finish, so the chain stops here.
			case 100:
				/************************************************************************
				 * 終了
				 ************************************************************************/
				me.get().finish();

				break;

			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Starts the chain from whatever step senario holds, so after a pause the routine re-runs
		// the step that was pending, from its start.
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause() {
		// Dropping the pending message halts the chain while the activity is paused; senario is
		// left unchanged for onResume to continue from.
		handler.removeMessages(WHAT);
		super.onPause();
	}
}
