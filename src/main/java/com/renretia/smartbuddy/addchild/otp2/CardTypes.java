/*
 * Builds an ordered map of card types to CardTypeInfo and turns type codes back into display
 * names. The map is keyed either by localized display name, for a picker list, or by type code
 * with one type left out. Callers see the entries in the order they were inserted into the
 * LinkedHashMap.
 */
package com.renretia.smartbuddy.addchild.otp2;

import android.content.Context;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.CardTypeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CardTypes {

    private LinkedHashMap<String, CardTypeInfo> cardTypes;

    /**
     * Keys are localized labels, so getCardNames yields four labels in the order put here, ending
     * with the none entry. A null context leaves the map empty.
     */
    public CardTypes(Context context) {
        cardTypes = new LinkedHashMap<>();
        if (null != context) {

            cardTypes.put(context.getString(R.string.sb_card), new CardTypeInfo("SBCard", "6049 4660", R.string.chip_number_hint));
            cardTypes.put(context.getString(R.string.cc_card), new CardTypeInfo("CONCESSION", "800", R.string.card_number_hint));
            cardTypes.put(context.getString(R.string.ezlink_card), new CardTypeInfo("EZLINK", "100", R.string.card_number_hint));
            cardTypes.put(context.getString(R.string.none_card), new CardTypeInfo("None", "", R.string.not_applicable));
        }
    }

    /**
     * Keys are type codes here, and each entry also carries a link string. cardType names the code
     * to drop, so "EZLINK" leaves SBCard and CONCESSION, while a null or unknown code removes
     * nothing.
     */
    public CardTypes(Context context, String cardType){

        cardTypes = new LinkedHashMap<>();
        if (null != context) {

            this.cardTypes.put("SBCard", new CardTypeInfo("SBCard", "6049 4660", R.string.chip_number_hint, R.string.link_sb_card));
            this.cardTypes.put("CONCESSION", new CardTypeInfo("CONCESSION", "800", R.string.card_number_hint, R.string.link_ss_card));
            this.cardTypes.put("EZLINK", new CardTypeInfo("EZLINK", "100", R.string.card_number_hint, R.string.link_ez_card));
        }

        if (cardTypes.get(cardType) != null){
            cardTypes.remove(cardType);
        }

    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller show up in this
     * instance.
     */
    public HashMap<String, CardTypeInfo> getCardTypes() {
        return cardTypes;
    }

    public ArrayList<String> getCardNames() {
        if (null != cardTypes) {
            return new ArrayList<String>(cardTypes.keySet());
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * A null, empty or unrecognised code, or a null context, returns cardType unchanged; "None" is
     * not matched and comes back as is.
     */
    public static String getDisplayName(String cardType, Context context) {
        if (null == cardType || cardType.isEmpty() || null == context) {
            return cardType;
        }
        switch (cardType) {
            case "SBCard": return context.getString(R.string.sb_card);
            case "CONCESSION": return context.getString(R.string.cc_card);
            case "EZLINK" : return context.getString(R.string.ezlink_card);
        }

        return cardType;
    }
}
