/*
 * Sends one MailNotification; send declares no checked exception.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.util.MailNotification;

public interface MailingService {

	void send(MailNotification mailNotification);

}
