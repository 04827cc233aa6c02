/*
 * Unchecked exception that carries a message and the underlying cause.
 */
package net.glxn.qrgen.exception;

public class QRGenerationException extends RuntimeException {
    public QRGenerationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
