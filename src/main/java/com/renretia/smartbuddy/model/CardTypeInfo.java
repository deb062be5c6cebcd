/*
 * Describes one selectable card type: its type key, a prefix string for started cards, a hint
 * resource id and an optional title resource id.
 */
package com.renretia.smartbuddy.model;

public class CardTypeInfo {

	private int cardTitleRes;
	private int hintRes;

	private String cardType;
	private String prefixStartedCard;

	public CardTypeInfo(String cardType, String prefixStartedCard, int hintRes, int cardTitleRes) {
		this.cardTitleRes = -1;
		this.cardType = cardType;
		this.prefixStartedCard = prefixStartedCard;
		this.hintRes = hintRes;
		this.cardTitleRes = cardTitleRes;
	}

	public CardTypeInfo(String cardType, String prefixStartedCard, int hintRes) {
		// The three-argument constructor leaves cardTitleRes at -1, so callers can tell that no
		// title resource was given.
		this.cardTitleRes = -1;
		this.cardType = cardType;
		this.prefixStartedCard = prefixStartedCard;
		this.hintRes = hintRes;
	}

	public String getCardType() {
		return cardType;
	}

	public int getCardTitleRes() {
		return cardTitleRes;
	}

	public int getHintRes() {
		return hintRes;
	}

	public boolean isNoneCard() {
		if ("None".equals(cardType)) return true;
		return false;

	}

	public String getPrefixStartedCard() {
		return prefixStartedCard;
	}
}
