/*
 * Declares what a child checklist screen must offer its presenter: drawing a loaded child, showing
 * a localized API error, and supplying a context.
 */
package com.renretia.smartbuddy.childadding.checklist;

import android.content.Context;

import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.dialog.base.PresenterContract;

public interface ChecklistContract {
    interface ChecklistView extends PresenterContract.View2{
        void showChild(Child child);
        void showError(LocalizedApiError error);

        Context getContext();
    }
}
