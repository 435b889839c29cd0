// Stand-in for NewPipe Extractor's exception of the same name.
package org.schabi.newpipe.extractor.exceptions;

public class AgeRestrictedContentException extends ContentNotAvailableException {
    public AgeRestrictedContentException(String message) { super(message); }
    public AgeRestrictedContentException(String message, Throwable cause) { super(message, cause); }
}
