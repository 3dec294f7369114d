/*
 * Inflates a layout holding title, description and icon switchers. Once startTextRotation is
 * called, a CountDownTimer cycles the title and description through two string-array resources.
 * The timer restarts itself in onFinish, so the rotation runs until the view is detached, and
 * attaching again restarts it. The switchers' view factories read the text colour, so setTextColor
 * must be called before startTextRotation to affect the views those factories build.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alphabiov3.R;
import com.synomex.utils.FontUtils;

public class LandingView extends LinearLayout {
	TextSwitcher titleSwitcher,descriptionSwitcher;
	ImageSwitcher iconSwitcher;
	/**
	 * Field initialisers run after the LinearLayout constructor, so getResources() is usable here.
	 * descriptions needs at least as many entries as texts, since both arrays are read with the
	 * same index.
	 */
	String[] texts=getResources().getStringArray(R.array.text_to_show);
	String[] descriptions=getResources().getStringArray(R.array.landing_view_description_to_show);
	int textCount=texts.length;
	/**
	 * currentIndex starts at -1 and only has meaning after startTextRotation.
	 */
	int currentIndex=-1,textColor=Color.WHITE;
	private final long totalDuration,tickInterval=2000;
	/**
	 * Each instance has its own; each startTextRotation call replaces it.
	 */
	private CountDownTimer timer;

	public LandingView(Context context) {
		super(context);
		// Duration is textCount*1000 ticks of 2000 ms each: for example, 5 texts give 5*1000*2000
		// = 10,000,000 ms.
		totalDuration=(textCount*1000L)*tickInterval;
		initViews();
	}
	public LandingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		totalDuration=(textCount*1000L)*tickInterval;
		initViews();
	}
	public LandingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		totalDuration=(textCount*1000L)*tickInterval;
		initViews();
	}

	private void initViews()
	{
		View rootView=LayoutInflater.from(getContext()).inflate(R.layout.landing_view, this);
		titleSwitcher= (TextSwitcher) rootView.findViewById(R.id.txtSwitcher);
		descriptionSwitcher=(TextSwitcher) rootView.findViewById(R.id.lblDescription);
		iconSwitcher=(ImageSwitcher) rootView.findViewById(R.id.iconImgViewSwitcher);
	}

	/**
	 * Needs a non-empty texts array, since texts[0] is read before the timer starts.
	 */
	public void startTextRotation()
	{
		titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				TextView txtView = new TextView(getContext());    
				txtView.setGravity(Gravity.CENTER);
				txtView.setTextSize(24);
				txtView.setTypeface(FontUtils.getMediumTypeface(getContext()));
				txtView.setAlpha(1.0f);
				txtView.setTextColor(textColor);

				return txtView;
			}
		});

		descriptionSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				TextView txtView = new TextView(getContext());    
				txtView.setGravity(Gravity.CENTER);
				txtView.setTextSize(16);
				txtView.setTypeface(FontUtils.getRegularTypeface(getContext()));
				txtView.setAlpha(0.54f);
				txtView.setTypeface(Typeface.DEFAULT);
				txtView.setTextColor(textColor);

				return txtView;
			}
		});

		iconSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				return new ImageView(getContext());
			}
		});

		// Title and description share the same fade animation objects, while the icon slides
		// instead.
		Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		Animation slideLeftIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
		Animation slideLeftOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);

		titleSwitcher.setInAnimation(in);
		titleSwitcher.setOutAnimation(out);
		descriptionSwitcher.setInAnimation(in);
		descriptionSwitcher.setOutAnimation(out);
		iconSwitcher.setInAnimation(slideLeftIn);
		iconSwitcher.setOutAnimation(slideLeftOut);

		timer=new CountDownTimer(totalDuration, tickInterval) {

			// Each tick advances the shared index and wraps it to 0 at textCount: for example,
			// with 3 texts the index after 2 is 0.
			@Override
			public void onTick(long millisUntilFinished) {
				currentIndex++;
				if(currentIndex>=textCount)
					currentIndex=0;

				titleSwitcher.setText(texts[currentIndex]);
				descriptionSwitcher.setText(descriptions[currentIndex]);
			}

			// Restarting from onFinish makes the countdown loop with no end instead of stopping
			// after totalDuration.
			@Override
			public void onFinish() {
				timer.start();
			}
		};

		currentIndex=0;
		titleSwitcher.setText(texts[currentIndex]);
		timer.start();
	}

	public void setTextColor(int color){
		textColor=color;
	}

	/**
	 * Restarts the countdown from full duration on reattach. currentIndex is not reset, so the
	 * rotation resumes from the last text shown.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(timer!=null)
		{
			timer.cancel();
			timer.start();
		}
	}

	/**
	 * Cancelling before detach stops ticks from updating switchers that are no longer on screen.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if(timer!=null)
			timer.cancel();
		super.onDetachedFromWindow();
	}

}
