/*
 * Stores the TnActivity given to its constructor in a private field.
 */
package com.valravik.activity;

public class MenuMoreListLogic {

	private TnActivity activity;

	public MenuMoreListLogic(TnActivity activity) {
		this.activity = activity;
	}
	
}
