package it.garnotix.myapplication.profile;

import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;

/**
 * Implemented by the activity that starts DeleteAccountTask; exactly one of these methods is
 * called per completed task.
 */
public interface DeleteAccountTaskResponder {
    void deleteAccountTaskExecuted(DeleteAccountResponseDTO response);
    /**
     * Called when the server answered with a code other than 200 or 201.
     */
    void deleteAccountTaskStatusCode(int httpStatusCode);
    void deleteAccountTaskException(Exception e);
}
