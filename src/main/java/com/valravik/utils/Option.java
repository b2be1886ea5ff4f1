package com.valravik.utils;

/**
 * 选项: an id and its display text; as a CharSequence it can go straight into dialog item lists.
 */
public class Option implements CharSequence {

	public final int id;

	public final String text;

	public Option(int id, String text) {
		this.id = id;
		this.text = text;
	}

	/**
	 * length, charAt and subSequence all delegate to text, so a null text throws when used.
	 */
	@Override
	public int length() {
		return text.length();
	}

	@Override
	public char charAt(int index) {
		return text.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return text.subSequence(start, end);
	}

	@Override
	public String toString() {
		// Dialogs show toString(), so the list shows text while the id stays with the item.
		return text;
	}
}
