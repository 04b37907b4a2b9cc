package com.solrafen.statscollector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * An installation folder for a test: etc/persistence.xml and dbscripts/ of this checkout, its
 * own keystore and settings, and a test database on the local MariaDB.
 */
public final class TestInstallation
{
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/";
    /** The system properties before any test: -D arguments of earlier tests are dropped. */
    private static final Properties SYSTEM_PROPERTIES = (Properties)System.getProperties().clone();

    private TestInstallation()
    {
    }

    /** Points installation.dir and statscollector.db.database at a new folder and the database. */
    public static File create(String p_Database) throws Exception
    {
        File dir = Files.createTempDirectory("sc-install").toFile();
        new File(dir, "etc").mkdirs();
        for(String name : new String[] {"persistence.xml", "stats-collector.properties"})
        {
            Files.copy(new File("etc", name).toPath(), new File(dir, "etc/" + name).toPath());
        }
        File scripts = new File(dir, "dbscripts/mysql");
        scripts.mkdirs();
        for(File f : new File("dbscripts/mysql").listFiles())
        {
            Files.copy(f.toPath(), new File(scripts, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperties((Properties)SYSTEM_PROPERTIES.clone());
        System.setProperty("installation.dir", dir.getPath());
        System.setProperty("statscollector.db.host", "127.0.0.1");
        System.setProperty("statscollector.db.port", "3306");
        System.setProperty("statscollector.db.database", p_Database);
        System.setProperty("statscollector.disable.stdio_redirect", "true");
        System.setProperty("deadlock.action", "CONTINUE");
        System.setProperty("threaddump.enabled", "false");
        sql(null, "drop database if exists " + p_Database);
        return dir;
    }

    public static void sql(String p_Database, String... p_Statements) throws Exception
    {
        try(Connection c = DriverManager.getConnection(URL + (p_Database == null ? "" : p_Database), "root", "");
            Statement st = c.createStatement())
        {
            for(String s : p_Statements) st.execute(s);
        }
    }

    /** Waits up to 20 seconds for the query to give the value. */
    public static void await(String p_Database, String p_Query, String p_Value) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        String value;
        while(!Objects.equals(p_Value, value = query(p_Database, p_Query)) && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        assertEquals(p_Query, p_Value, value);
    }

    /** The first column of the first row, or null. */
    public static String query(String p_Database, String p_Query) throws Exception
    {
        try(Connection c = DriverManager.getConnection(URL + p_Database, "root", "");
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery(p_Query))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
