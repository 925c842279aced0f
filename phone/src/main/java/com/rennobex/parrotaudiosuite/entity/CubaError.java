/*
 * Carries one error entry from a server reply, with Gson mapping the snake_case keys shown in the
 * sample onto the five fields. A copy constructor duplicates another entry field by field.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

public class CubaError {

	/*{
	    "cuba_error_code": XXXXXXXX,
	    "cuba_error_hint": "Bad Request",
	    "cuba_error_url": "...",
	    "source_error": "eq_bands",
	    "validation_error_code": "00000000"
	}*/
	
	@SerializedName("cuba_error_code")
	int cubaErrorCode;
	@SerializedName("cuba_error_hint")
	String cubaErrorHint;
	@SerializedName("cuba_error_url")
	String cubaErrorUrl;
	@SerializedName("source_error")
	String sourceError;
	/**
	 * Kept as a String, unlike the int code, so leading zeros like those in the sample value are
	 * preserved.
	 */
	@SerializedName("validation_error_code")
	String validationErrorCode;
	
	/**
	 * Copies all five fields, sharing the String references, which is harmless because String is
	 * immutable. A null argument throws NullPointerException. Declaring this constructor removes
	 * the implicit no-argument one.
	 */
	public CubaError(CubaError obj){
		this.cubaErrorCode = obj.cubaErrorCode;
		this.cubaErrorHint = obj.cubaErrorHint;
		this.cubaErrorUrl = obj.cubaErrorUrl;
		this.sourceError = obj.sourceError;
		this.validationErrorCode = obj.validationErrorCode ;
	}
	

	public int getCubaErrorCode() {
		return cubaErrorCode;
	}

	public void setCubaErrorCode(int cubaErrorCode) {
		this.cubaErrorCode = cubaErrorCode;
	}

	public String getCubaErrorHint() {
		return cubaErrorHint;
	}

	public void setCubaErrorHint(String cubaErrorHint) {
		this.cubaErrorHint = cubaErrorHint;
	}

	public String getCubaErrorUrl() {
		return cubaErrorUrl;
	}

	public void setCubaErrorUrl(String cubaErrorUrl) {
		this.cubaErrorUrl = cubaErrorUrl;
	}

	public String getSourceError() {
		return sourceError;
	}

	public void setSourceError(String sourceError) {
		this.sourceError = sourceError;
	}

	public String getValidationErrorCode() {
		return validationErrorCode;
	}

	public void setValidationErrorCode(String validationErrorCode) {
		this.validationErrorCode = validationErrorCode;
	}

}
