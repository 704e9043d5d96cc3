package com.bravevel.rkeqchart_application_12.chart;

public class AxisLabel {

	/**
	 * Static, so one scale factor and offset are shared by every label on both axes.
	 */
	private static float scaleFactor;
	private static float axisOffset;
	/**
	 * Starts empty, not null; the chart skips only labels whose text is set to null.
	 */
	private String text = new String();
	private float value;
	
	/** 
	 * Sets the scale factor shared by all labels.
	 */
	public static void setScaleFactor(float factor) {
		scaleFactor = factor;
	}
	
	/**
	 * Gets the value of the axisOffset
	 */
	public static float getAxisOffset() {
		return axisOffset;
	}

	/**
	 * Sets the axisOffset
	 */
	public static void setAxisOffset(float offset) {
		axisOffset = offset;
	}

	/**
	 * This function returns the drawn text of the specific axis
	 */
	public String getText() {
		return text;
	}

	public void setValue(float value){
		this.value = value;
	}
	//set the label the specific axis
	public void setText(String t) {
		text = t;
	}

	/**
	 * This function return the axis point(value)
	 */
	public float getValue(){
		return value;
	}
}
