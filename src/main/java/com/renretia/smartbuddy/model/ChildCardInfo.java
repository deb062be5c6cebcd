/*
 * Models a child's linked card, choosing which stored number to show and whether the card counts
 * as usable. The card type picks the field: a null or "SBCard" type uses chipNumber, "None" uses
 * neither, and any other type uses cardNumber. getDisplayNumber, setDisplayNumber and
 * getValidCardType all follow this rule. Type, chip number and card number travel through a Parcel
 * in a fixed order.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.utils.AppUtils;

import java.util.Locale;

public class ChildCardInfo implements Parcelable {
	public final static int ACTIVE_CARD = 1;
	public final static int BLOCK_CARD = 2;

	@SerializedName("cardType")
	private String cardType;
	@SerializedName("chipNumber")
	private String chipNumber;
	@SerializedName("cardNumber")
	private String cardNumber;

	@SerializedName("cardStatus")
	private Integer cardStatus;

	@SerializedName("id")
	private String id;

	public ChildCardInfo() {
	}

	public ChildCardInfo(String cardType, String displayNumber) {
		this.cardType = cardType;
		// cardType is assigned first because setDisplayNumber uses it to decide between chipNumber
		// and cardNumber.
		setDisplayNumber(displayNumber);
	}

	public ChildCardInfo(String cardType) {
		this.cardType = cardType;
	}

	protected ChildCardInfo(Parcel in) {
		cardType = in.readString();
		chipNumber = in.readString();
		cardNumber = in.readString();
	}

	public static final Parcelable.Creator<ChildCardInfo> CREATOR = new Creator<ChildCardInfo>() {
		@Override
		public ChildCardInfo createFromParcel(Parcel source) {
			return new ChildCardInfo(source);
		}

		@Override
		public ChildCardInfo[] newArray(int size) {
			return new ChildCardInfo[size];
		}
	};

	public String getChipNumber() {
		return chipNumber;
	}

	public void setChipNumber(String chipNumber) {
		this.chipNumber = chipNumber;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getDisplayNumber() {
		if (cardType == null || "SBCard"
				.equals(cardType)) return chipNumber;
		else if ("None".equals(cardType)) return null;
		else return cardNumber;
	}

	public void setDisplayNumber(String cardNumber) {
		if (cardType == null || "SBCard"
				.equals(cardType)) this.chipNumber = cardNumber;
		else if ("None".equals(cardType)) {
			// A "None" type clears both numbers, whatever value was passed in.
			this.chipNumber = null;
			this.cardNumber = null;
		}
		else this.cardNumber = cardNumber;
	}

	/**
	 * Returns the type only for an unblocked card with a non-empty display number and a type of
	 * EZLINK, CONCESSION or SBCard. For example, SBCard with chip "A1" and status 1 gives
	 * "SBCard", and the same card with status 2 gives null.
	 */
	public String getValidCardType() {
		// cardStatus is an Integer; a null cardStatus counts as not blocked.
		if (getDisplayNumber() == null || getDisplayNumber().isEmpty() || (cardStatus != null && cardStatus == BLOCK_CARD)) return null;

		else if (cardType == null || cardType.isEmpty() ||
				(!"EZLINK".equals(cardType) &&
						!"CONCESSION".equals(cardType) &&
						!"SBCard".equals(cardType))) return null;

		else return cardType;
	}

	public boolean isChipCard() {
		// Because && binds tighter than ||, this reads as: no type and a non-empty chip number, or
		// a type of "SBCard".
		if (cardType == null && (chipNumber != null && !chipNumber.isEmpty()) ||
				"SBCard".equals(cardType)) return true;
		else return false;
	}

	public boolean isTransportCard() {
		return "CONCESSION".equals(cardType) ||
				"EZLINK".equals(cardType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The write order must match the Parcel constructor's reads. ChildInformationRequest
		// appends its own fields after these three.
		parcel.writeString(cardType);
		parcel.writeString(chipNumber);
		parcel.writeString(cardNumber);
	}

	public String getCardDescription() {
		String cardTypeName = "";
		if (cardType != null && !cardType.isEmpty()) {
			switch (cardType) {
				case "EZLINK":
					cardTypeName = "EZ-Link Card";
					break;
				case "SBCard":
					cardTypeName = "Smart Buddy";
					break;
				case "CONCESSION":
					cardTypeName = "School Smartcard";
					break;
			}
		}

		// The second line always uses cardNumber, whatever the type, formatted through AppUtils,
		// or is empty when there is none. An unrecognised type leaves the first line empty.
		String maskedCardNumber = cardNumber != null && !cardNumber.isEmpty() ? AppUtils.getInstance().formatCardNumber(cardNumber) : "";
		return String.format(Locale.ENGLISH, "%s \n%s", cardTypeName, maskedCardNumber);
	}

}
