/*
 * Plain mutable record pairing an identifier with a server address and a server type, both kept as
 * unchecked strings.
 */
package com.solrafen.statscollector.data;

public class Configurations {

    private long m_ID;

    private String m_ServerAddress;
    private String m_ServerType;

    public long getID() {
        return m_ID;
    }

    public void setID(long p_ID) {
        m_ID = p_ID;
    }

    public String getServerAddress() {
        return m_ServerAddress;
    }

    public void setServerAddress(String p_ServerAddress) {
        m_ServerAddress = p_ServerAddress;
    }

    public String getServerType() {
        return m_ServerType;
    }

    public void setServerType(String p_ServerType) {
        m_ServerType = p_ServerType;
    }

    @Override
    public String toString() {
        // Prints all three fields; a null address or type appears as the text null.
        return "id [" + m_ID + "] server address [" + m_ServerAddress + "] server type [" + m_ServerType + "]";
    }

}
