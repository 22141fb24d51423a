package com.solvevia.playercores.metadata;

/**
 * Thrown if an error occurs decoding metadata.
 */
public class MetadataDecoderException extends Exception {

  public MetadataDecoderException(String message) {
    super(message);
  }

  /**
   * Chains the underlying failure as the cause, keeping its stack trace.
   */
  public MetadataDecoderException(String message, Throwable cause) {
    super(message, cause);
  }

}
