/*
 * Exception for a failed upload route that keeps the route's UploadError in errorValue; its
 * message is composed by buildMessage from the route name, user message and error.
 */
package com.dropbox.core.v2.files;

public class UploadErrorException extends com.dropbox.core.DbxApiException {
  public final UploadError errorValue;
  
  public UploadErrorException(String routeName, String requestId, com.dropbox.core.LocalizedText userMessage, UploadError errorValue) {
    super(requestId, userMessage, buildMessage(routeName, userMessage, errorValue));
    
    // Runs after super() because Java requires that order; a null error value still fails with
    // NullPointerException.
    if(errorValue == null) throw new NullPointerException("errorValue");
    this.errorValue = errorValue;
    
  }
  
}
