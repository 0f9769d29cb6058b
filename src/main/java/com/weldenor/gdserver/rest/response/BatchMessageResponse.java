/*
 * Per-message outcome inside a batch, pairing a message id with its status; toString also prints
 * the base fields.
 */
package com.weldenor.gdserver.rest.response;

import lombok.Getter;
import lombok.ToString;

@Getter @ToString(callSuper = true)
public class BatchMessageResponse extends Response {
    private String messageId;

    public BatchMessageResponse(String messageId, Status status) {
        super(status);
        this.messageId = messageId;
    }
}
