package com.renretia.smartbuddy.model.user.adding;

/**
 * Answer of a card link or unlink; success and errors travel in the response headers, so the body
 * carries nothing the app reads.
 */
public class AdditionalChildInfoResponse {
}
