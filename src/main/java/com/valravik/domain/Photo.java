package com.valravik.domain;

import java.io.Serializable;

/**
 * 相册中的一张照片 (urls from the server)
 */
public class Photo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int picId;

	private String thumbnail;

	private String original;

	public int getPicId() {
		return picId;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getOriginal() {
		return original;
	}
}
