package com.valravik.domain;

/**
 * 职业
 */
public class Occupation {

	private int occupationId;

	private String occupation;

	public Occupation() {
	}

	public int getOccupationId() {
		return occupationId;
	}

	public void setOccupationId(int occupationId) {
		this.occupationId = occupationId;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}
}
