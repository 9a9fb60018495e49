/*
 * Collects page decoding failures: each added message marks the page unsuccessful and is appended
 * to one accumulated text, while exit requests are always refused and start/finish notifications
 * do nothing.
 */
package org.jpedal.parser;

import org.jpedal.external.ErrorTracker;

/**
 * Basic implementation of ErrorTracker
 * Methods to override if more control is needed
 */
public class PageFailureTracker implements ErrorTracker{

    private String pageFailureMessage="";

    private boolean pageSuccessful=true;

    @Override
    public String getPageFailureMessage() {
        return pageFailureMessage;
    }

    @Override
    public void addPageFailureMessage(String message) {
        pageSuccessful=false;

        // Each message ends with a newline, so adding "a" then "b" yields "a\nb\n".
        pageFailureMessage =pageFailureMessage + message + '\n';
    }

    @Override
    public boolean ispageSuccessful() {
        return pageSuccessful;
    }

    @Override
    public boolean checkForExitRequest(int type1, int part1) {
        return false; //not used
    }

    @Override
    public void finishedPageDecoding(int page) {

    }

    @Override
    public void startedPageDecoding(int next) {

    }
}
