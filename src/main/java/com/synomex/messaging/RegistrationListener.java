/*
 * Callbacks RegistrationTask uses to report a fetched token, or its absence, for an action.
 */
package com.synomex.messaging;

public interface RegistrationListener {

  void onRegistrationResult(String registrationId, RegistrationTask.RegistrationAction action);

  void onRegistrationError(String senderId, RegistrationTask.RegistrationAction action);
}
