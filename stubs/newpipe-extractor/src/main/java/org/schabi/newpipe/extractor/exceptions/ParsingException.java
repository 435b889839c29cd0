// Stand-in for NewPipe Extractor's exception of the same name.
package org.schabi.newpipe.extractor.exceptions;

public class ParsingException extends ExtractionException {
    public ParsingException(String message) { super(message); }
    public ParsingException(String message, Throwable cause) { super(message, cause); }
}
