package jp.velrodor.eye_genki2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;

public class MainActivity extends Activity
{
	/**
	 * Banner view created in onCreate and placed into the admobFrameMain container; in the shown
	 * code it is used only inside onCreate.
	 */
	private AdView admobView;

	/**
	 * These ids only route a click to an activity inside startStretch. Their values matter only in
	 * being distinct from each other and from the exercise ids below.
	 */
	private static final int STRETCH_ID_OC = 1;
	private static final int STRETCH_ID_TENCHU = 2;
	private static final int STRETCH_ID_KANKOTSU = 3;
	private static final int STRETCH_ID_KINSHI = 4;
	private static final int STRETCH_ID_ENSHI = 5;
	private static final int STRETCH_ID_SHIKAN = 6;
	private static final int STRETCH_ID_FUUCHI = 7;
	private static final int STRETCH_ID_CHOUYOU = 8;

	/**
	 * Exercise ids continue the numbering from 9, so they can share startStretch's switch with the
	 * stretch ids without colliding.
	 */
	private static final int EXCERCISE_ID_SHIKO = 9;
	private static final int EXCERCISE_ID_WAIST = 10;
	private static final int EXCERCISE_ID_NINOUDE = 11;
	private static final int EXCERCISE_ID_BOWEL = 12;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.activity_main);

		// admob
		this.admobView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		FrameLayout admobFrame = (FrameLayout) this.findViewById(R.id.admobFrameMain);

		// The ad view is built in code and added to a frame from the layout rather than declared
		// in XML.
		admobFrame.addView(this.admobView);

		AdRequest adRequest = new AdRequest();

		// Requests an ad with a freshly built request object that has no extra settings.
		this.admobView.loadAd(adRequest);
		this.admobView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		// buttons
		// OC法
		this.findViewById(R.id.btnCO).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_OC);
			}
		});

		this.findViewById(R.id.btnTenchu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_TENCHU);
			}
		});

		this.findViewById(R.id.btnKankotsu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_KANKOTSU);
			}
		});


		// 近視ストレッチ
		this.findViewById(R.id.btnNearsighted).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_KINSHI);
			}
		});

		// 遠視ストレッチ
		this.findViewById(R.id.btnFarsighted).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_ENSHI);
			}
		});

		this.findViewById(R.id.btnShikan).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_SHIKAN);
			}
		});

		// 風池ストレッチ
		this.findViewById(R.id.btnFuuchi).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_FUUCHI);
			}
		});

		this.findViewById(R.id.btnChouyou).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(STRETCH_ID_CHOUYOU);
			}
		});

		// 腰回り運動
		this.findViewById(R.id.btnWaist).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The waist and shiko listeners are wired in the opposite order to their ids; only
				// the id passed matters, not the order of the listeners.
				startStretch(EXCERCISE_ID_WAIST);
			}
		});

		// 四股運動
		this.findViewById(R.id.btnShiko).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(EXCERCISE_ID_SHIKO);
			}
		});

		// 二の腕運動
		this.findViewById(R.id.btnNinoude).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(EXCERCISE_ID_NINOUDE);
			}
		});

		// 便通運動
		this.findViewById(R.id.btnBowel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startStretch(EXCERCISE_ID_BOWEL);
			}
		});

		// Goes to the same target as the menu_help item, since both call startHelp.
		this.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startHelp();
			}
		});

		// copyright
		TextView textMtkCopyright = (TextView) this.findViewById(R.id.textMtkCopyright);

		Calendar cal = Calendar.getInstance();
		// Builds the text for the @year@ token in mtk_copyright. While the clock year equals the
		// fixed start year, the text is just that year. In any later year it becomes a range, so
		// start year S and clock year S+2 give "S-(S+2)".
		int year = cal.get(Calendar.YEAR);
		String strYear = "2012";

		if (year > 2012)
		{
			strYear = "2012-" + String.valueOf(year);
		}

		textMtkCopyright.setText(this.getApplicationContext().getResources().getString(R.string.mtk_copyright).replace("@year@", strYear));
	}

	/**
	 * onResume and onPause only defer to Activity; the ad view is neither paused nor resumed here.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Maps an id to its activity and starts that activity on top of this one. An id with no case,
	 * such as 0, starts nothing.
	 */
	private void startStretch(int stretchId)
	{
		switch (stretchId)
		{
			case STRETCH_ID_OC:
				this.startActivity(new Intent(this, Stretch_CO.class));
				break;
			case STRETCH_ID_TENCHU:
				this.startActivity(new Intent(this, StretchTenchu.class));
				break;
			case STRETCH_ID_KANKOTSU:
				this.startActivity(new Intent(this, StretchKankotsu.class));
				break;
			case STRETCH_ID_KINSHI:
				this.startActivity(new Intent(this, StretchKinshi.class));
				break;
			case STRETCH_ID_ENSHI:
				this.startActivity(new Intent(this, StretchEnshi.class));
				break;
			case STRETCH_ID_SHIKAN:
				this.startActivity(new Intent(this, StretchShikan.class));
				break;
			case STRETCH_ID_FUUCHI:
				this.startActivity(new Intent(this, StretchFuuchi.class));
				break;
			case STRETCH_ID_CHOUYOU:
				this.startActivity(new Intent(this, StretchChouyou.class));
				break;
			case EXCERCISE_ID_WAIST:
				this.startActivity(new Intent(this, ExerciseWaist.class));
				break;
			case EXCERCISE_ID_SHIKO:
				this.startActivity(new Intent(this, ExerciseShiko.class));
				break;
			case EXCERCISE_ID_NINOUDE:
				this.startActivity(new Intent(this, ExerciseNinoude.class));
				break;
			case EXCERCISE_ID_BOWEL:
				this.startActivity(new Intent(this, ExerciseBowel.class));
				break;
		}
	}

	/**
	 * Returning true makes the inflated menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Handles only menu_help itself and reports it as consumed. Every other item goes to the
	 * Activity default, so standard handling still applies.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.menu_help:
				startHelp();
				result = true;
				break;

			default:
				result = super.onMenuItemSelected(featureId, item);
		}

		return result;
	}

	/**
	 * Opens HelpActivity over the main screen, which stays on the back stack so Back returns here.
	 */
	private void startHelp()
	{
		Intent intent = new Intent(this, HelpActivity.class);
		this.startActivity(intent);
	}

}
