/*
 * Receives taps on the limiter's range, reply-time and release controls, with no arguments.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface LimiterListener {
	void onRangeClick();
	void onReplyTimeClick();
	void onReleaseClick();
}
