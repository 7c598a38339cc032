package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import wh.c_2;

import app.chat.Voicemail;

/**
 * Lists start empty rather than null. Each getter returns the held list itself, not a copy, so
 * callers that change it change this response.
 */
public class VoicemailResponse extends PwResponse {

	@c_2("old")
	private List<Voicemail> oldMessages = new ArrayList<>();

	@c_2("new")
	private List<Voicemail> newMessages = new ArrayList<>();

	public List<Voicemail> getNewMessages() {
		return newMessages;
	}

	public List<Voicemail> getOldMessages() {
		return oldMessages;
	}
}
