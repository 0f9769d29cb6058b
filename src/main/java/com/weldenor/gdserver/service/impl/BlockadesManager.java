/*
 * Decides whether a session update for a device that is connected to this node should be accepted,
 * or whether it shows two devices reporting the same HA-ID. validateSession runs a chain of early
 * exits, each returning true. When a real change is left, it compares the live GatewayDevice with
 * the new session through areSame. A mismatch is recorded with Blockades and returns false. A
 * device whose session moves from this node's URL to another server is disconnected here with
 * reason RECONNECT. The helpers read only their arguments, the injected nodeUrl and the system
 * clock.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BlockadesManager {
  private final static Logger log = Logger.getLogger(BlockadesManager.class);
  /**
   * Keepalive window in milliseconds: 180000 ms is three minutes. deviceProbablyChangingIpAddress
   * uses it to decide whether a device seen recently is merely changing address.
   */
  public static final long GATEWAY_CLIENT_KEEPALIVE_TIMEOUT_MS = 180000L;

  @Autowired
  private GatewayDeviceConnection deviceConnection;
  @Autowired
  private Blockades blockades;
  /**
   * Compared with the server URLs in old and new sessions to tell whether a session belonged to
   * this node.
   */
  @Value("${GDConnection.restUrl}")
  private String nodeUrl;


  public void setDeviceConnection(GatewayDeviceConnection deviceConnection) {
      this.deviceConnection = deviceConnection;
  }

  public void setBlockades(Blockades blockades) {
      this.blockades = blockades;
  }


  /**
   * Checks if session data changes indicate duplicated HA-ID .
   * 
   * @return false if different HA-ID detected, true otherwise
   */
  public boolean validateSession(String deviceId, SessionEntity oldValue, SessionEntity newValue) {
      // A missing old session means a first connection, so there is nothing to compare and the
      // update is accepted.
      if (oldValue == null) {
          log.trace("Processing connecting a new device (" + deviceId + ")");
          return true;
      }

      // check if there is a device connected to this node

      GatewayDevice device = deviceConnection.findById(deviceId);
      // Without a live device on this node there is no serial number or IP to check against, so
      // the update is accepted.
      if (device == null) {
          log.trace("Device " + deviceId + " is not connected to this node...");
          return true;
      }

      // If either session is disconnected, the update cannot show two devices online at once, so
      // it is accepted.
      if (!oldValue.isDeviceConnected()) {
          log.trace("Old session of device " + deviceId + " is not connected...");
          return true;
      }

      if (!newValue.isDeviceConnected()) {
          log.trace("New session of device " + deviceId + " is not connected...");
          return true;
      }

      if (oldValue.equals(newValue)) {
          log.trace("Old and new sessions did not change, ignoring");
          return true;
      }

      // A change only in the registered flag says nothing about the device's identity, so it is
      // not checked further.
      if (onlyRegisteredChanged(oldValue, newValue)) {
          log.trace("Only registered changed, ignoring the event");
          return true;
      }

      if (!areSame(device, newValue)) {        
          log.info("Detected duplicated HA-ID: " + deviceId);

          // The block records both identities, the live device's serial and IP and the new
          // session's serial and IP. Returning here skips the server-switch check below.
          blockades.block(
                  deviceId,
                  device.getSerialNumber(),
                  device.getPublicIpAddress(),
                  newValue.getSerialNumber(),
                  newValue.getPublicIp());
          return false;
      }

      // Runs only after the identity check passed, so a device that moved to another server is
      // disconnected locally without being blocked.
      if (deviceSwitchedServers(oldValue, newValue)) {
      	log.info("Detected reconecting of device " + deviceId + " from " + 
      			oldValue.getServerUrl() + " to " + newValue.getServerUrl());
      	deviceConnection.deviceDisconnected(deviceId, "RECONNECT");
      }

      return true;
  }

  /** Checks if the session comes from the same public IP but with a different serial number */
  private boolean deviceWasSwapped(GatewayDevice device, SessionEntity newValue) {
	  // equals is called on the device's public IP, so that value must be non-null. The swap case
	  // needs two present serial numbers that differ.
	  return device.publicIpAddress.equals(newValue.getPublicIp()) &&
			 device.getSerialNumber() != null &&
			 newValue.getSerialNumber() != null &&
			 !device.getSerialNumber().equals(newValue.getSerialNumber());
  }
  
  private boolean deviceSwitchedServers(SessionEntity oldValue, SessionEntity newValue) {
  	// Calling equals on nodeUrl lets a null server URL in either session count as "not this node"
  	// instead of throwing.
  	return nodeUrl.equals(oldValue.getServerUrl()) &&
  			!nodeUrl.equals(newValue.getServerUrl());
  }
  
  private boolean onlyRegisteredChanged(SessionEntity oldValue, SessionEntity newValue) {
  	// True only when IPs, server URL, connection flag and a non-null serial all match but
  	// registered differs. For example, null versus TRUE counts as a change and two nulls do not.
  	// If both serials are null, this returns false, so the full check runs.
  	return oldValue.getPublicIp().equals(newValue.getPublicIp()) &&
  			oldValue.getLocalIp().equals(newValue.getLocalIp()) &&
  			oldValue.getServerUrl().equals(newValue.getServerUrl()) &&
  			Utils.equalsAndNotNull(oldValue.getSerialNumber(), newValue.getSerialNumber()) &&
  			oldValue.isDeviceConnected() == newValue.isDeviceConnected() &&
  			(oldValue.getRegistered() != null && newValue.getRegistered() != null ?
  					!oldValue.getRegistered().equals(newValue.getRegistered()) :
  					oldValue.getRegistered() != newValue.getRegistered()
  			 );
  }
  
  private boolean areSame(GatewayDevice device, SessionEntity session) {
  	// Same-IP swaps, upgrades and downgrades are exempt from blocking and are checked before any
  	// serial comparison.
  	if (deviceWasSwapped(device, session)) {
    	log.debug("Device has been swapped, will not block");
    	return true;	//do not block
    }
    
    if (deviceWasUpgraded(device, session)) {
    	log.debug("Device has been upgraded, will not block");
    	return true;	//do not block
    }
    
    if (deviceWasDowngraded(device, session)) {
    	log.debug("Device has been downgraded, will not block");
    	return true;	//do not block
    }
    
		// XOR is true when exactly one side has a serial number. After that exemption check, this
		// is treated as a duplicate.
		if ((device.getSerialNumber() == null) ^ (session.getSerialNumber() == null)) {
			log.debug("Device has serial number and new session does not (or other way round), assuming duplicate");
			return false;
		}
		
		// Both serials are non-null in this branch, so the device is the same exactly when they
		// are equal.
		if (device.getSerialNumber() != null) {
			log.trace(String.format("Comparing device and session serial numbers %s vs %s", 
					device.getSerialNumber(), session.getSerialNumber()));
			return Utils.equalsAndNotNull(device.getSerialNumber(), session.getSerialNumber());
		} else {
			//up to version 3.12 the serial number is not needed
			if (device.getPublicIpAddress().equals(session.getPublicIp())) {
				log.trace("No serial number, device and new session public IP addresses match, assuming the same device");
				return true;
			} else {
				// With no serials and different public IPs, the decision rests on how recently the
				// device sent a keepalive.
				return deviceProbablyChangingIpAddress(device);
			}
		}
  }

  private boolean deviceWasDowngraded(GatewayDevice device, SessionEntity session) {
    // Example: a device on version 3.13 or 4.0 that had a serial, on the same IP, whose new
    // session has no serial counts as downgraded. On version 3.12 it does not.
    return device.getPublicIpAddress().equals(session.getPublicIp()) && 
            device.getSerialNumber() != null &&
            session.getSerialNumber() == null &&
            ((device.getVersionMajor() > 3 || (device.getVersionMajor() == 3 && device.getVersionMinor() >= 13)));
}

  private boolean deviceWasUpgraded(GatewayDevice device, SessionEntity session) {
    // The mirror of the downgrade case. For example, a device on version 3.12 without a serial
    // whose new session from the same IP carries one counts as upgraded.
    return device.getPublicIpAddress().equals(session.getPublicIp()) && 
            device.getSerialNumber() == null &&
            session.getSerialNumber() != null &&
            ((device.getVersionMajor() < 3 || (device.getVersionMajor() == 3 && device.getVersionMinor() < 13)));
}
  
  private boolean deviceProbablyChangingIpAddress(GatewayDevice device) {
  	log.warn("deviceProbablyChangingIpAddress(mac=" + device.getMac() +
  			",sn=" + device.getSerialNumber() +
  			",publicIp=" + device.getPublicIpAddress());
  	
  	// Example: a last keepalive 100 s ago gives 100000 ≤ 180000, so the device counts as the same.
  	// At 200 s the result is false and the device is blocked.
  	long timeFromLastAlive = System.currentTimeMillis() - device.getLastAlive();
  	boolean result = timeFromLastAlive <= GATEWAY_CLIENT_KEEPALIVE_TIMEOUT_MS;
    
  	log.warn("deviceProbablyChangingIpAddress:" + timeFromLastAlive +
  			"<=" + GATEWAY_CLIENT_KEEPALIVE_TIMEOUT_MS + 
  			",result=" + result);
  	return result;
  }
}
