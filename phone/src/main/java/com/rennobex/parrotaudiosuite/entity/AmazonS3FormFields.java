/*
 * Holds the signed form fields for the log upload; Gson fills them from JSON, and each getter
 * returns one field as received.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Signed form fields for the log upload.
 */
public class AmazonS3FormFields {
	String key;
	/**
	 * Maps the JSON key AWSAccessKeyId, whose casing differs from the field name.
	 */
	@SerializedName("AWSAccessKeyId")
	String awsAccessKeyId;
	String acl;
	String policy;
	String signature;

	public String getKey() {
		return key;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public String getAcl() {
		return acl;
	}

	public String getPolicy() {
		return policy;
	}

	public String getSignature() {
		return signature;
	}
}
