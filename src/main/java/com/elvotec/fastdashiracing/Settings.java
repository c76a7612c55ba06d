/*
 * Holds process-wide configuration in static fields, filled by loadSettings from the default
 * SharedPreferences and read directly by Display and other callers. Most list preferences are
 * stored as strings and converted with Integer.parseInt, so a non-numeric stored value throws
 * NumberFormatException. rpmCornerRadius is computed through Display scaling, so
 * MainActivity.viewWidth must be set before loadSettings runs, otherwise the radius becomes 0.
 */
package com.elvotec.fastdashiracing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class Settings {
	
	//Connection type
	public static int connectionType;	
	public static String connectionTcpIpAddress;
	public static String connectionUdpComputerName;	
	
	//Unit system
	public static boolean unitSystemMetric;
	
	//Colours
	public static int displayColour;
	public static int panelColour;
	public static int backgroundColour;	
	public static int rpmMeterBackgroundColour;
	public static int rpmOffColour;
	public static int messageColour;
	
	//RPM
	public static int rpmShapeMode;
	public static int rpmColourMode;
	public static int rpmCornerRadius;
	public static int rpmAnimationLeftToRight;
	
	//Pages
	public static int startScreenDisplayed;

	//Miscellaneous
	public static boolean enableShiftLight;
	public static int shiftLightColour;
	public static String shiftLightOffsetRpm;
	public static boolean oilPressurePsi;
	public static boolean displaySimpleMode;
	public static boolean hideBorders;
	public static int displayFont;
	public static int screenOrientation;
	public static int screenScaleSize;
	public static boolean hideOilWaterPanel;	
	
	public static void loadSettings(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		//Connection type
		connectionType = Integer.parseInt(prefs.getString("connectionType", "1"));	
		connectionTcpIpAddress = prefs.getString("connectionTcpIpAddress", "").trim();		
		// The name is trimmed and upper-cased once here. The padded form is built from this value.
		connectionUdpComputerName = prefs.getString("connectionUdpComputerName", "").trim().toUpperCase();		
		
		//Unit system
		unitSystemMetric = Boolean.valueOf(prefs.getString("unitSystemMetric", "true"));
		
		// Colours are kept as the decimal string form of signed ARGB ints.
		displayColour = Integer.parseInt(prefs.getString("displayColour", "-65536"));
		panelColour = Integer.parseInt(prefs.getString("panelColour", "-1"));
		backgroundColour = Integer.parseInt(prefs.getString("backgroundColour", "-16777216"));
		rpmAnimationLeftToRight = Integer.parseInt(prefs.getString("rpmAnimationLeftToRight", "1"));
		
		//Meter background colour is black
		rpmMeterBackgroundColour = Color.rgb(0, 0, 0);
		
		//Off colour is a dark grey
		rpmOffColour = Color.rgb(30, 30, 30);
		
		rpmShapeMode = Integer.parseInt(prefs.getString("rpmShapeMode", "1"));
		rpmColourMode = Integer.parseInt(prefs.getString("rpmColourMode", "1"));
		
		// Shape mode 1 gives a radius of 64 scaled units, which is 64 px at width 1920. Any other
		// mode gives 12.
		if(rpmShapeMode == 1){
			rpmCornerRadius = Display.getScaledWidthDimension(64);
		}
		else{
			rpmCornerRadius = Display.getScaledWidthDimension(12);
		}
		
		startScreenDisplayed = Integer.parseInt(prefs.getString("startScreenDisplayed", "0"));
		
		// These keys are read as real booleans, unlike unitSystemMetric and oilPressurePsi.
		// Reading a key stored as a string this way throws ClassCastException.
		enableShiftLight = prefs.getBoolean("enableShiftLight", true);
		shiftLightColour = Integer.parseInt(prefs.getString("shiftLightColour", "-256"));
		// Kept as trimmed text and not parsed here.
		shiftLightOffsetRpm = prefs.getString("shiftLightOffsetRpm", "0").trim();
		
		oilPressurePsi = Boolean.valueOf(prefs.getString("oilPressurePsi", "true"));		
		
		displaySimpleMode = prefs.getBoolean("displaySimpleMode", false);
		hideBorders = prefs.getBoolean("hideBorders", false);
		
		displayFont = Integer.parseInt(prefs.getString("displayFont", "0"));
		
		screenOrientation = Integer.parseInt(prefs.getString("screenOrientation", "0"));
		screenScaleSize = Integer.parseInt(prefs.getString("screenScaleSize", "0"));
		
		//Oil pressure and water temperatures panel
		hideOilWaterPanel = prefs.getBoolean("hideOilWaterPanel", false);				
	}
	
	//Left-pad the computer name with spaces to 15 characters
	public static String getPaddedUdpComputerName(){
		String output = "";
		
		// This throws NullPointerException if loadSettings has not run yet.
		int len = connectionUdpComputerName.length();
		
		// A 4-character name gets 11 spaces, giving 15 characters. A name of 15 or more characters
		// is returned unchanged, not truncated.
		for(int i =0;i< 15-len;i++){
			output = output + " ";
		}
		
		output = output + connectionUdpComputerName;		
		
		return output;
	}

}
