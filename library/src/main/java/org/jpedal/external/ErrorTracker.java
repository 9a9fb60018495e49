package org.jpedal.external;

/**
 * Receives page failures while a document is decoded (handler type 31).
 */
public interface ErrorTracker {

    String getPageFailureMessage();

    void addPageFailureMessage(String message);

    boolean ispageSuccessful();

    boolean checkForExitRequest(int type, int part);

    void finishedPageDecoding(int page);

    void startedPageDecoding(int page);
}
