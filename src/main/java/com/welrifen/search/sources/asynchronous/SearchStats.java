package com.welrifen.search.sources.asynchronous;

/**
 * The state of one source's latest search. A source that never ran is FINISHED, so only a running
 * search keeps the progress indicator on.
 */
public class SearchStats {
    public enum Status { SEARCHING, FINISHED }

    private Status status = Status.FINISHED;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
