package com.renretia.smartbuddy.model.user.adding;

import com.renretia.smartbuddy.model.ChildCardInfo;

/**
 * One row of the card list while adding a child: a card type, the card the user typed for it and
 * whether the row is ticked.
 */
public class ChildCardEntry {

    private final String cardType;
    /**
     * Made once with the row's type, so the number typed for a card stays with its row while the
     * row is ticked and unticked.
     */
    private final ChildCardInfo cardInfo;
    /**
     * False until set: a new row starts unticked.
     */
    private boolean selected;

    public ChildCardEntry(String cardType) {
        this.cardType = cardType;
        this.cardInfo = new ChildCardInfo(cardType);
    }

    public String getCardType() {
        return cardType;
    }

    public ChildCardInfo getCardInfo() {
        return cardInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
