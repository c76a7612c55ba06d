/*
 * Builds dashboard pieces as child views of a RelativeLayout that is passed in as a plain View, so
 * a non-RelativeLayout argument throws ClassCastException. The two scaling helpers convert design
 * coordinates laid out for a 1920x1080 screen into pixels for the current view size, held in
 * MainActivity.viewWidth and viewHeight. Borders, fills, fonts, colours and padding are chosen by
 * comparing the label string against fixed names and by reading Settings static fields, so
 * Settings.loadSettings must have run first. Each created view takes the label as its tag.
 */
package com.elvotec.fastdashiracing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Display {
		
	//Scale layout parts
	public static int getScaledWidthDimension(double inputDimension){		
		// Dividing by 1920.0 keeps the ratio in floating point. With viewWidth 1280 and input 3,
		// (1280/1920)*3 = 2.0 gives 2. The cast truncates, so small inputs on narrow views can
		// become 0.
		int output = (int)((MainActivity.viewWidth / 1920.0) * inputDimension);
		return output;
	}
	
	public static int getScaledHeightDimension(double inputDimension){		
		// Works the same way against a 1080-high design. With viewHeight 720 and input 30,
		// (720/1080)*30 = 20.
		int output = (int)((MainActivity.viewHeight / 1080.0) * inputDimension);
		return output;
	}
	
	//Add RPM shape 
	public static void addRpmView(View v, Context c, int Width, int Height, int left, int top, String label){
												
		// The corner radius was already scaled in Settings.loadSettings, so it is used here as it
		// stands. Width, height and margins are also applied without scaling.
		GradientDrawable gd = new GradientDrawable();

		gd.setColor(Settings.rpmOffColour);			
		gd.setCornerRadius(Settings.rpmCornerRadius);			
			
		//Frame wrapper for background
		RelativeLayout rl = (RelativeLayout) v;			
		View sv = new View(c);		
		sv.setTag(label);
		sv.setBackgroundDrawable(gd);	
		RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(Width, Height);			
		//Apply position from screen definition
		vParams.leftMargin = left;
		vParams.topMargin = top;
		rl.addView(sv,vParams);		
	}

	//Add general frame or background window
	public static void addView(View v, Context c, int Width, int Height, int left, int top, String label){
		
		GradientDrawable gd = new GradientDrawable();
		
		// The two full-area backgrounds get no stroke and no rounding. Every other label gets a
		// 3-unit scaled border and a 5-unit radius.
		if(!label.equals("RpmMeterBackground") && !label.equals("MainBackground")){			
		// For lap progress views the border is painted in the panel colour, which makes it
		// invisible against the panel fill. This happens when the text colour equals the
		// background or when borders are hidden over a panel that differs from the background. In
		// every other case they fall through to the display-colour stroke.
		if((label.equals("LapProgress") || label.equals("LapProgressIndicator")) && (Settings.displayColour == Settings.backgroundColour || (Settings.hideBorders && Settings.panelColour != Settings.backgroundColour))){
			gd.setStroke(getScaledWidthDimension(3), Settings.panelColour);
		}
		else{
			// Wrapper frames hide their border whenever hideBorders is set, even if the panel and
			// background colours match, unlike the lap progress rule above.
			if(label.equals("TempWrapper") || label.equals("MeterWrapper")){
				if(Settings.displayColour == Settings.backgroundColour || Settings.hideBorders){
					gd.setStroke(getScaledWidthDimension(3), Settings.panelColour);
				}
				else{
					gd.setStroke(getScaledWidthDimension(3), Settings.displayColour);
				}
			}
			else{
				gd.setStroke(getScaledWidthDimension(3), Settings.displayColour);
			}
		}
		gd.setCornerRadius(getScaledWidthDimension(5));
		}
		
		// Indicator labels are filled with the display colour so they show against their
		// panel-coloured frame. For example, "FuelMeterIndicator" gets both its stroke and its
		// fill in the display colour.
		if(label.equals("LapProgressIndicator") || label.equals("FuelMeterIndicator")){
			gd.setColor(Settings.displayColour);
		}
		else{
		if(label.equals("RpmMeterBackground")){
			gd.setColor(Settings.rpmMeterBackgroundColour);			
		}
		else{
			if(label.equals("MainBackground")){
				gd.setColor(Settings.backgroundColour);
			}
			else{
				gd.setColor(Settings.panelColour);
			}
		}
		}
		
		RelativeLayout rl = (RelativeLayout) v;
		
		//Frame wrapper for background
		View sv = new View(c);
		sv.setTag(label);
		sv.setBackgroundDrawable(gd);	
		
		RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(Width, Height);
			
			//Apply position from screen definition
			vParams.leftMargin = left;
			vParams.topMargin = top;
			
			rl.addView(sv,vParams);
	}
		
	//Add a value TextView with an optional caption
	public static void addTextView(View v, Context c, String text, String caption, int Width, int Height, int left, int top, String label, int size){
		RelativeLayout rl = (RelativeLayout) v;
		// Used only for the optional caption further down.
		int labelTextSize = 0;		

		// The labels listed here are drawn as bare text. Every other label first gets a bordered
		// panel view with the same bounds, added before the text so that it sits behind it.
		if(!(label.equals("Fuel") || label.equals("WaterTemp") || label.equals("OilTemp") || label.equals("OilPressure") || label.equals("FuelLaps") || label.equals("FuelLastLap") || label.equals("BestLap") || label.equals("LastLapDelta") || label.equals("CurrentLapDelta")
				|| label.equals("Rpm") || label.equals("PitSpeedLimit") || label.equals("Intro") || label.equals("IntroRed") || label.equals("IntroButton"))){
					
			GradientDrawable g = new GradientDrawable();
		
			if(Settings.displayColour != Settings.backgroundColour && !Settings.hideBorders){
				g.setStroke(getScaledWidthDimension(3), Settings.displayColour);
			}
			else{
				//Hide border, set invisible
				g.setStroke(getScaledWidthDimension(3), Settings.panelColour);
			}
							
			g.setColor(Settings.panelColour);
			g.setCornerRadius(getScaledWidthDimension(6));
			View sv = new View(c);	
			sv.setBackgroundDrawable(g);
			// Only the gear panels get a tag. Other panels are left untagged.
			if(label.equals("Gear") || label.equals("SimpleGear")){
					sv.setTag("GearMain");
			}				
			RelativeLayout.LayoutParams vParams2 = new RelativeLayout.LayoutParams(Width, Height);			
			//Apply position from screen definition
			vParams2.leftMargin = left;
			vParams2.topMargin = top;
			rl.addView(sv,vParams2);		
		}
		
		
		// The text starts 28 scaled units below the panel top, which leaves room for a caption.
		// For "Speed" or "Gear" at width 1920 that becomes top+28-22 = top+6. For the "Rpm" group
		// it becomes 28-28 = top.
		int labelTop = top + getScaledWidthDimension(28);
		
		//Adjust captions depending upon size and view type.
		
		if(label.equals("Speed") || label.equals("Gear")){
			//Large digital style
			labelTop = labelTop - getScaledWidthDimension(22);					
		}
		else{
		if(label.equals("SimpleSpeed") || label.equals("SimpleGear")){
			labelTop = top;
		}
		else{
		if(label.equals("BestLap") || label.equals("LastLapDelta") || label.equals("CurrentLapDelta")){
			labelTop = labelTop - getScaledWidthDimension(16);
		}
		else{
			if(label.equals("Rpm") || label.equals("PitSpeedLimit")||label.equals("Intro") || label.equals("IntroRed")|| label.equals("IntroButton")){
				labelTop = labelTop - getScaledWidthDimension(28);
			}
		}}}
		
		TextView tv = new TextView(c);		
		Typeface tf = null;
		int paddingTop = 0;
		int paddingLeft = 0;
		int paddingRight = 0;
		
		// The font index picks the typeface asset plus per-label padding and size multipliers. Any
		// value other than 0, 1 or 2 leaves tf null, all padding 0 and size unchanged.
		if(Settings.displayFont == 0){				
			tf = Typeface.createFromAsset(c.getAssets(), "Roboto-Bold.ttf");
			//Adjustments for different views and text size
			
			if(label.equals("Speed") || label.equals("Gear")){							
				paddingTop = 0 - getScaledHeightDimension(30);
				// The cast truncates the result. For example, size 200 becomes 210 here. A
				// negative top padding pulls the glyphs upward within the view.
				size = (int)(size * 1.05);
			}
			else{			
			if(label.equals("Rpm")|| label.equals("PitSpeedLimit")){
				paddingTop = 0 - getScaledHeightDimension(16);
				size = (int)(size * 1.15);
			}
			else{
			if(label.equals("CurrentLapDelta") || label.equals("LastLapDelta") || label.equals("BestLap")){
				// When the oil/water panel is hidden, the lap-related texts are pushed further
				// down.
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(54);
				}
				else{
					paddingTop = getScaledHeightDimension(36);
				}
				paddingLeft = getScaledWidthDimension(10);	
				size = (int)(size * 1.15);				
			}
			else{
			if(label.equals("CurrentLapTime") || label.equals("LastLapTime") || label.equals("BestLapTime")){
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(20);
				}
				else{
					paddingTop = getScaledHeightDimension(10);
				}
				paddingRight = getScaledWidthDimension(20);
				size = (int)(size * 1.15);				
			}
			else{
			if(label.equals("SimpleGear")){
				paddingTop = 0 - getScaledHeightDimension(170);
			}
			else{
			if(label.equals("SimpleSpeed")){
				paddingTop = 0 - getScaledHeightDimension(20);
			}
			else{
				// This is the default branch for every label not matched above.
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(20);
				}
				else{
					paddingTop = getScaledHeightDimension(10);
				}				
				size = (int)(size * 1.15);
			}
			}}}}}
			
		}
		else{
		if(Settings.displayFont == 1){
			tf = Typeface.createFromAsset(c.getAssets(), "Digital-7Mono3.ttf");
			if(label.equals("Speed") || label.equals("Gear")){							
				paddingTop = 0 - getScaledHeightDimension(20);
				size = (int)(size * 1.3);
			}
			else{			
			if(label.equals("Rpm")|| label.equals("PitSpeedLimit")){
				paddingTop = 0 - getScaledHeightDimension(15);
				size = (int)(size * 1.4);
			}
			else{
			if(label.equals("CurrentLapDelta") || label.equals("LastLapDelta") || label.equals("BestLap")){
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(58);
				}
				else{
					paddingTop = getScaledHeightDimension(38);
				}
				paddingLeft = getScaledWidthDimension(10);	
				size = (int)(size * 1.4);				
			}
			else{
			if(label.equals("CurrentLapTime") || label.equals("LastLapTime") || label.equals("BestLapTime")){
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(20);
				}
				else{
					paddingTop = getScaledHeightDimension(10);
				}
				paddingRight = getScaledWidthDimension(20);
				size = (int)(size * 1.4);				
			}
			else{
			if(label.equals("SimpleGear")){
				paddingTop = 0 - getScaledHeightDimension(25);
				size = (int)(size * 1.2);
			}
			else{
			if(label.equals("SimpleSpeed")){
				size = (int)(size * 1.2);
			}
			else{
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(20);
				}
				else{
					paddingTop = getScaledHeightDimension(10);
				}				
				size = (int)(size * 1.4);
			}
			}}}}}
			
		}
		else{
		if(Settings.displayFont == 2){
			tf = Typeface.createFromAsset(c.getAssets(), "LEDBoard-7-2.ttf");
			if(label.equals("Speed") || label.equals("Gear")){								
				paddingTop = 0;
				paddingLeft = getScaledWidthDimension(45);
				size = (int)(size * 0.8);
			}
			else{			
			if(label.equals("Rpm")|| label.equals("PitSpeedLimit")){
				paddingTop = 0 - getScaledHeightDimension(10);
				paddingLeft = getScaledWidthDimension(7);
			}
			else{
			if(label.equals("CurrentLapDelta") || label.equals("LastLapDelta") || label.equals("BestLap")){
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(58);
				}
				else{
					paddingTop = getScaledHeightDimension(38);
				}
				paddingLeft = getScaledWidthDimension(12);					
			}
			else{
			if(label.equals("CurrentLapTime") || label.equals("LastLapTime") || label.equals("BestLapTime")){
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(25);
				}
				else{
					paddingTop = getScaledHeightDimension(15);
				}
				paddingRight = getScaledWidthDimension(20);
			}
			else{
			if(label.equals("SimpleGear")){
				paddingLeft = getScaledWidthDimension(110);
				paddingTop = 0 - getScaledHeightDimension(50);
				size = (int)(size * 0.85);
			}
			else{
			if(label.equals("SimpleSpeed")){
				paddingLeft = getScaledWidthDimension(40);
				paddingTop = getScaledHeightDimension(10);
				size = (int)(size * 0.85);
			}
			else{
				paddingLeft = getScaledWidthDimension(7);
				if(Settings.hideOilWaterPanel){
					paddingTop = getScaledHeightDimension(25);
				}
				else{
					paddingTop = getScaledHeightDimension(15);
				}								
			}
			}}}}}
			
		}}}
		
		tv.setTextColor(Settings.displayColour);
		
		// Delta texts align left and lap times align right. This matches the left and right
		// paddings set per font.
		if(label.equals("BestLap") || label.equals("LastLapDelta") || label.equals("CurrentLapDelta")){
			tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		}
		else{
			if(label.equals("CurrentLapTime") || label.equals("LastLapTime") || label.equals("BestLapTime")){			
				tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			}
			else{
				tv.setGravity(Gravity.CENTER);
				
			}
		}
			
		// The intro labels override the colours, font and top padding, always using Roboto
		// whatever displayFont is. They keep the left and right padding from the font branch; with
		// font 2, for example, the left padding stays at 7 scaled units.
		if(label.equals("Intro")){
			tv.setTextColor(Color.parseColor("#0000FF"));
			tv.setBackgroundColor(Color.parseColor("#FFFFFF"));
			tf = Typeface.createFromAsset(c.getAssets(), "Roboto-Bold.ttf");
			paddingTop = 0 - getScaledHeightDimension(10);
		}
		else{
			if(label.equals("IntroRed")){
				tv.setTextColor(Color.parseColor("#FF0000"));
				tv.setBackgroundColor(Color.parseColor("#FFFFFF"));				
				tf = Typeface.createFromAsset(c.getAssets(), "Roboto-Bold.ttf");	
				paddingTop = 0 - getScaledHeightDimension(20);
			}
			else{
				if(label.equals("IntroButton")){
					tv.setTextColor(Color.parseColor("#FFFFFF"));
					tv.setBackgroundColor(Color.parseColor("#0000FF"));
					tf = Typeface.createFromAsset(c.getAssets(), "Roboto-Bold.ttf");	
					paddingTop = 0 - getScaledHeightDimension(6);
				}
			}
		}
					
		// Padding is replaced only when some value is non-zero, so otherwise the TextView keeps
		// its default padding. The bottom padding is always set to 0.
		if(!(paddingTop == 0 && paddingLeft == 0 && paddingRight == 0)){
			tv.setPadding(paddingLeft, paddingTop, paddingRight, 0);
		}
						
		tv.setTypeface(tf);
		// The size is taken as raw pixels and is not rescaled here.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		tv.setTag(label);
		tv.setText(text);
		// Most texts are 24 scaled units shorter than their panel. The listed labels use the full
		// height because their top also starts at the panel top.
		int labelHeight = Height - getScaledWidthDimension(24);
		
		if(label.equals("Rpm") || label.equals("PitSpeedLimit")||label.equals("Intro") || label.equals("IntroRed")|| label.equals("IntroButton") ||
		   label.equals("SimpleSpeed") || label.equals("SimpleGear")){
			labelHeight = Height;
		}
		
		RelativeLayout.LayoutParams vParams2 = new RelativeLayout.LayoutParams(Width, labelHeight);			
		//Apply position from screen definition
		vParams2.leftMargin = left;
		vParams2.topMargin = labelTop;
		rl.addView(tv,vParams2);		
		
		//Add caption	
		
		if(!caption.equals("")){
		// A null caption would already have thrown at the equals check above. The caption box
		// replaces the Height parameter with a fixed 50 or 58 scaled units and is pinned to the
		// panel top. Because it is added after the value text, RelativeLayout draws it on top.
		Typeface tf2 = Typeface.createFromAsset(c.getAssets(), "Roboto-Bold.ttf");					
		TextView lb = new TextView(c);
		
		if(Settings.hideOilWaterPanel){
			labelTextSize = getScaledWidthDimension(44);
			Height = getScaledWidthDimension(58);
		}
		else{
			labelTextSize = getScaledWidthDimension(38);
			Height = getScaledWidthDimension(50);
		}
		
		lb.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);		
		lb.setGravity(Gravity.CENTER);
		lb.setText(caption);
			
		lb.setTypeface(tf2);		
		lb.setTextColor(Settings.displayColour);
		
		//Position at the top of the view
		RelativeLayout.LayoutParams vParamsBl = new RelativeLayout.LayoutParams(Width, Height);
		
		vParamsBl.leftMargin = left;
		vParamsBl.topMargin = top;
					
		rl.addView(lb,vParamsBl);
		}
	}
		
	//Add a TextView label
	public static void addLabel(View v, Context c, String caption, int Width, int Height, int left, int top, String label, int size){
		// Shows a message in Roboto, in the message colour, on a black background. Turning off
		// font padding keeps the text centred tightly within Height. The size is in raw pixels.
		RelativeLayout rl = (RelativeLayout) v;
								
			TextView lb = new TextView(c);		
			Typeface tf2 = Typeface.createFromAsset(c.getAssets(), "Roboto-Bold.ttf");
			lb.setTypeface(tf2);		
			lb.setIncludeFontPadding(false);
						
			lb.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			lb.setGravity(Gravity.CENTER);
			lb.setText(caption);
			lb.setTag(label);
			lb.setTextColor(Settings.messageColour);
			
			//Position in the screen			
			RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(Width, Height);			
			//Apply position from screen definition
			vParams.leftMargin = left;
			vParams.topMargin = top;
						
			GradientDrawable gdl = new GradientDrawable();
			gdl.setColor(Settings.rpmMeterBackgroundColour);		
			lb.setBackgroundDrawable(gdl);

			rl.addView(lb,vParams);
				
	}

}
