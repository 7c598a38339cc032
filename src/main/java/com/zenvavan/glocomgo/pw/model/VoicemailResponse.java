/*
 * Plain Gson-mapped voicemail listing that splits messages into old and new lists; hasMessages is
 * true when either list has at least one entry.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import app.chat.Voicemail;

public class VoicemailResponse extends PwResponse {

	/**
	 * Both lists start empty, so an absent JSON key yields an empty list rather than null.
	 */
	@SerializedName("old")
	private List<Voicemail> oldMessages = new ArrayList<>();

	@SerializedName("new")
	private List<Voicemail> newMessages = new ArrayList<>();

	public List<Voicemail> getNewMessages() {
		return newMessages;
	}

	public List<Voicemail> getOldMessages() {
		return oldMessages;
	}

	public boolean hasMessages() {
		return !newMessages.isEmpty() || !oldMessages.isEmpty();
	}
}
