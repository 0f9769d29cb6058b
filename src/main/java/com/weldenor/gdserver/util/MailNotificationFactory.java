/*
 * Builds MailNotification subject and body pairs for blockade events by filling
 * MailNotificationModel templates with String.format. Each method picks one template and passes
 * its arguments in the order the placeholders expect. The subject always takes the HA-ID as its
 * single argument. Only createBlockedNotification turns dates into text.
 */
package com.weldenor.gdserver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class MailNotificationFactory {
	
	public MailNotification createUnblockedWithNewHaidNotification(String deviceId, String newDeviceId, String serialNumber) {
		
		// When the device returns with a different HA-ID, the subject names the old one and the
		// body lists the old one, the new one and the serial number. When the HA-ID is unchanged,
		// the method falls through to the release-SN notice for newDeviceId.
		if(!deviceId.equals(newDeviceId)) {
			MailNotificationModel notificationModel = MailNotificationModel.UNBLOCKED_NEW_HAID;
			String unblockedMessageText = String.format(notificationModel.getMessage(), 
					deviceId, newDeviceId, serialNumber);
			String unblockedMessageSubject = String.format(notificationModel.getSubject(), deviceId);
			return new MailNotification(unblockedMessageSubject, unblockedMessageText);
		}
		
		return createUnblockedNotification(newDeviceId, serialNumber);
	}

	public MailNotification createForcedUnblockNotification(String deviceId) {
		MailNotificationModel notificationModel = MailNotificationModel.FORCED_UNBLOCK;
		String unblockedMessageText = String.format(notificationModel.getMessage(),
				deviceId);
		String unblockedMessageSubject = String.format(notificationModel.getSubject(), deviceId);
		return new MailNotification(unblockedMessageSubject, unblockedMessageText);
	}
	
	public MailNotification createUnblockedInKeepaliveNotification(String deviceId, String serialNumber) {
		MailNotificationModel notificationModel = MailNotificationModel.UNBLOCKED_IN_KEEPALIVE;
		String unblockedMessageText = String.format(notificationModel.getMessage(), 
				deviceId, serialNumber);
		String unblockedMessageSubject = String.format(notificationModel.getSubject(), deviceId);
		return new MailNotification(unblockedMessageSubject, unblockedMessageText);
	}
	
	public MailNotification createUnblockedNotification(String newDeviceId, String serialNumber) {
		MailNotificationModel notificationModel = MailNotificationModel.UNBLOCKED_RELEASE_SN;
		String unblockedMessageText = String.format(notificationModel.getMessage(), 
				newDeviceId, serialNumber);
		String unblockedMessageSubject = String.format(notificationModel.getSubject(), newDeviceId);
		return new MailNotification(unblockedMessageSubject, unblockedMessageText);
	}
	
	public MailNotification createBlockedNotification(String haId, int blockCount, Date blockDate, Date unblockDate, String sn1, String ip1, String sn2, String ip2) {
		MailNotificationModel notificationModel = MailNotificationModel.BLOCKED;
		String blockDateString = formatDate(blockDate);
		// A missing unblock date reads no expiration date, while a missing block date becomes an
		// empty string through formatDate.
		String unblockDateString =  unblockDate == null ? "no expiration date" : formatDate(unblockDate);
		// blockCount fills the Blockade index line, and %s prints the int as plain decimal digits.
		String blockedMessageText = String.format(notificationModel.message, 
				haId, blockCount, blockDateString, unblockDateString, sn1, ip1, sn2, ip2);
		String blockedMessageSubject = String.format(notificationModel.getSubject(), haId);
		return new MailNotification(blockedMessageSubject, blockedMessageText);
	}

	private String formatDate(Date date) {
		// A new SimpleDateFormat per call means no instance is shared between threads; it uses a
		// 24-hour clock in the JVM's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		return date == null ? "" : dateFormat.format(date);
	}

}
