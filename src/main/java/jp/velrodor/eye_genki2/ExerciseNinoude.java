/*
 * Runs an arm-stretch exercise screen as a timed state machine on one Handler: each message reads
 * the inherited senario step, draws, shows text or plays sound for it, sets the next step and
 * posts the next message. The steps go from sound loading and layout sizing, through a ready
 * prompt a tap can skip, to ten counted beats on the right, a switch, ten on the left, then one
 * more right-left round and a closing screen. onResume starts ticking from the current step and
 * onPause drops the queued tick.
 */
package jp.velrodor.eye_genki2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ExerciseNinoude extends AbstractStretchActivity {
	
	/**
	 * Half a beat in ms; each count is a count image plus a release image, so 2 × 750 = 1500 ms
	 * per count.
	 */
	private static final long INTERVEL = 750;
	private static final int SOUND_ID_01 = 1;
	private static final int SOUND_ID_02 = 2;
	private static final int SOUND_ID_03 = 3;
	private static final int SOUND_ID_04 = 4;
	private static final int SOUND_ID_05 = 5;
	private static final int SOUND_ID_06 = 6;
	private static final int SOUND_ID_07 = 7;
	private static final int SOUND_ID_08 = 8;
	private static final int SOUND_ID_09 = 9;
	private static final int SOUND_ID_10 = 10;
	private static final int SOUND_ID_READY = 11;
	private static final int SOUND_ID_SWITCH = 12;
	private static final int SOUND_ID_FIN = 13;
	
	/**
	 * Static, so loopCount and switchCount belong to the class rather than to one activity
	 * instance.
	 */
	private static Handler handler = new Handler() {
		
		// Current count, 1 to 10, for the side being run; set to 1 at steps 10 and 21.
		private int loopCount;	//10ƒm‚ÉÛŒ©‚ÆLŒ©‚ÅŽg‚¤Hacks‚Èƒ‹[ƒv•Ï”
		// Completed right-left rounds; reset only in step 0, and reaching 2 ends the exercise.
		private int switchCount; //”z”ä‚³‚¹‚Ä‰ñ”‚ðŒˆ‚ß‚é

		// Indexed by loopCount - 1, so count 1 plays SOUND_ID_01 and count 10 plays SOUND_ID_10.
		private int[] countIDs = {SOUND_ID_01
				,SOUND_ID_02
				,SOUND_ID_03
				,SOUND_ID_04
				,SOUND_ID_05
				,SOUND_ID_06
				,SOUND_ID_07
				,SOUND_ID_08
				,SOUND_ID_09
				,SOUND_ID_10};
		
		public void handleMessage(Message msg) {
			// Clears any other queued tick, so a resume or retry never leaves two ticks driving
			// the steps.
			removeMessages(WHAT);
			// Once me no longer yields the activity, no tick is posted and the loop stops.
			if(me.get() == null) return;
			int voiceId;
			switch(senario) {
			case 0:
				switchCount = 0;
				System.gc();
				// In manner mode no sound is loaded and step 3 skips the ready voice.
				if(!isMannerMode){
					//Application‚Ìp“x‚ª‚ ‚é‚Ì‚Å‚±‚±‚Åæ“¾‚µ‚Ä‚¨‚­
					Context context = me.get().getApplicationContext();
					voiceId = sp.load(context, R.raw.ninoude_ready, 1);
					voices.put(SOUND_ID_READY, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_switch, 1);
					voices.put(SOUND_ID_SWITCH, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_01, 1);
					voices.put(SOUND_ID_01, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_02, 1);
					voices.put(SOUND_ID_02, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_03, 1);
					voices.put(SOUND_ID_03, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_04, 1);
					voices.put(SOUND_ID_04, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_05, 1);
					voices.put(SOUND_ID_05, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_06, 1);
					voices.put(SOUND_ID_06, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_07, 1);
					voices.put(SOUND_ID_07, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_08, 1);
					voices.put(SOUND_ID_08, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_09, 1);
					voices.put(SOUND_ID_09, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_10, 1);
					voices.put(SOUND_ID_10, voiceId);
					voiceId = sp.load(context, R.raw.ninoude_fin, 1);
					voices.put(SOUND_ID_FIN, voiceId);
				}
				senario = 1;
				sendEmptyMessage(WHAT);
				break;
			case 1:	//‰ŠúŒvŽZ
				surfaceWidth = surface.getWidth();
				// Width stays 0 until the surface is laid out, so this step retries every 10 ms.
				if(surfaceWidth == 0) {
					handler.sendEmptyMessageDelayed(WHAT, 10);
					return;
				}
				surfaceHeight = surface.getHeight();
				// The bitmap is a square of the shorter side, centred on the longer one: a
				// 720×1280 surface gives bmpSize 720 and margineY (1280 - 720) / 2 = 280.
				if(surfaceHeight > surfaceWidth) {
					bmpSize = surfaceWidth;
					margineY = (surfaceHeight - surfaceWidth) / 2;
					
				} else {
					bmpSize = surfaceHeight;
					margineX = (surfaceWidth - surfaceHeight) /2;
				}
				senario = 2;
				sendEmptyMessage(WHAT);
				break;
			case 2:
				if(!drawBitmap(R.drawable.ninoude_right1)) {
					sendEmptyMessageDelayed(WHAT, 10);
					return;
				}
				// Start of the TIME_OUT window for the ready voice in step 3.
				time = System.currentTimeMillis();
				senario = 3;
				sendEmptyMessage(WHAT);
				break;
			case 3:
				isTaped = false;
				if(!isMannerMode) {
					if((System.currentTimeMillis() - time) > TIME_OUT) {
						senario = 4;
						sendEmptyMessage(WHAT);
						return;
					}
					voiceId = voices.get(SOUND_ID_READY);
					// Silent test play: SoundPool returns 0 while the sample is not ready, so this
					// retries every 10 ms until it plays or TIME_OUT passes, then plays again at
					// volumeValue.
					int result = sp.play(voiceId, 0, 0, 1, 0, 1.0f);
					if(result == 0) {
						sendEmptyMessageDelayed(WHAT, 10);
						return;
					}
					playingStreamId = sp.play(voiceId, volumeValue, volumeValue, 1, 0, 1.0f);
				}
				imgSkip.setVisibility(View.VISIBLE);
				waitTapTime = System.currentTimeMillis();
				senario = 4;
				sendEmptyMessage(WHAT);
				break;
			case 4:
				//‰æ–Ê‚ð”’‚­
				surface.setBackgroundColor(0xffffff);
				showText(R.string.ninoude_ready1
						,R.string.ninoude_ready2
						, R.string._null, R.string._null);
				imgSkip.setVisibility(View.VISIBLE);
				senario = 5;
				waitTapTime = System.currentTimeMillis();
				isTaped = false;
				sendEmptyMessage(WHAT);
				break;
			case 5:
				// ‰¼@Šúƒ^ƒCƒ}ˆ—
				if(isTaped) {
					senario = 10;
					sendEmptyMessage(WHAT);
					imgSkip.setVisibility(View.INVISIBLE);
					return;					
				}
				// With no tap for 3000 ms the second ready image follows; a tap jumps straight to
				// counting.
				if(System.currentTimeMillis() - waitTapTime >= 3000) {
					senario = 6;
					sendEmptyMessage(WHAT);
					return;
				}
				// ‰¼@ŠúƒCƒxƒ“ƒgˆ—’†
				sendEmptyMessageDelayed(WHAT, 20);
				break;
			case 6:
				drawBitmap(R.drawable.ninoude_right2);
				showText(R.string.ninoude_ready3
						,R.string.ninoude_ready4
						, R.string._null, R.string._null);
				senario = 7;
			case 7:
				// ‰¼@Šúƒ^ƒCƒ}ˆ—
				if(isTaped) {
					senario = 10;
					sendEmptyMessage(WHAT);
					imgSkip.setVisibility(View.INVISIBLE);
					return;					
				}
				// waitTapTime is still the one set in step 4, so the prompt ends 7000 ms after
				// step 4, not after step 6.
				if(System.currentTimeMillis() - waitTapTime >= 7000) {
					senario = 10;
					sendEmptyMessage(WHAT);
					imgSkip.setVisibility(View.INVISIBLE);
					return;
				}
				// ‰¼@ŠúƒCƒxƒ“ƒgˆ—’†
				sendEmptyMessageDelayed(WHAT, 20);
				break;
			case 10:
				loopCount = 1;
				showText(R.string._null, R.string._null, R.string._null, R.string._null);
			case 11:
				// ‰ÆÂ•¾‚è‚ÌƒEƒCƒ“ƒN
				timeMillis = System.currentTimeMillis();
				System.gc();
				text1.setText(String.valueOf(loopCount));
				actStretch(R.drawable.ninoude_right1, countIDs[loopCount-1]);
				senario = 12;
				// Subtracting this step's own run time keeps beats 750 ms apart; a step longer
				// than 750 ms gives a negative delay, which Handler treats as 0.
				sendEmptyMessageDelayed(WHAT, INTERVEL - ((System.currentTimeMillis()) - timeMillis));
				break;
			case 12:
				timeMillis = System.currentTimeMillis();
				System.gc();
				drawBitmap(R.drawable.ninoude_right2);
				loopCount++;
				// Counts 1 to 10 each get a beat; after the tenth, loopCount is 11 and the switch
				// follows.
				if(loopCount < 11) {
					senario = 11;
				} else {
					senario = 20;
				}
				sendEmptyMessageDelayed(WHAT, INTERVEL - ((System.currentTimeMillis()) - timeMillis));
				break;
			// Shows the switch prompt, then waits 3000 ms before the left side.
			case 20:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				System.gc();
				//switch•\Ž¦
				showText(R.string.ninoude_switch, R.string._null, R.string._null, R.string._null);
				actStretch(R.drawable.ninoude_left1, SOUND_ID_SWITCH);
				senario = 21;
				sendEmptyMessageDelayed(WHAT, 3000);
				break;
			case 21:
				//¶•¾‚è‚ÌƒEƒCƒ“ƒN	
				loopCount = 1;
				showText(R.string._null, R.string._null, R.string._null, R.string._null);
			case 22:
				timeMillis = System.currentTimeMillis();
				System.gc();
				text1.setText(String.valueOf(loopCount));
				actStretch(R.drawable.ninoude_left1, countIDs[loopCount-1]);
				senario = 23;
				sendEmptyMessageDelayed(WHAT, INTERVEL - ((System.currentTimeMillis()) - timeMillis));
				break;
			case 23:
				timeMillis = System.currentTimeMillis();
				System.gc();
				drawBitmap(R.drawable.ninoude_left2);
				loopCount++;
				if(loopCount < 11) {
					senario = 22;
				} else {
					senario = 99;
				}
				sendEmptyMessageDelayed(WHAT, INTERVEL - ((System.currentTimeMillis()) - timeMillis));
				break;
			case 99:
				switchCount++;
				// switchCount becomes 1 after the first round, which switches back to the right;
				// the second round makes it 2 and ends.
				if(switchCount < 2) {
					System.gc();
					//switch•\Ž¦
					showText(R.string.ninoude_switch, R.string._null, R.string._null, R.string._null);
					actStretch(R.drawable.ninoude_right1, SOUND_ID_SWITCH);
					senario = 10;
					sendEmptyMessageDelayed(WHAT, 3000);
					break;
				}
				System.gc();
				showText(R.string.ninoude_fin1
						,R.string.ninoude_fin2
						, R.string.ninoude_fin3, R.string._null);
				actStretch(R.drawable.ninoude_fin, SOUND_ID_FIN);
				senario = 100;
				// The closing screen stays 60000 ms when isConnected is true, else 6000 ms, before
				// step 100 finishes the activity.
				if(me.get().isConnected()) {
					sendEmptyMessageDelayed(WHAT, 60000);
				} else {
					sendEmptyMessageDelayed(WHAT, 6000);
				}
				break;
			case 100:
				//I—¹
				me.get().finish();
			
			}
		}
		
	};

	@Override
	protected void onResume() {
		super.onResume();
		text4.setVisibility(View.GONE);
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause() {
		// Only the queued tick is removed; senario keeps its value, so onResume carries on from
		// the same step.
		handler.removeMessages(WHAT);
		super.onPause();
	}

	
}
