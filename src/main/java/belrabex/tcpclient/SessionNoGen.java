/*
 * Returns increasing session numbers from a shared counter, starting at 1.
 */
package belrabex.tcpclient;

import org.springframework.stereotype.Component;

@Component
public class SessionNoGen {

	private static long sessionNo = 0;

	public synchronized long generateSessionNo() {
		return ++sessionNo;
	}
}
