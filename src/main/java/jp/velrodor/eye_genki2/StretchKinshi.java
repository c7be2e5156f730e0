/*
 * Runs a timed eye-focus exercise as a chain of steps driven by one message code, WHAT, on a
 * static handler. Each handleMessage call cancels pending WHAT messages, runs the step named by
 * senario, advances senario and posts WHAT again, with a delay that sets how long that step's
 * picture stays up. The steps are: load the voice clips, size a square drawing area, show and
 * voice the intro, wait for a tap or a timeout, run the far/near/rest cycles, then show the finish
 * screen and close the activity. onPause drops the pending message and onResume posts one, so the
 * run freezes and resumes at the current senario.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * 
 * ストレッチ機能　エントリポイント
 *
 */
public class StretchKinshi extends AbstractStretchActivity{

	

	/**
	 * A static field initializer can only reach static members, so senario, sp, voices, surface
	 * and the other fields used here are shared by every instance of the activity, and a new
	 * instance resumes from whatever senario was left behind.
	 */
	private static Handler handler = new Handler( ) {
		// Keys into voices for the six clips loaded in step 0; step 3 and the actStretch calls
		// look clips up by these keys.
		private static final int SOUND_ID_READY = 0;
		private static final int SOUND_ID_FAR1 = 1;
		private static final int SOUND_ID_NEAR1 = 2;
		private static final int SOUND_ID_FAR2 = 3;
		private static final int SOUND_ID_NEAR2 = 4;
		private static final int SOUND_ID_FIN = 5;
		
		@Override
		public void handleMessage( Message msg ) {
			//次の処理を一旦削除
			this.removeMessages( WHAT );
			// Once me.get() yields null, the step returns without posting WHAT again, so the chain
			// ends there.
			if( AbstractStretchActivity.me.get() == null ) {
				//既に終了している場合
				return;
			}

			// Steps 0 to 5 poll or wait on outside events. Step 5 branches to 6 or 9. Steps 6 to
			// 41 run in groups of three, 41 jumps to 99, and 100 ends the run. Any other value
			// matches no case, so the chain stops.
			switch( senario ) {
			case 0:
				//リソース読込
				System.gc();
				// In manner mode no clips are loaded and voices gets no entries; the later steps
				// that play sound are gated on the same flag.
				if( !isMannerMode ) {
					int id = sp.load( AbstractStretchActivity.me.get().getApplicationContext(), R.raw.enkin_ready, 1 );
					voices.put( SOUND_ID_READY, id );
					id = sp.load( AbstractStretchActivity.me.get().getApplicationContext(), R.raw.enkin_kinshi_far, 1 );
					voices.put( SOUND_ID_FAR1, id );
					id = sp.load( AbstractStretchActivity.me.get().getApplicationContext(), R.raw.enkin_kinshi_near, 1 );
					voices.put( SOUND_ID_NEAR1, id );
					id = sp.load( AbstractStretchActivity.me.get().getApplicationContext(), R.raw.enkin_kinshi_far2, 1 );
					voices.put( SOUND_ID_FAR2, id );
					id = sp.load( AbstractStretchActivity.me.get().getApplicationContext(), R.raw.enkin_kinshi_near2, 1 );
					voices.put( SOUND_ID_NEAR2, id );
					id = sp.load( AbstractStretchActivity.me.get().getApplicationContext(), R.raw.enkin_fin, 1 );
					voices.put( SOUND_ID_FIN, id );
				}
				senario++;
				// The short 5 ms delay lets the loads start before step 1 begins polling the
				// surface size.
				sendEmptyMessageDelayed( WHAT, 5);
				return;
				
			case 1:
				//サーフェスのサイズ確認
				surfaceWidth = surface.getWidth();
				// A width of zero means the surface has not been laid out yet, so this step posts
				// itself again every 5 ms until it has one.
				if( surfaceWidth == 0 ) {
					sendEmptyMessageDelayed( WHAT, 5 );
					return;

				}
				surfaceHeight = surface.getHeight();
				// The drawing square takes the shorter side and the margin centres it on the
				// longer one. For example, 1080 by 1920 gives bmpSize 1080 and margineY
				// (1920-1080)/2 = 420, with margineX left as it was.
				if( surfaceHeight > surfaceWidth ) {
					bmpSize = surfaceWidth;
					margineY = (surfaceHeight - surfaceWidth)/2;
				} else {
					bmpSize = surfaceHeight;
					margineX = (surfaceWidth - surfaceHeight)/2;
				}
				senario++;
				sendEmptyMessage( WHAT );
				return;
				
			case 2:
				//用意の画面描画
				if( !drawBitmap( R.drawable.enkin_ready ) ) {
					// A false result from drawBitmap retries this step after 10 ms; time is only
					// reset once the draw succeeds.
					sendEmptyMessageDelayed( WHAT, 10 );
					return;
				}
				//時間を取り直す
				time = System.currentTimeMillis();
				// Step 3 measures TIME_OUT from the time taken here, after the intro picture is on
				// screen.
				senario++;
				sendEmptyMessage( WHAT );
				return;
				
			case 3:
				//用意の再生　※マナーモードのときはスキップ
				if( !isMannerMode ) {
					// If the clip is still not playable after TIME_OUT, the intro is skipped
					// silently and the run moves on.
					if( ( System.currentTimeMillis() - time ) > TIME_OUT ) {
						//3秒経過していたら進行とする
						senario++;
						sendEmptyMessage( WHAT );
						return;
						
					}

					int soundId = voices.get( SOUND_ID_READY );
					int test;
					// This play at zero volume is a probe: a result of 0 is read as the clip not
					// being ready yet, and the step is retried after 10 ms.
					test = sp.play( soundId, 0f, 0f, 1, 0, 1.0f );
					
					if( test == 0 ) {
						//まだ読み込まれてないみたい
						sendEmptyMessageDelayed( WHAT, 10 );
						return;
					}
					if( !isMannerMode ) {
						// The real playback at volumeValue; its stream id goes into
						// playingStreamId.
						playingStreamId = sp.play( soundId, volumeValue, volumeValue, 1, 0, 1.0f );
					}
				}
				senario++;
				sendEmptyMessage( WHAT );
				return;
			case 4:
				//用意の説明を表示
				surface.setBackgroundColor( 0xffffff );
				showText( R.string.enkin_ready1, R.string.enkin_ready2, R.string.enkin_ready3, R.string.enkin_ready4 );
				imgSkip.setVisibility( View.VISIBLE ); 
				senario++;
				// Records when the wait starts and clears any earlier tap, so that step 5 measures
				// its 8 seconds from here.
				waitTapTime = System.currentTimeMillis();
				isTaped = false;
				sendEmptyMessage( WHAT );
				return;
				
			case 5:
				//画面タップ待ち
				//タップされていれば進行
				if( isTaped ) {
					//飛ばしたとき的な
					senario = 9;
					// A tap jumps to step 9 and skips steps 6 to 8, the one long 5 s/3 s/2 s
					// cycle, going straight to the short cycles.
					sendEmptyMessage( WHAT );
					imgSkip.setVisibility( View.INVISIBLE ); 
					return;
				}
				// After 8000 ms with no tap, the run moves to step 6 and includes the long cycle.
				// After a pause, waitTapTime keeps its old value, so a resume here can time out at
				// once.
				if( ( ( System.currentTimeMillis() - waitTapTime ) >= 8000 ) ) {
					//8秒経過していたら進行とする
					senario= 6;
					sendEmptyMessage( WHAT );
					imgSkip.setVisibility( View.INVISIBLE ); 
					return;
				}

				// Checks isTaped again every 20 ms until one of the two exits fires.
				sendEmptyMessageDelayed( WHAT, 20 );
				return;
			case 6:
				//遠い＆5秒
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR1 );
				senario++;
				// Each delay is the time the picture just shown stays up: far for 5 s here, then
				// near for 3 s and rest for 2 s in steps 7 and 8.
				sendEmptyMessageDelayed( WHAT, 5000);
				return;
			case 7:
				//近い＆3秒
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR1 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 3000);
				return;
			case 8:
				//休憩2秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			// From here the steps repeat far 1 s, near 2 s, rest 1 s. Steps 9 to 41 hold 11 such
			// three-step cycles, counting (41 - 9 + 1) / 3 = 11. Every cycle after the first uses
			// the second pair of far and near clips.
			case 9:
				//遠い＆1秒
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 10:
				//近い＆2秒
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 11:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 12:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 13:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 14:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 15:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 16:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 17:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 18:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 19:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 20:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 21:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 22:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 23:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 24:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 25:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 26:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 27:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 28:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 29:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 30:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 31:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 32:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 33:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 34:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 35:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 36:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 37:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 38:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 39:
				System.gc();
				showText( R.string.kinshi_far1, R.string.kinshi_far2, R.string.kinshi_far3, R.string.kinshi_far4 );
				actStretch( R.drawable.enkin_far, SOUND_ID_FAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
			case 40:
				System.gc();
				showText( R.string.kinshi_near1, R.string.kinshi_near2, R.string.kinshi_near3, R.string.kinshi_near4 );
				actStretch( R.drawable.enkin_mid, SOUND_ID_NEAR2 );
				senario++;
				sendEmptyMessageDelayed( WHAT, 2000);
				return;
			case 41:
				//休憩1秒
				System.gc();
				drawBitmap( R.drawable.enkin_near );
				// Jumps past the unused values 42 to 98 straight to the finish step.
				senario = 99;
				sendEmptyMessageDelayed( WHAT, 1000);
				return;
				
			case 99:
				//完了画面描画
				System.gc();
				// Shows the closing text and picture and plays the finish clip through actStretch.
				showText( R.string.enkin_fin1, R.string.enkin_fin2, R.string.enkin_fin3, R.string.enkin_fin4 );
				actStretch( R.drawable.enkin_fin, SOUND_ID_FIN);
				// Step 100 runs after the delay chosen below and ends the activity.
				senario++;
				//広告処理
				if(AbstractStretchActivity.me.get().isConnected() ) {
					//ネット接続時は広告を表示
					adView.setVisibility(View.VISIBLE);
					//広告表示中は1分後に終了
					sendEmptyMessageDelayed( WHAT, 60000 );
				} else {
					//ネットにつながっていない
					sendEmptyMessageDelayed( WHAT, 4000);
				}
				
				return;
				
			case 100:
				// Finishes the activity and posts nothing more, so the handler stays idle until
				// onResume posts WHAT again.
				AbstractStretchActivity.me.get().finish();
				return;
			}
			
		}

	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the ad view, which step 99 may have shown.
		adView.setVisibility( View.INVISIBLE );
    	// Restarts the chain at the stored senario; on a fresh start that is step 0 if senario is
    	// still 0.
    	handler.sendEmptyMessage( WHAT );
	}
	
	@Override
	protected void onPause() {
		// Drops the pending step before the superclass pause runs, so no step runs while paused;
		// senario keeps its value for the next resume.
		handler.removeMessages( WHAT );
		super.onPause();
	}
	
	
}
