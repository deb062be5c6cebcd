package com.renretia.smartbuddy.model.user.account;

import com.renretia.smartbuddy.model.user.UserResponse;

/**
 * Answer of the account deletion request and of its code resend: like any code-sending call it
 * carries the seconds the emailed code stays valid.
 */
public class DeleteAccountResponse extends UserResponse {
}
