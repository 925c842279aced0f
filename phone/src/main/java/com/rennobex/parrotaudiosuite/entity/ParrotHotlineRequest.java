/*
 * A mutable bean that gathers the contact form's text fields, the phone, app and product details,
 * and then the outcome of sending them. Every field starts null or 0 and only its setter changes
 * it. No method validates, trims or combines values, so the sender decides what is required.
 */
package com.rennobex.parrotaudiosuite.entity;

import java.util.List;

/**
 * A hotline contact request, sent as form fields, with the outcome: the upload's HTTP status or the server's errors.
 */
public class ParrotHotlineRequest {
	String email;
	String firstName;
	String name;
	String country;
	/**
	 * productId, productVersion and productSerial are separate free strings; nothing here checks
	 * their format or ties them together.
	 */
	String productId;
	String pbDescription;
	String requestSubject;
	String phoneName;
	String phoneOs;
	String productVersion;
	String appName;
	String appVersion;
	String productSerial;
	/**
	 * A primitive int, so it reads 0 until setAmazonStatusCode is called, and 0 cannot be told
	 * apart from a status that was never set.
	 */
	int amazonStatusCode;
	/**
	 * Stays null when no error list was set, so a missing list and an empty one differ and a null
	 * check is needed before iterating.
	 */
	List<CubaError> errors;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getPbDescription() {
		return pbDescription;
	}

	public void setPbDescription(String pbDescription) {
		this.pbDescription = pbDescription;
	}

	public String getRequestSubject() {
		return requestSubject;
	}

	public void setRequestSubject(String requestSubject) {
		this.requestSubject = requestSubject;
	}

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public String getPhoneOs() {
		return phoneOs;
	}

	public void setPhoneOs(String phoneOs) {
		this.phoneOs = phoneOs;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getProductSerial() {
		return productSerial;
	}

	public void setProductSerial(String productSerial) {
		this.productSerial = productSerial;
	}

	public int getAmazonStatusCode() {
		return amazonStatusCode;
	}

	public void setAmazonStatusCode(int amazonStatusCode) {
		this.amazonStatusCode = amazonStatusCode;
	}

	public List<CubaError> getErrors() {
		return errors;
	}

	public void setErrors(List<CubaError> errors) {
		this.errors = errors;
	}
}
