package com.renretia.smartbuddy.ui.account;

import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.account.DeleteAccountResponse;

/**
 * Callbacks of SessionLoader, the account-deletion requests.
 */
public interface SessionLoaderCallbacks {

    interface Callback {

        /**
         * The deletion request was accepted and the first code went out by email.
         */
        void onSuccess(DeleteAccountResponse response);

        /**
         * A code request came back; type 0 is a resent code.
         */
        void onSuccess(DeleteAccountResponse response, int type);

        /**
         * Either request failed: a transport error or an error reply, with its localized message.
         */
        void onError(LocalizedApiError localizedApiError);
    }
}
