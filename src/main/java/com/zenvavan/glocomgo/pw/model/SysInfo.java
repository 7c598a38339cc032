package com.zenvavan.glocomgo.pw.model;

import wh.c_2;

public class SysInfo extends PwResponse {

	@c_2("api_version")
	private double apiVersion;

	@c_2("license")
	private String license;

	@c_2("pbxware_version")
	private String pbxwareVersion;

	/**
	 * A double, not a String like pbxwareVersion, so callers can compare API versions numerically.
	 */
	public double getApiVersion() {
		return apiVersion;
	}

	public String getLicense() {
		return license;
	}

	public String getPbxwareVersion() {
		return pbxwareVersion;
	}

	@Override
	public String toString() {
		return "SysInfo{" +
				"apiVersion=" + apiVersion +
				", license='" + license + '\'' +
				", pbxwareVersion='" + pbxwareVersion + '\'' +
				'}';
	}
}
