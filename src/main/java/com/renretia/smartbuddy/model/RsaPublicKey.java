package com.renretia.smartbuddy.model;

import com.google.gson.annotations.SerializedName;

/**
 * Key parts as the server sends them under "mod" and "expo".
 */
public class RsaPublicKey {
	@SerializedName("mod")
	private String modulus; // n: Modulus part of the public key
	@SerializedName("expo")
	private String exponent; // e: Exponent part of the public key

	public String getExponent() {
		return exponent;
	}

	public String getModulus() {
		return modulus;
	}
}
