/*
 * Answer to a batch of messages, built only through two factories: success carries per-message
 * results, failure carries none.
 */
package com.weldenor.gdserver.rest.response;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter @ToString(callSuper = true)
public class BatchResponse extends Response {
    private List<BatchMessageResponse> messages;

    private BatchResponse(Status status, List<BatchMessageResponse> messages) {
        super(status);
        this.messages = messages;
    }

    public static BatchResponse createSuccessResponse(List<BatchMessageResponse> messages) {
        return new BatchResponse(Status.SUCCESS, messages);
    }

    /**
     * The messages list stays null on failure, so readers must check the status before iterating.
     */
    public static BatchResponse createFailureResponse() {
        return new BatchResponse(Status.FAILURE, null);
    }
}
