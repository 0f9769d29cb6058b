/*
 * Pairs a SessionEntity with the time this wrapper was built; createDate is set once in the
 * constructor and never changes afterwards, and toString prints both.
 */
package com.weldenor.gdserver.db.entity;

import java.util.Date;

public class PreparedSession {
	private SessionEntity sessionEntity;
	private Date createDate; 
	
	public PreparedSession (SessionEntity sessionEntity) {
		this.sessionEntity = sessionEntity;
		this.createDate = new Date();
	}
		

	public String toString() {
		return "PreparedSession[sessionEntity=" + sessionEntity + ",createDate=" + createDate + "]";
	}
	
	public SessionEntity getSessionEntity() {
		return sessionEntity;
	}

	public Date getCreateDate() {
		return createDate;
	}
	
}
