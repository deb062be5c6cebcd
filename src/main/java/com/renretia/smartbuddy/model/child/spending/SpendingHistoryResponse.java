/*
 * Gson model for one page of spending history: data holds the transactions and nextUrl the address
 * of the next page, which is null when the JSON lacks it. Each SpendingTransaction carries
 * amounts, store and merchant details and its purchased items as SpendingItem objects, and each
 * item may hold an ItemPivot with its own quantity and price. Fields without an annotation are
 * matched to JSON keys by their field names.
 */
package com.renretia.smartbuddy.model.child.spending;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SpendingHistoryResponse {

    private String nextUrl;
    private ArrayList<SpendingTransaction> data;

    public ArrayList<SpendingTransaction> getData() {
        return data;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public static class SpendingTransaction {
        public static final int ONLINE_MODE = 0;
        public static final int OFFLINE_SUFFICIENT_ALLOWANCE = 1;
        public static final int OFFLINE_INSUFFICIENT_ALLOWANCE = 2;

        private int id;
        private float amount;
        private int isInSchool;
        private String issuer;
        private String retailerId;
        private String storeName;
        private String tranDate;
        private String tranTime;

        private String transactionNumber;
        private String purchasedTime;
        private String merchantName;
        private String terminalId;
        private String createdTime;
        private long reversalTime;

        private int status;

        /**
         * Filled from the JSON key "isOffline", so getType returns that key's integer value; no
         * key called type is read.
         */
        @SerializedName("isOffline")
        private int type;

        @SerializedName("emergencyFunds")
        private float emergencyFunds;

        @SerializedName("allowance")
        private float allowance;

        /**
         * Null when the JSON omits items, so callers iterating getItems must handle that case.
         */
        private ArrayList<SpendingItem> items;
        private String currency;
        private int totalQuantity;
        @SerializedName("cardType")
        private String cardType;


        public int getStatus()
        {
            return status;
        }

        public String getStoreName() {
            return storeName;
        }

        public String getTranDate() {
            return tranDate;
        }

        public String getTranTime() {
            return tranTime;
        }

        public float getAmount() {
            return amount;
        }

        public int getIsInSchool() {
            return isInSchool;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public int getType() {
            return type;
        }

        public float getEmergencyFunds() {
            return emergencyFunds;
        }

        public float getAllowance() {
            return allowance;
        }

        public ArrayList<SpendingItem> getItems() {
            return items;
        }

        public String getCardType(){
            return this.cardType;
        }

    }

    public static class SpendingItem {

        /**
         * Read from the JSON key "itemName"; the constructor lets callers build items without
         * JSON, and it leaves pivot null.
         */
        @SerializedName("itemName")
        private String name;

        private int quantity;

        private float price;

        private ItemPivot pivot;

        public SpendingItem(String name, int quantity, float price) {
            this.name = name;
            this.quantity = quantity;
            this.price = price;
        }
        public float getPrice() {
            return price;
        }

        public String getName() {
            return name;
        }

        public ItemPivot getPivot() {
            return pivot;
        }

        /**
         * Non-static inner class, so each instance is tied to an enclosing SpendingItem; its
         * quantity is separate from the item's own quantity field.
         */
        public class ItemPivot {
            private int itemId;

            private long transactionId;

            private int quantity;

            private float price;

            public int getQuantity() {
                return quantity;
            }
        }

    }
}
