/*
 * Plain Gson-mapped response type holding the API version, license string and version string
 * returned in system info, reached through read-only getters and printed by toString.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class SysInfo extends PwResponse {

	/**
	 * Stored as a double, so a value such as 2.5 keeps its fraction, and an absent key leaves the
	 * default 0.0.
	 */
	@SerializedName("api_version")
	private double apiVersion;

	@SerializedName("license")
	private String license;

	@SerializedName("pbxware_version")
	private String pbxwareVersion;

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
