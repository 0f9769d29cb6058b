package com.weldenor.gdserver.util;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Subject and text of a notice mailed to the operators.
 */
@Data
@AllArgsConstructor
public class MailNotification {
	private String subject;
	private String text;
}
