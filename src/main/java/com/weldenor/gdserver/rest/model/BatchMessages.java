package com.weldenor.gdserver.rest.model;

import java.util.List;

import lombok.Data;

/**
 * Batch received from the app server.
 */
@Data
public class BatchMessages {
    private String batchId;
    private List<BatchMessage> messages;
}
