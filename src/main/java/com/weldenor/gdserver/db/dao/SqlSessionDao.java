/*
 * Keeps device sessions in the clientsession table over JDBC, one row per MAC. Each public method
 * opens its own connection from the DataSource, runs one statement (store may run two) and closes
 * everything in finally through SqlUtil.close. Any SQLException is wrapped in SqlError, and a MAC
 * that matches more than one row raises DataAccessException. Both disconnected methods do nothing,
 * so the connected state is never written to the table. The bean only exists when
 * SqlSessionDaoConditional finds a dataSource bean.
 */
package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Repository;

@Repository
@Conditional(SqlSessionDaoConditional.class)
public class SqlSessionDao implements SessionDao
{
	private Logger log = Logger.getLogger(SqlSessionDao.class);
	
	@Autowired
	private DataSource dataSource;

	public void store(String mac, SessionEntity session)
	{
		log.trace("start store(session="+ session+ ")");
		
		// Works as update-then-insert. If no row has this MAC, update reports 0 rows changed and
		// create inserts a new row; otherwise the existing row is overwritten and no insert
		// happens.
		if (update(mac, session) == 0) {
			create(mac, session);
		}
	}

	/**
	 * Returns the JDBC update count, which is the number of rows whose mac matched.
	 */
	private int update(String mac, SessionEntity session)
	{
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			c = dataSource.getConnection();
			String query =
				"update clientsession " +
				"set public_ip=?, server_url=?, registered=? " +
				"where mac=?";
			ps = c.prepareStatement(query);
			
			// Works because the placeholders run public_ip, server_url, registered, mac, the same
			// order dematerializeSession binds and the insert in create lists.
			dematerializeSession(ps, session, mac);
			
			return ps.executeUpdate();
		}
		catch (SQLException ex) {
			throw new SqlError(ex);
		}
		finally {
			SqlUtil.close(rs, ps, c);
		}
	}

	private int create(String mac, SessionEntity session)
	{
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			c = dataSource.getConnection();
			String query =
				"insert into clientsession " +
				"(public_ip, server_url, registered, mac) " +
				"values (?, ?, ?, ?)";
			ps = c.prepareStatement(query);
			
			dematerializeSession(ps, session, mac);
			
			return ps.executeUpdate();
		}
		catch (SQLException ex) {
			throw new SqlError(ex);
		}
		finally {
			SqlUtil.close(rs, ps, c);
		}
	}

	/**
	 * Not used in this DAO
	 */
	public void disconnected(String mac, String serverUrl)
	{
	}

	/**
	 * Not used in this DAO
	 */
	public void disconnected(String serverUrl)
	{
	}

	/**
	 * Changes only the registered column; with no matching row nothing changes and no error is
	 * raised.
	 */
	public void registered(String mac, boolean registered)
	{
		log.trace("start registered(mac=" + mac + ", registered=" + registered + ")");
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			c = dataSource.getConnection();
			String query =
				"update clientsession " +
				"set registered = ? " +
				"where mac = ?";
			ps = c.prepareStatement(query);
			
			ps.setBoolean(1, registered);
			ps.setString(2, mac);

			ps.executeUpdate();
		}
		catch (SQLException ex) {
			throw new SqlError(ex);
		}
		finally {
			SqlUtil.close(rs, ps, c);
		}
	}
	
	/**
	 * Binds parameters 1 to 4 as public IP, server URL, registered flag and MAC. Both update and
	 * create rely on this order, so changing it means changing both queries.
	 */
	private void dematerializeSession(PreparedStatement ps, SessionEntity session, String mac) throws SQLException
	{
		int i = 0;
		i++; ps.setString(i, session.getPublicIp());
		i++; ps.setString(i, session.getServerUrl());
		i++; ps.setBoolean(i, session.isDeviceRegistered());
		i++; ps.setString(i, mac);
	}

	public SessionEntity get(String mac)
	{
		log.trace("start get(mac="+ mac+ ")");
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			c = dataSource.getConnection();
			ps = c.prepareStatement("select * from clientsession where mac = ?");
			ps.setString(1, mac);
			rs = ps.executeQuery();
			
			SessionEntity session = null;
			// At most one row is expected, and a second row throws. With no row, session stays
			// null and null is returned.
			if (rs.next()) {
				session = materializeSession(rs);
				if (rs.next()) {
					throw new DataAccessException(DataAccessException.ErrorCode.TOO_MANY_ENTITIES_FOUND);
				}
			}
			
			return session;
		}
		catch (SQLException ex) {
			throw new SqlError(ex);
		}
		finally {
			SqlUtil.close(rs, ps, c);
		}
	}
	
	/**
	 * Reads only public_ip, server_url and registered. The mac column is not copied into the
	 * entity, and nothing here sets the connected flag.
	 */
	private SessionEntity materializeSession(ResultSet rs) throws SQLException
	{
		SessionEntity session = new SessionEntity();
		
		session.setPublicIp(rs.getString("public_ip"));
		session.setServerUrl(rs.getString("server_url"));
		session.setRegistered(rs.getBoolean("registered"));
		
		return session;
	}

	public boolean isDeviceRegisterd(String mac)
	{
		log.trace("start isDeviceRegisterd(mac=" + mac + ")");
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			c = dataSource.getConnection();
			ps = c.prepareStatement("select registered from clientsession where mac = ?");
			ps.setString(1, mac);
			rs = ps.executeQuery();
			
			// Starts as false, so an unknown MAC reads as not registered.
			boolean registered = false;
			if (rs.next()) {
				registered = rs.getBoolean("registered");
				if (rs.next()) {
					throw new DataAccessException(DataAccessException.ErrorCode.TOO_MANY_ENTITIES_FOUND);
				}
			}
			
			return registered;
		}
		catch (SQLException ex) {
			throw new SqlError(ex);
		}
		finally {
			SqlUtil.close(rs, ps, c);
		}
	}

	public void remove(String mac)
	{
		log.trace("start remove(mac=" + mac + ")");
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			c = dataSource.getConnection();
			ps = c.prepareStatement("delete from clientsession where mac = ?");
			ps.setString(1, mac);
			
			// Deleting a MAC that has no row is not an error.
			ps.execute();
		}
		catch (SQLException ex) {
			throw new SqlError(ex);
		}
		finally {
			SqlUtil.close(rs, ps, c);
		}
	}

	public Collection<SessionEntity> getSessions()
	{
		log.trace("start getSessions()");
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<SessionEntity> sessions;
		
		try {
			c = dataSource.getConnection();
			ps = c.prepareStatement("select * from clientsession");
			rs = ps.executeQuery();
			
			// With no rows the result is an empty list, never null. The order is whatever the
			// database returns, since the query has no ORDER BY.
			sessions = new ArrayList<SessionEntity>();
			
			while (rs.next()) {
				sessions.add(materializeSession(rs));
			}
		}
		catch (SQLException ex) {
			throw new SqlError(ex);
		}
		finally {
			SqlUtil.close(rs, ps, c);
		}
		
		return sessions;
	}
}
