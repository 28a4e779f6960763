/*
 * Implemented by the context that starts PublishableKeyTask, to receive whichever outcome that
 * task reports.
 */
package it.garnotix.myapplication.stripe;

import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public interface PublishableKeyTaskCallback {
  /**
   * PublishableKeyTask catches these declared exceptions and only prints them, so throwing one
   * here never reaches either failure method.
   */
  void publishableKeyTaskSuccess(PublishableKeyResponseDTO publishableKeyResponseDTO) throws NoSuchAlgorithmException, KeyManagementException, IOException;

  void publishableKeyTaskFailedWithHttpStatusCode(int statusCode);

  void publishableKeyTaskFailedWithException(Exception exception);
}
