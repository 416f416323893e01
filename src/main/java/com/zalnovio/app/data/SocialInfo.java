package com.zalnovio.app.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zalnovio.app.LocalizationManager;

import org.json.JSONObject;

/**
 * What an item shares: read with Gson from a feed item's "socialInfo"/"shareInfo" object (its keys
 * are the names below), or filled by the page.
 */
public class SocialInfo {

	/**
	 * Gson reads each field by its annotation value, not by the field name. A field can be renamed
	 * freely, but changing the annotation value stops that key being read.
	 */
	@SerializedName("url")
	private String mUrl;
	@SerializedName("title")
	private String mTitle;
	@SerializedName("shortDesc")
	private String mShortDesc;
	@SerializedName("fbDesc")
	private String mFbDesc;
	@SerializedName("emailSubject")
	private String mEmailSubject;
	@SerializedName("emailBody")
	private String mEmailBody;
	@SerializedName("twitterTitle")
	private String mTwitterTitle;
	@SerializedName("twitterFrom")
	private String mTwitterFrom;

	/**
	 * Gson builds instances through this constructor. Keys the JSON lacks leave their fields null.
	 */
	public SocialInfo() {
	}

	/**
	 * @param url The link to share
	 */
	public SocialInfo(String url) {
		mUrl = url;
	}

	/**
	 * @return The social info of the JSON object, null for null
	 */
	public static SocialInfo build(JSONObject socialInfoJson) {
		// The object goes through its string form because Gson reads text, not org.json objects.
		return socialInfoJson == null ? null : new Gson().fromJson(socialInfoJson.toString(), SocialInfo.class);
	}

	/**
	 * @return The translated title of the share chooser
	 */
	public String getDialogTitle(JSONObject translationOverride) {
		// The title uses no field of this item, so every item gets the same translated text.
		return LocalizationManager.getInstance().getTranslatedString("HtmlTextShareDialogTitle", translationOverride, null);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getShortDesc() {
		return mShortDesc;
	}

	public void setShortDesc(String shortDesc) {
		mShortDesc = shortDesc;
	}

	/**
	 * mFbDesc and mTwitterFrom have no setters; only Gson fills them.
	 */
	public String getFbDesc() {
		return mFbDesc;
	}

	public String getEmailSubject() {
		return mEmailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		mEmailSubject = emailSubject;
	}

	public String getEmailBody() {
		return mEmailBody;
	}

	public void setEmailBody(String emailBody) {
		mEmailBody = emailBody;
	}

	public String getTwitterTitle() {
		return mTwitterTitle;
	}

	public void setTwitterTitle(String twitterTitle) {
		mTwitterTitle = twitterTitle;
	}

	public String getTwitterFrom() {
		return mTwitterFrom;
	}
}
