/*
 * Holds the subject and body templates for blockade notification mails, which
 * MailNotificationFactory fills with String.format. Every subject has one %s for the HA-ID. The
 * bodies of the five constants take eight, three, two, two and one arguments in declaration order.
 * The factory must pass the values in the order of the labelled lines.
 */
package com.weldenor.gdserver.util;

enum MailNotificationModel {
	/**
	 * Blockade index receives the block count, and the two device lines pair each serial number
	 * with its public IP.
	 */
	BLOCKED("BLOCKED: Duplicated HA-ID detected: %s", 
			"Detected duplicated HA-ID.\n" + 
			"HA-ID: %s\n" + 
			"Blockade index: %s\n" + 
            "Blockade date: %s\n" + 
			"Blockade expiry date: %s\n" + 
			"Device 1 SN: %s\n" + 
			"Device 1 public IP: %s\n" + 
			"Device 2 SN: %s\n" + 
			"Device 2 public IP: %s\n"),
	UNBLOCKED_NEW_HAID("UNBLOCKED: Duplicated HA-ID detected: %s",
			"HA-ID has been unblocked.\n" +
                    "Unblock cause: device reconnected with different HA-ID\n" + 
                    "Old HA-ID: %s\n" +
                    "New HA-ID: %s\n" +
                    "SN: %s"),
	UNBLOCKED_RELEASE_SN("UNBLOCKED: Duplicated HA-ID detected: %s",
			"HA-ID has been unblocked.\n" +
                    "Unblock cause: automatic unblocking mechanism (releasing SN from non-active blockade)\n" + 
                    "HA-ID: %s\n" +
					"SN: %s"),
	UNBLOCKED_IN_KEEPALIVE("UNBLOCKED: Duplicated HA-ID detected: %s",
			"HA-ID has been unblocked.\n" +
                    "Unblock cause: keep-alive mechanism\n" + 
                    "HA-ID: %s\n" +
					"SN: %s"),
	FORCED_UNBLOCK("UNBLOCKED: Duplicated HA-ID detected: %s",
			"HA-ID has been unblocked.\n" +
                    "Unblock cause: forced unblock (via admin API)\n" + 
                    "HA-ID: %s");

	/**
	 * Package-private; createBlockedNotification reads message directly instead of calling
	 * getMessage.
	 */
	String subject;
	String message;	
	
	MailNotificationModel(String subject, String message) {
		this.subject = subject;
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}
	
}
