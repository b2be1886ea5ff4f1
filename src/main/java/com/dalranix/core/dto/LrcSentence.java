package com.dalranix.core.dto;

/**
 * 一句歌词: the three "|"-separated parts of a lyric line.
 */
public class LrcSentence {

	private final String time;

	private final String text;

	private final String extra;

	/**
	 * The only mutable field; time, text and extra are fixed at construction.
	 */
	private boolean selected;

	public LrcSentence(String time, String text, String extra) {
		this.time = time;
		this.text = text;
		this.extra = extra;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
