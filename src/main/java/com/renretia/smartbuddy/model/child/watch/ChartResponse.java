/*
 * Gson-mapped shape of a chart response: a range, a chart mode and a list of labelled items, each
 * with float series under the keys values, concessionCard and ezlink. Only the item list and each
 * item's fields have getters.
 */
package com.renretia.smartbuddy.model.child.watch;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChartResponse {
    private String[] range;
    @SerializedName("data")
    private List<ChartDataItem> chartDatas;

    private String chartMode;

    public List<ChartDataItem> getChartDatas() {
        return chartDatas;
    }

    public class ChartDataItem{
        private String label;
        private Float[] values;
        @SerializedName("concessionCard")
        private Float[] concessionCard;
        @SerializedName("ezlink")
        private Float[] ezlink;

        public String getLabel() {
            return label;
        }

        public Float[] getValues() {
            return values;
        }

        public Float[] getConcessionCard() {
            return concessionCard;
        }

        public Float[] getEzlink() {
            return ezlink;
        }
    }
}
