/*
 * Tests session storage at two levels. SqlSessionDao is wired alone in a small Spring context over
 * an in-memory H2 database loaded with the shipped schema.sql, and its store, registered and
 * lookup calls are checked on one MAC. SessionEntity's server URL handling is checked directly.
 * Against the shared node, a session stored through DaoFactory that names another node's URL makes
 * the node answer that device's REST call with REDIRECT instead of its own state.
 */
package com.weldenor.gdserver;

import static com.weldenor.gdserver.TestNode.device;
import static com.weldenor.gdserver.TestNode.get;
import static com.weldenor.gdserver.TestNode.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.google.gson.JsonObject;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SqlSessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;

import standin.GatewayDeviceStandIn;

/**
 * Session storage: the SQL DAO on the shipped schema, and routing a device's REST calls to the node
 * its session names.
 */
class SessionStorageTest {

    @Test
    void sqlDaoStoresSessionsInClientsession() throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        // PostgreSQL mode runs the schema as written; DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive after the schema connection closes, so the DAO sees the tables.
        h2.setURL("jdbc:h2:mem:sessions;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (Connection connection = h2.getConnection()) {
            connection.createStatement().execute(Files.readString(Paths.get("src/main/resources/schema.sql")));
        }
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The data source is registered before refresh so SqlSessionDao can be wired with it.
            context.registerBean("dataSource", DataSource.class, () -> h2);
            context.register(SqlSessionDao.class);
            context.refresh();
            SqlSessionDao dao = context.getBean(SqlSessionDao.class);

            dao.store("00:77:00:00:00:01", new SessionEntity("10.0.0.1", "192.168.0.2", "http://127.0.0.1:18080", null, "SN1"));
            // A session stored with null as the fourth argument reads as unregistered.
            assertFalse(dao.isDeviceRegisterd("00:77:00:00:00:01"));
            dao.registered("00:77:00:00:00:01", true);
            assertTrue(dao.isDeviceRegisterd("00:77:00:00:00:01"));
            // Storing again for the same MAC replaces the row: the new public IP and server URL
            // win, and there is still one session.
            dao.store("00:77:00:00:00:01", new SessionEntity("10.0.0.9", null, "http://127.0.0.2:18180", true, null));
            SessionEntity stored = dao.get("00:77:00:00:00:01");
            assertEquals("10.0.0.9", stored.getPublicIp());
            assertEquals("http://127.0.0.2:18180", stored.getServerUrl());
            assertEquals(1, dao.getSessions().size());
            // A MAC with no row gives null, not an exception.
            assertNull(dao.get("00:77:00:00:00:02"));
        }
    }

    @Test
    void serverUrlKeepsItsDefaultPortAndRefusesAnUnknownHost() throws Exception {
        // A missing port becomes the scheme's default (80 for http, 443 for https), and a trailing
        // slash is dropped.
        assertEquals("http://127.0.0.1:80", new SessionEntity(null, null, "http://127.0.0.1", true, null).getServerUrl());
        assertEquals("https://127.0.0.1:443", new SessionEntity(null, null, "https://127.0.0.1/", true, null).getServerUrl());
        // A URL with no scheme is given http.
        assertEquals("http://127.0.0.1:18080", new SessionEntity(null, null, "//127.0.0.1:18080", true, null).getServerUrl());
        // A host ending in .invalid never resolves, so the constructor refuses it.
        assertThrows(IllegalArgumentException.class, () -> new SessionEntity(null, null, "http://no-such-host.invalid:18080", true, null));
    }

    @Test
    void deviceCallsAreRoutedToTheNodeHoldingTheSession() throws Exception {
        // No BeforeAll here, since only this test needs the shared node.
        TestNode.start();
        String otherNode = "http://127.0.0.2:18180";
        TestNode.bean(DaoFactory.class).getSessionDao().store("00:77:00:00:00:03",
                new SessionEntity("10.0.0.3", "192.168.0.3", otherNode, true, null));
        JsonObject redirect = get("/device/00:77:00:00:00:03");
        assertEquals("REDIRECT", status(redirect));
        assertEquals(otherNode, redirect.get("serverUrl").getAsString());

        GatewayDeviceStandIn device = device("00:77:00:00:00:04");
        assertEquals("SUCCESS", status(get("/device/00:77:00:00:00:04")));
        device.disconnect();
        // After the disconnect the node may take a moment to drop the session, so the status is
        // polled up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !"CLUSTER_NOT_CONNECTED".equals(status(get("/device/00:77:00:00:00:04"))); i++) {
            Thread.sleep(100);
        }
        assertEquals("CLUSTER_NOT_CONNECTED", status(get("/device/00:77:00:00:00:04")));
        // Once the stored session names the other node, the same MAC is redirected there.
        TestNode.bean(DaoFactory.class).getSessionDao().store("00:77:00:00:00:04",
                new SessionEntity("10.0.0.4", "192.168.0.4", otherNode, true, null));
        assertEquals(otherNode, get("/device/00:77:00:00:00:04").get("serverUrl").getAsString());
    }
}
