package ebml.parser;

import java.io.IOException;

import q0.y_2;

import v1.q_2;

/**
 * Receives one callback per element, keyed by integer element id; only binaryElement throws
 * IOException instead of y_2.
 */
public interface EbmlListener {
    void endMasterElement(int elementId) throws y_2;
    int getElementType(int id);
    boolean isLevel1Element(int id);
    void stringElement(int id, String value) throws y_2;
    void floatElement(int id, double value) throws y_2;
    void startMasterElement(int id, long contentPosition, long contentSize) throws y_2;
    void integerElement(int id, long value) throws y_2;
    void binaryElement(int id, int size, q_2 input) throws IOException;
}
