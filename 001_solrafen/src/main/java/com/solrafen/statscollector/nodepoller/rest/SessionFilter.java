/*
 * Plain mutable bean holding the values of a session query: lists of session ids, statuses,
 * addresses, cookies, transfer ids, keys and users, bounds on session start and end dates, a
 * cookie filter, a direction, a result cap and an iteration token. Every field is an object type
 * left null until its setter runs, and each getter hands back exactly the reference its setter
 * stored. It implements the nodepoller SessionFilter interface, and SessionFilterMessage wraps it.
 */
package com.solrafen.statscollector.nodepoller.rest;

import java.util.ArrayList;
import java.util.Date;

/**
 * The implemented interface has the same simple name as this class, so it is written fully
 * qualified to avoid a clash.
 */
public class SessionFilter
        implements com.solrafen.statscollector.nodepoller.SessionFilter
{
    /**
     * Fields are package-private, so code in this package can read or set them without going
     * through the accessors.
     */
    String m_IterationToken;
    /**
     * Boxed Long and Boolean let these values stay null, which is distinct from 0 or false.
     */
    Long m_MaxResult;
    ArrayList<String> m_SessionUUIDs;
    ArrayList<String> m_SessionStatuses;
    ArrayList<String> m_ServerAddresses;
    ArrayList<String> m_ClientAddresses;
    ArrayList<String> m_Cookies;
    String m_CookieFilter;
    ArrayList<String> m_TransferIds;
    String m_Direction;
    /**
     * Dates are kept by reference like the lists, so a caller that later mutates a Date it passed
     * in also changes this filter.
     */
    Date m_MinSessionStartDate;
    Date m_MaxSessionStartDate;
    Date m_MinSessionEndDate;
    Date m_MaxSessionEndDate;
    ArrayList<String> m_PrivateKeys;
    Boolean m_LastSessionOnly;
    ArrayList<String> m_Users;

    public String getIterationToken()
    {
        return m_IterationToken;
    }
    public void setIterationToken(String p_IterationToken)
    {
        this.m_IterationToken = p_IterationToken;
    }
    public Long getMaxResult()
    {
        return m_MaxResult;
    }
    public void setMaxResult(Long p_MaxResult)
    {
        this.m_MaxResult = p_MaxResult;
    }
    public ArrayList<String> getSessionUUIDs()
    {
        return m_SessionUUIDs;
    }
    /**
     * Stores the caller's list itself, not a copy; later changes to that list show through
     * getSessionUUIDs, and the same holds for every list setter here.
     */
    public void setSessionUUIDs(ArrayList<String> p_SessionUUIDs)
    {
        this.m_SessionUUIDs = p_SessionUUIDs;
    }
    public ArrayList<String> getSessionStatuses()
    {
        return m_SessionStatuses;
    }
    public void setSessionStatuses(ArrayList<String> p_SessionStatuses)
    {
        this.m_SessionStatuses = p_SessionStatuses;
    }
    public ArrayList<String> getServerAddresses()
    {
        return m_ServerAddresses;
    }
    public void setServerAddresses(ArrayList<String> p_ServerAddresses)
    {
        this.m_ServerAddresses = p_ServerAddresses;
    }
    public ArrayList<String> getClientAddresses()
    {
        return m_ClientAddresses;
    }
    public void setClientAddresses(ArrayList<String> p_ClientAddresses)
    {
        this.m_ClientAddresses = p_ClientAddresses;
    }
    public ArrayList<String> getCookies()
    {
        return m_Cookies;
    }
    public void setCookies(ArrayList<String> p_Cookies)
    {
        this.m_Cookies = p_Cookies;
    }
    @Override
    public String getCookieFilter()
    {
        return m_CookieFilter;
    }
    @Override
    public void setCookieFilter(String p_CookieFilter)
    {
        this.m_CookieFilter = p_CookieFilter;
    }
    public ArrayList<String> getTransferIds()
    {
        return m_TransferIds;
    }
    public void setTransferIds(ArrayList<String> p_TransferIds)
    {
        this.m_TransferIds = p_TransferIds;
    }
    public String getDirection()
    {
        return m_Direction;
    }
    public void setDirection(String p_Direction)
    {
        this.m_Direction = p_Direction;
    }
    public Date getMinSessionStartDate()
    {
        return m_MinSessionStartDate;
    }
    public void setMinSessionStartDate(Date p_MinSessionStartDate)
    {
        this.m_MinSessionStartDate = p_MinSessionStartDate;
    }
    public Date getMaxSessionStartDate()
    {
        return m_MaxSessionStartDate;
    }
    public void setMaxSessionStartDate(Date p_MaxSessionStartDate)
    {
        this.m_MaxSessionStartDate = p_MaxSessionStartDate;
    }
    public Date getMinSessionEndDate()
    {
        return m_MinSessionEndDate;
    }
    public void setMinSessionEndDate(Date p_MinSessionEndDate)
    {
        this.m_MinSessionEndDate = p_MinSessionEndDate;
    }
    public Date getMaxSessionEndDate()
    {
        return m_MaxSessionEndDate;
    }
    public void setMaxSessionEndDate(Date p_MaxSessionEndDate)
    {
        this.m_MaxSessionEndDate = p_MaxSessionEndDate;
    }
    public ArrayList<String> getPrivateKeys()
    {
        return m_PrivateKeys;
    }
    public void setPrivateKeys(ArrayList<String> p_PrivateKeys)
    {
        this.m_PrivateKeys = p_PrivateKeys;
    }
    /**
     * Returns the boxed value, so unboxing it in a condition throws when it was never set.
     */
    public Boolean getLastSessionOnly()
    {
        return m_LastSessionOnly;
    }
    public void setLastSessionOnly(Boolean p_LastSessionOnly)
    {
        this.m_LastSessionOnly = p_LastSessionOnly;
    }
    public ArrayList<String> getUsers()
    {
        return m_Users;
    }

    public void setUsers(ArrayList<String> p_Users)
    {
        this.m_Users = p_Users;
    }
}
