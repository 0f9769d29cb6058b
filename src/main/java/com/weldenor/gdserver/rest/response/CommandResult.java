/*
 * Lombok data holder for a command's text output and status code.
 */
package com.weldenor.gdserver.rest.response;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data @AllArgsConstructor
public class CommandResult {
    private String output;
    private int statusCode;
}
