/*
 * Holds the form parameters for an Amazon S3 upload as Gson maps them from JSON: the URL to post
 * to, the public URL and the form fields, each read and replaced through plain accessors.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

public class AmazonS3FormParams {
	@SerializedName("post_url")
	String postUrl;
	@SerializedName("public_url")
	String publicUrl;

	/**
	 * Has no SerializedName, so Gson binds this from a JSON key spelled fields.
	 */
	AmazonS3FormFields fields;

	public String getPostUrl() {
		return postUrl;
	}

	public void setPostUrl(String postUrl) {
		this.postUrl = postUrl;
	}

	public String getPublicUrl() {
		return publicUrl;
	}

	public void setPublicUrl(String publicUrl) {
		this.publicUrl = publicUrl;
	}

	public AmazonS3FormFields getFields() {
		return fields;
	}

	public void setFields(AmazonS3FormFields fields) {
		this.fields = fields;
	}

}
