/*
 * Holds the text and links used when sharing content: a title, a description and a URL, plus
 * email, Twitter and Facebook wording, a user image and the share dialog title. All fields have
 * getters only.
 */
package com.zalnovio.app.data;

public class SocialInfo {
	private String title;
	private String shortDesc;
	private String url;
	private String emailBody;
	private String emailSubject;
	private String twitterFrom;
	private String twitterTitle;
	private String fbDesc;
	private String dialogTitle;
	private String userImageUrl;
	
	private static final String DIALOG_TITLE_FALLBACK = "Share via";

	public String getTwitterFrom() {
		return twitterFrom;
	}

	public String getTitle() {
		return title;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public String getTwitterTitle() {
		return twitterTitle;
	}

	public String getUserImageUrl() {
		return userImageUrl;
	}

	public String getFbDesc() {
		return fbDesc;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public String getUrl() {
		return url;
	}

	public String getDialogTitle() {
		// Only null falls back to "Share via"; an empty title is returned as it is.
		return dialogTitle == null ? DIALOG_TITLE_FALLBACK : dialogTitle;
	}

	public String getShortDesc() {
		return shortDesc;
	}
}
