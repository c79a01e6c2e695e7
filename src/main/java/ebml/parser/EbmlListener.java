package ebml.parser;

import java.io.IOException;

import androidx.media3.common.ParserException;

import androidx.media3.extractor.ExtractorInput;

/**
 * Receives one callback per element, keyed by integer element id; only binaryElement throws
 * IOException instead of ParserException.
 */
public interface EbmlListener {
    void endMasterElement(int elementId) throws ParserException;
    int getElementType(int id);
    boolean isLevel1Element(int id);
    void stringElement(int id, String value) throws ParserException;
    void floatElement(int id, double value) throws ParserException;
    void startMasterElement(int id, long contentPosition, long contentSize) throws ParserException;
    void integerElement(int id, long value) throws ParserException;
    void binaryElement(int id, int size, ExtractorInput input) throws IOException;
}
