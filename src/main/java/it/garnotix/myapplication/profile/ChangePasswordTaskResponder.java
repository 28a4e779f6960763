package it.garnotix.myapplication.profile;

import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;

/**
 * Implemented by the activity that starts ChangePasswordTask; exactly one of these methods is
 * called per completed task.
 */
public interface ChangePasswordTaskResponder {
    /**
     * It's up to implementation to decide how to manage data returned by server.
     */
    void changePasswordTaskExecuted(ChangePasswordResponseDTO responseDto);

    /**
     * It's up to implementation to decide how to manage errors brought by the call to server.
     */
    void changePasswordTaskException(Exception e);

    /**
     * It's up to implementation to decide how to manage error associated to response status code.
     */
    void changePasswordTaskStatusCode(int httpStatusCode);
}
