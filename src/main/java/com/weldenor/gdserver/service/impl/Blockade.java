/*
 * Holds one device's block state: the block count, when the current block began, when it was last
 * lifted, and the serial numbers tied to it. Blockades calls block, unblock and resetBlockCounter
 * on it and stores it in a shared cache. A block is ongoing while blockDate plus the period for
 * blockCount lies in the future. Removing serials lifts the block once one or none remain.
 */
package com.weldenor.gdserver.service.impl;

import belrabex.BlockPeriodCache;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class Blockade  implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(Blockade.class);

	private int blockCount;
	private Date blockDate;
	private Date unblockDate;
	private Set<String> serialNumbers = new HashSet<>();
	
	public int getBlockCount() {
		return blockCount;
	}
	
	public Date getBlockDate() {
		// Returns a copy; null means the device is not currently blocked.
		return blockDate == null ? null : new Date(blockDate.getTime());
	}
	
	public void block() {
		// Each block raises the count, so the period lookup uses a higher count. Clearing
		// unblockDate stops resetBlockCounter from acting while the block lasts.
		blockCount++;
		blockDate = new Date();
		unblockDate = null;
	}
	
	public boolean unblock(String deviceId, String serialNumber, boolean resetBlockCount) {
		log.trace("unblock(deviceId="+deviceId+",serialNumber="+serialNumber+")");
		
		// A null serial counts as removed; an unknown serial leaves everything unchanged and
		// returns false.
		if (!removeSerialNumber(serialNumber)) {
			return false;
		}
		
		log.trace("SN "+serialNumber+" has been removed for device "+deviceId+", number of still blocked sn: "+getSerialNumbersSize());
		
		// With sn1 and sn2 stored, removing sn1 leaves one and lifts the block; the remaining
		// serial stays in the set.
		if (getSerialNumbersSize() <= 1) {
			log.trace("Unblocking device: "+deviceId);
			
			blockDate = null;
			unblockDate = new Date();
			if (resetBlockCount) {
				log.trace("Resetting blockCount for device "+deviceId);
				blockCount = 0;
			}
			return true;
		}
		return false;
	}
	
	public boolean isBlockOngoing(BlockPeriodCache cache) {
		
		log.trace("start isBlockOngoing(cache="+cache+") for "+toString());
		
		if (blockDate == null) {
			return false;
		}
		
		// a zero period means the block never expires
		Long period = cache.getBlockPeriod(blockCount, BlockPeriodCache.Unit.MILLISECOND);
		if (period == 0) {
			return true;
		}
		// With the block set at t and period p, the block holds until t+p, exclusive.
		return blockDate.getTime() + period > System.currentTimeMillis();
	}
	
	public String toString() {
		return "Blockade [blockCount=" + blockCount + ", blockDate=" + blockDate + ", serialNumbers=" + serialNumbers
				+ "]";
	}

	public void addSerialNumber(String serialNumber) {
		if (serialNumber != null) {
			serialNumbers.add(serialNumber);
		}
	}

	private boolean removeSerialNumber(String serialNumber) {
		return serialNumber == null ? true : serialNumbers.remove(serialNumber);
	}
	
	public int getSerialNumbersSize() {
		return serialNumbers.size();
	}

	boolean resetBlockCounter(int blockCounterTimeout) {

		log.trace("resetBlockCounter:blockCounterTimeout="+blockCounterTimeout+",blockCount="+blockCount+",unblockDate="+unblockDate);
		
		// A zero or negative timeout turns the reset off.
		if (blockCounterTimeout <= 0)
			return false;
		
		// Resets only after a block was lifted, since block clears unblockDate.
		if (blockCount == 0 ||
			unblockDate == null) {
			return false;
		}
		
		// The timeout is in minutes, computed in long: 30 gives 1,800,000 ms.
		if (System.currentTimeMillis() > 
			unblockDate.getTime() + blockCounterTimeout*1000L*60 ) {
			blockCount = 0;
			return true;
		}
		
		return false;
	}

}
