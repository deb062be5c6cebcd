/*
 * Callback through which formatted card-number text is handed back to the view.
 */
package com.renretia.smartbuddy.childinfo.validation;

public interface TextFormatContract {
    interface TextFormatListener {
        void onTextFormatted(String formattedText);
    }
}
