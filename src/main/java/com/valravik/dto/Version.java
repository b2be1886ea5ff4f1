package com.valravik.dto;

/**
 * 新版本信息
 */
public class Version {

	private String content;

	private String downloadUrl;

	/**
	 * An http(s) link whose last path part has a file suffix, which the apk download needs.
	 */
	public boolean hasApkLink() {
		return downloadUrl != null && downloadUrl.startsWith("http")
				&& downloadUrl.lastIndexOf('.') > downloadUrl.lastIndexOf('/');
	}

	public String getContent() {
		return content;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
