/*
 * Keeps per-device blockades in a map from SharedCache and attaches an event listener to it, which
 * needs the map to be an Infinispan Cache. Each state change mutates a Blockade and then writes it
 * back with put or replace. Writing back sends the new state through the cache, and mail goes out
 * for blocks and lifted blocks. initialize must run before any other method, because it fills
 * blockades.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.service.MailingService;
import com.weldenor.gdserver.util.BlockadesEventListener;
import com.weldenor.gdserver.util.MailNotification;
import com.weldenor.gdserver.util.MailNotificationFactory;
import com.weldenor.util.SharedCache;

import belrabex.BlockPeriodCache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.infinispan.Cache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Blockades {

	private static Logger log = Logger.getLogger(Blockades.class);

	private SharedCache sharedCache;
	private ConcurrentMap<String, Blockade> blockades; // Blockade - deviceId
	private BlockPeriodCache blockPeriodCache;
	/**
	 * In minutes. The default 0 makes resetBlockCounter do nothing.
	 */
	private Integer blockCounterTimeout;

	private BlockadesEventListener blockadesEventListener;
	private MailingService mailingService;
	private MailNotificationFactory mailNotificationFactory;

	@Autowired
	@Required
	public void setSharedCache(SharedCache sharedCache) {
		this.sharedCache = sharedCache;
	}

	@Autowired
	@Required
	public void setBlockadesEventListener(BlockadesEventListener blockadesEventListener) {
		this.blockadesEventListener = blockadesEventListener;
	}

	@Autowired
	@Required
	public void setBlockPeriodCache(BlockPeriodCache blockPeriodCache) {
		this.blockPeriodCache = blockPeriodCache;
	}

	@Value("${security.blockCounterTimeout:0}")
	public void setBlockCounterTimeout(Integer blockCounterTimeout) {
		this.blockCounterTimeout = blockCounterTimeout;
	}

	@Autowired
	public void setMailingService(MailingService mailingService) {
		// Not marked required, yet block, unblock, unblockForce and releaseSerialNumber all send
		// mail through it.
		this.mailingService = mailingService;
	}

	@Autowired
	public void setMailNotificationFactory(MailNotificationFactory mailNotificationFactory) {
		this.mailNotificationFactory = mailNotificationFactory;
	}

	@PostConstruct
	public void initialize() {
		// The cast throws ClassCastException if the shared map is not an Infinispan Cache.
		blockades = sharedCache.getMap("blockades");
		((Cache<String, Blockade>) blockades).addListener(blockadesEventListener);
	}

	public Blockade block(String deviceId, String sn1, String ip1, String sn2, String ip2) {

		log.trace("start block(deviceId=" + deviceId + ")");

		Blockade blockade = blockades.get(deviceId);
		if (blockade == null) {
			blockade = new Blockade();
		} else {
			// A block still in force is returned as it is, with no count increase and no mail.
			if (isBlockOngoing(deviceId)) {
				return blockade;
			}
		}

		// With count 3, a 30 minute timeout and an unblock 40 minutes ago, the count drops to 0
		// and block then makes it 1, so the shortest period applies again.
		if (blockade.resetBlockCounter(blockCounterTimeout)) {
			log.debug("BlockCounter for deviceId=" + deviceId + " was reseted (blockCounterTimeout="
					+ blockCounterTimeout + ")");
		}

		blockade.block();
		blockade.addSerialNumber(sn1);
		blockade.addSerialNumber(sn2);
		// Put after mutating, so the cache holds the new state.
		blockades.put(deviceId, blockade);
		// blocking done

		// send email info
		MailNotification blockedNotification = mailNotificationFactory.createBlockedNotification(deviceId,
				blockade.getBlockCount(), blockade.getBlockDate(),
				getBlockadeExpiryDate(blockade),
				sn1, ip1, sn2, ip2);
		// The expiry date is null for a block whose period is zero.
		mailingService.send(blockedNotification);

		return blockade;
	}

	public Blockade get(String deviceId) {
		// Null when the device has no entry.
		return blockades.get(deviceId);
	}

	public void unblock(String deviceId, String serialNumber,boolean resetBlockCount) {
		log.trace("start unblock(deviceId="+deviceId+",serialNumber="+serialNumber+")");

		Blockade blockade = blockades.get(deviceId);
		if (blockade == null) {
			log.warn("Trying to unblock non-blockaded device:" + deviceId);
			return;
		}

		// Mail goes out only when the block is actually lifted. The replace below still stores a
		// removed serial, unless a force unblock removed the entry meanwhile.
		if (blockade.unblock(deviceId, serialNumber,resetBlockCount)) {
			// send email info
			MailNotification unblockedNotification = mailNotificationFactory.createUnblockedInKeepaliveNotification(
					deviceId, serialNumber);
			mailingService.send(unblockedNotification);
		}
		blockades.replace(deviceId, blockade);

	}

	public boolean unblockForce(String deviceId) {
		// in order to do force unblock we just forget about blockade (remove from cache)
		Blockade blockade = blockades.remove(deviceId);

		// send email info
		MailNotification unblockNotification = mailNotificationFactory.createForcedUnblockNotification(deviceId);
		// Mail is sent even when no entry existed; the return value says whether one was removed.
		mailingService.send(unblockNotification);

		return (blockade != null);
	}

	public boolean isBlocked(String deviceId) {
		Blockade blockade = blockades.get(deviceId);
		// Checks only blockDate, so an expired block that was never lifted still counts, unlike
		// isBlockOngoing.
		return (blockade != null && blockade.getBlockDate() != null);
	}

	public boolean isBlockOngoing(String deviceId) {
		log.trace("start isBlockOngoing(deviceId="+deviceId+")");
		
		Blockade blockade = blockades.get(deviceId);
		return (blockade != null && blockade.isBlockOngoing(blockPeriodCache));
	}
	
	public Map<String, Blockade> getActiveBlockades() {
		
		log.trace("start getActiveBlockades()");
		
		// A new map holding the same Blockade objects, so the caller can iterate it while the
		// cache changes.
		Map<String, Blockade> blocked = new HashMap<>();
		for (Map.Entry<String, Blockade> entry : blockades.entrySet()) {
			if (entry.getValue().getBlockDate() != null) {
				blocked.put(entry.getKey(), entry.getValue());
			}
		}
		
		return blocked;
	}

	/**
	 * A serial that appears under newDeviceId is removed from every active blockade. Each one still
	 * in the map is written back, whether or not it was lifted; one removed meanwhile stays removed.
	 */
	public void releaseSerialNumber(String newDeviceId, String serialNumber) {
		
		Map<String, Blockade> activeBlockades = getActiveBlockades();
		for (Map.Entry<String, Blockade> entry : activeBlockades.entrySet()) {
			String deviceId = entry.getKey();
			Blockade blockade = entry.getValue();
			// newDeviceId only feeds the log, and false keeps the block count for later period
			// lookups.
			if (blockade.unblock(newDeviceId, serialNumber,false)) {
				// send email info
				MailNotification unblockedNotification = mailNotificationFactory.createUnblockedWithNewHaidNotification(
						deviceId,
						newDeviceId,
						serialNumber);
				mailingService.send(unblockedNotification);
			}
			blockades.replace(deviceId, blockade);
		}
	}
	
	private Date getBlockadeExpiryDate(Blockade blockade) {
		
		// Called right after block, so getBlockDate is not null below.
		long period = blockPeriodCache.getBlockPeriod(blockade.getBlockCount(), BlockPeriodCache.Unit.MILLISECOND);
		
		return period == 0 ? null : new Date(blockade.getBlockDate().getTime() + period);
	}

}
