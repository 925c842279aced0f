/*
 * Holds a value read from the JSON key PI, as in the sample, along with a boolean sended flag and
 * an integer id, all set and read through accessors.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

public class PiNumber {

	/*
	 *	{ 
 			"PI": "QWERTY"
 		}
	 */
	
	@SerializedName("PI")
	String pi;
	/**
	 * Has no annotation, so Gson maps sended and id by their field names when present.
	 */
	boolean sended;
	int id;
	
	public String getPi() {
		return pi;
	}
	public void setPi(String pi) {
		this.pi = pi;
	}
	public boolean isSended() {
		return sended;
	}
	public void setSended(boolean sended) {
		this.sended = sended;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
