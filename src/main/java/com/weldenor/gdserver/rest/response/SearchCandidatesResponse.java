/*
 * Response to a connectivity candidate search: failure with an input or search error code, or the
 * candidates with a port range.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;

@Getter
public class SearchCandidatesResponse extends Response {

    /**
     * Constant names go out as text through Response, so renaming any of them changes what clients
     * receive.
     */
    public enum ErrorCode {
        NO_DEVICE_ID, NO_STUN_ADDR, NO_STUN_PORT, NO_TURN_ADDR, NO_TURN_PORT, NO_TURN_USER, NO_TURN_PASS,
        NO_CONDIDATES, ERROR
    }

    private String candidates;
    private int portRangeStart;
    private int portRangeEnd;

    public SearchCandidatesResponse(ErrorCode errorCode) {
        super(errorCode);
    }

    public SearchCandidatesResponse(String candidates, int portRangeStart, int portRangeEnd) {
        this.candidates = candidates;
        this.portRangeStart = portRangeStart;
        this.portRangeEnd = portRangeEnd;
    }
}
