package com.valravik.dto;

import java.io.Serializable;

/**
 * 对外发送的xmpp包; from/to are user ids, 0 means unset.
 */
public abstract class Packet implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Integer from = 0;

	protected Integer to = 0;

	public Packet() {
	}

	public Integer getFrom() {
		return from;
	}

	public void setFrom(Integer from) {
		this.from = from;
	}

	public Integer getTo() {
		return to;
	}

	public void setTo(Integer to) {
		this.to = to;
	}
}
