/*
 * Notice data filled by JsonUtil from the server's "notice" object: an id, a display limit, a
 * title, HTML content and up to three buttons, each with a text and a URI.
 */
package com.dalranix.core.dto;

/**
 * 服务器公告; a higher id is a newer notice, shown at most showCount times.
 */
public class UserToKnow {

	private int id;

	private int showCount;

	private String title;

	/**
	 * html
	 */
	private String content;

	private String btnOneText;

	private String btnOneUri;

	private String btnTwoText;

	private String btnTwoUri;

	private String btnThreeText;

	private String btnThreeUri;

	public int getId() {
		return id;
	}

	public int getShowCount() {
		return showCount;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getBtnOneText() {
		return btnOneText;
	}

	public String getBtnOneUri() {
		return btnOneUri;
	}

	/**
	 * A second button exists only when its text is non-null and non-empty; its URI is not checked.
	 */
	public boolean hasBtnTwo() {
		return btnTwoText != null && btnTwoText.length() > 0;
	}

	public String getBtnTwoText() {
		return btnTwoText;
	}

	public String getBtnTwoUri() {
		return btnTwoUri;
	}

	/**
	 * Same rule as hasBtnTwo, applied to the third button's text.
	 */
	public boolean hasBtnThree() {
		return btnThreeText != null && btnThreeText.length() > 0;
	}

	public String getBtnThreeText() {
		return btnThreeText;
	}

	public String getBtnThreeUri() {
		return btnThreeUri;
	}
}
