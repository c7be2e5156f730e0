/*
 * Runs one eye-stretch session as a step machine driven by a static Handler that keeps posting the
 * WHAT message to itself, with the inherited field senario choosing the next step. onResume starts
 * the chain and onPause drops any pending message. onResume does not reset senario, so a resumed
 * session continues from the step it had reached. The steps load sounds, measure the drawing
 * surface, show a ready screen with a skippable wait, and then alternate mid, far and near images
 * with voice cues. A finish screen follows, and then the activity closes itself.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class StretchEnshi extends AbstractStretchActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The ad stays hidden for the whole exercise and is made visible again only at the finish
		// step, when a connection is present.
		adView.setVisibility(View.INVISIBLE);
		
		// ハンドラを起こす
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause()
	{
		// ハンドラのメッセージをきれいにする
		handler.removeMessages(WHAT);

		// Pending messages are removed before the superclass pause runs, so no step fires while
		// the activity is paused.
		super.onPause();
	}
	/**
	 * ハンドラー
	 */
	private static Handler handler = new Handler()
	{
		// These are keys into voices, which maps each one to the sample id that SoundPool.load
		// returned; actStretch receives the key, not the sample id.
		private static final int SOUND_ID_READY = 0;
		private static final int SOUND_ID_FAR1 = 1;
		private static final int SOUND_ID_NEAR1 = 2;
		private static final int SOUND_ID_FAR2 = 3;
		private static final int SOUND_ID_NEAR2 = 4;
		private static final int SOUND_ID_FIN = 5;
		
		@Override
		public void handleMessage(Message msg)
		{
			// Each step posts exactly one follow-up message. Clearing any queued WHAT first means
			// that if two messages ever get queued, for example one from onResume and one from a
			// step, they collapse into a single chain instead of advancing the steps twice.
			removeMessages(WHAT);
			
			// アクティビティ死んでたら終了
			if (me.get() == null)
			{
				return;
			}
			
			// Steps 0 to 5 chain on success or retry after a short delay, while steps 6 onward
			// advance on a fixed timer. The default branch leaves senario unchanged and posts
			// nothing, so an unknown value stops the chain.
			switch (senario)
			{
			case 0:
				// 準備
				System.gc();
				// In manner mode no samples are loaded, and the later steps pass the keys on
				// regardless.
				if (isMannerMode == false)
				{
					// サウンドプールを読み込み
					int id1 = sp.load(me.get().getApplicationContext(), R.raw.enkin_ready, 1);
					voices.put(SOUND_ID_READY, id1);
					int id2 = sp.load(me.get().getApplicationContext(), R.raw.enkin_enshi_far, 1);
					voices.put(SOUND_ID_FAR1, id2);
					int id3 = sp.load(me.get().getApplicationContext(), R.raw.enkin_enshi_near, 1);
					voices.put(SOUND_ID_NEAR1, id3);
					int id4 = sp.load(me.get().getApplicationContext(), R.raw.enkin_enshi_far2, 1);
					voices.put(SOUND_ID_FAR2, id4);
					int id5 = sp.load(me.get().getApplicationContext(), R.raw.enkin_enshi_near2, 1);
					voices.put(SOUND_ID_NEAR2, id5);
					int id6 = sp.load(me.get().getApplicationContext(), R.raw.enkin_fin, 1);
					voices.put(SOUND_ID_FIN, id6);
				}
				
				// Step 0 always advances with no delay, whether or not sounds were loaded.
				senario = 1;
				handler.sendEmptyMessage(WHAT);
				break;
				
			case 1:
				// 描画領域の幅がまだ0なら待つ
				AbstractStretchActivity.surfaceWidth = surface.getWidth();
				
				// A width of 0 means the surface has not been laid out yet, so this step is polled
				// every 10 ms until layout gives a real width.
				if (AbstractStretchActivity.surfaceWidth == 0)
				{
					handler.sendEmptyMessageDelayed(WHAT, 10);
					break;
				}
				// 描画領域の取得
				AbstractStretchActivity.surfaceHeight = surface.getHeight();
				
				// ずれ補正の計算
				if (surfaceHeight > surfaceWidth)
				{
					// The bitmap is a square as large as the shorter side and is centred along the
					// longer side. For example, a 1080x1920 surface gives bmpSize 1080 and
					// margineY (1920-1080)/2 = 420. A 1920x1080 surface takes the else branch and
					// gives bmpSize 1080 and margineX 420.
					bmpSize = surfaceWidth;
					margineY = (surfaceHeight - surfaceWidth) / 2;
				}
				else
				{
					bmpSize = surfaceHeight;
					margineX = (surfaceWidth - surfaceHeight) / 2;
				}

				senario = 2;
				handler.sendEmptyMessage(WHAT);
				break;

			case 2:
				
				// A false result from drawBitmap leaves senario at 2, so the draw is retried every
				// 10 ms until it succeeds.
				if (AbstractStretchActivity.drawBitmap(R.drawable.enkin_ready) == false)
				{
					// 描画できなければリトライ
					handler.sendEmptyMessageDelayed(WHAT, 10);
					break;
					
				}
				
				// The start time for the sound-retry window used in step 3.
				time = System.currentTimeMillis();
				
				senario = 3;
				handler.sendEmptyMessage(WHAT);
				break;
				
				
			case 3:
				
				// In manner mode this whole block is skipped and the step moves straight to 4.
				if (isMannerMode == false)
				{
					// 3秒まで待つ
					if ((System.currentTimeMillis() - time) > TIME_OUT)
					{
						senario = 4;
						handler.sendEmptyMessage(WHAT);

						break;
					}
					
					// 音声出力
					int soundID = voices.get(SOUND_ID_READY);
					// SoundPool.play returns 0 when it cannot start a stream, which happens while
					// a sample is still loading. A silent play at volume 0 probes for readiness,
					// and a 0 result retries every 10 ms until TIME_OUT ms have passed since time.
					// After that timeout, step 4 runs without the ready voice.
					if (sp.play(soundID, 0.0f,  0.0f, 1, 0, 1.0f) == 0)
					{
						// 再生出来なかったらリトライ
						handler.sendEmptyMessageDelayed(WHAT, 10);
						break;
					}
					
					if (false == isMannerMode)
					{
						// Once the silent probe succeeds, the ready voice is played again at
						// volumeValue and its stream id is kept in playingStreamId.
						playingStreamId = sp.play(soundID, volumeValue, volumeValue, 1, 0, 1.0f);
					}
				}
				
				senario = 4;
				handler.sendEmptyMessage(WHAT);
				break;
				
			case 4:
				// 0xffffff has a zero alpha byte, so this colour int is fully transparent.
				surface.setBackgroundColor(0xffffff);
				
				AbstractStretchActivity.showText(R.string.enkin_ready1, R.string.enkin_ready2, R.string.enkin_ready3, R.string.enkin_ready4);
				imgSkip.setVisibility(View.VISIBLE);

				senario = 5;
				
				// The start of the 8000 ms window for a skip tap. isTaped is cleared here so that
				// a tap made before this step does not count.
				waitTapTime = System.currentTimeMillis();
				isTaped = false;
				
				handler.sendEmptyMessage(WHAT);
				break;
				
			case 5:
				// タップチェック
				if (isTaped == true)
				{
					// A tap jumps to step 9, skipping the first far/near pair in steps 6 to 8, the
					// only pair that uses SOUND_ID_FAR1 and SOUND_ID_NEAR1.
					senario = 9;
					handler.sendEmptyMessage(WHAT);

					imgSkip.setVisibility(View.INVISIBLE);
					break;
				}
				
				// 8秒まで待つ
				if ((System.currentTimeMillis() - waitTapTime) >= 8000)
				{
					// With no tap after 8000 ms the full sequence runs from step 6. Until then the
					// tap check is polled every 20 ms.
					senario = 6;
					handler.sendEmptyMessage(WHAT);

					imgSkip.setVisibility(View.INVISIBLE);
					break;
				}
				
				// まだ8秒経ってない
				handler.sendEmptyMessageDelayed(WHAT, 20);
				break;
				
			case 6:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				// The first pair has longer holds than the repeated cycle. Mid is held for 3000
				// ms, far for 2000 ms and near for 5000 ms, 10 s in all.
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR1);

				senario = 7;

				handler.sendEmptyMessageDelayed(WHAT, 3000);
				break;

			case 7:
				System.gc();
				// Far steps only redraw the image, with no text or voice. The boolean result is
				// not checked here, so the timer advances whether or not the draw succeeded.
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 8;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;
				
			case 8:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR1);
				
				senario = 9;

				handler.sendEmptyMessageDelayed(WHAT, 5000);
				break;
				
			case 9:
				// Steps 9 to 41 repeat one three-step cycle 11 times: mid with SOUND_ID_FAR2 for
				// 2000 ms, far for 1000 ms, then near with SOUND_ID_NEAR2 for 2000 ms. Each cycle
				// lasts 5 s, for 55 s in all. To change the number of repeats, add or remove whole
				// triples and keep the last near step pointing at 99.
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 10;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 10:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 11;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 11:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 12;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;
				
			case 12:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 13;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 13:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 14;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 14:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 15;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 15:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 16;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 16:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 17;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 17:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 18;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 18:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 19;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 19:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 20;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 20:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 21;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 21:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 22;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 22:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);
				
				senario = 23;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 23:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 24;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 24:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 25;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 25:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);
				
				senario = 26;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 26:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 27;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 27:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 28;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 28:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 29;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 29:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 30;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 30:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 31;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 31:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 32;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 32:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 33;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 33:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 34;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 34:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 35;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 35:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 36;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 36:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 37;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 37:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 38;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 38:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				senario = 39;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 39:
				AbstractStretchActivity.showText(R.string.enshi_far1, R.string.enshi_far2, R.string.enshi_far3, R.string.enshi_far4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_mid, SOUND_ID_FAR2);

				senario = 40;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;

			case 40:
				System.gc();
				AbstractStretchActivity.drawBitmap(R.drawable.enkin_far);

				senario = 41;

				handler.sendEmptyMessageDelayed(WHAT, 1000);
				break;
				
			case 41:
				System.gc();
				AbstractStretchActivity.showText(R.string.enshi_near1, R.string.enshi_near2, R.string.enshi_near3, R.string.enshi_near4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_near, SOUND_ID_NEAR2);
				
				// The last near step of the final cycle hands over to the finish screen at 99
				// instead of starting another cycle.
				senario = 99;

				handler.sendEmptyMessageDelayed(WHAT, 2000);
				break;
				
			case 99:
				System.gc();
				AbstractStretchActivity.showText(R.string.enkin_fin1, R.string.enkin_fin2, R.string.enkin_fin3, R.string.enkin_fin4);
				AbstractStretchActivity.actStretch(R.drawable.enkin_fin, SOUND_ID_FIN);
				
				senario = 100;
				
				// When connected, the ad is shown and the finish screen is held for 60000 ms
				// before closing. Otherwise it closes after 4000 ms.
				if (me.get().isConnected())
				{
					adView.setVisibility(View.VISIBLE);

					handler.sendEmptyMessageDelayed(WHAT, 60000);
				}
				else
				{
					handler.sendEmptyMessageDelayed(WHAT, 4000);
				}
				break;
				
			case 100:
				// This is the terminal step. No message is posted, so the chain ends here, and me
				// was already checked for null at the top of handleMessage.
				me.get().finish();
				break;

			// Any senario value without a case ends the chain silently, because nothing is posted.
			default:
				break;
			}
		}
	};
}
