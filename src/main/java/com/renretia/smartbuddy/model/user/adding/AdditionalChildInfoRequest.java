package com.renretia.smartbuddy.model.user.adding;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.ChildAccount;
import com.renretia.smartbuddy.model.ChildCardInfo;

import java.util.ArrayList;

/**
 * Body that links (or unlinks) cards to a child and, when given, sets up the child's login
 * account. Card numbers and the password are RSA-encrypted in place before sending.
 */
public class AdditionalChildInfoRequest {

    @SerializedName("accountInfo")
    private ChildAccount accountInfo;
    @SerializedName("cards")
    private ArrayList<ChildCardInfo> cards;

    /**
     * A request for one card of the given type; its number is filled in before sending.
     */
    public AdditionalChildInfoRequest(String cardType) {
        // A mutable list so the card's number can be filled in later; accountInfo stays null.
        this.cards = new ArrayList<>();
        this.cards.add(new ChildCardInfo(cardType));
    }

    public AdditionalChildInfoRequest(ChildAccount accountInfo, ArrayList<ChildCardInfo> cards) {
        this.accountInfo = accountInfo;
        // The list is kept, not copied; later changes by the caller show up here.
        this.cards = cards;
    }

    public ChildAccount getAccountInfo() {
        return accountInfo;
    }

    public ArrayList<ChildCardInfo> getCards() {
        return cards;
    }

    /**
     * The first card of the request, or null when it has none.
     */
    public ChildCardInfo getCardInfo() {
        return cards == null || cards.isEmpty() ? null : cards.get(0);
    }

    /**
     * False for a null list or a single card.
     */
    public boolean isMultiCard() {
        return cards != null && cards.size() > 1;
    }

    /**
     * True when a SmartBuddy card is linked; as everywhere in the app, it is confirmed with a
     * one-time code, while other cards are linked at once.
     */
    public boolean isCardLinkRequest() {
        // Null cards in the list are skipped; the type match is exact and case-sensitive.
        if (cards != null) {
            for (ChildCardInfo card : cards) {
                // Constant first so a null card type does not throw.
                if (card != null && "SBCard".equals(card.getCardType())) {
                    return true;
                }
            }
        }
        return false;
    }
}
