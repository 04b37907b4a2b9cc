/*
 * Carries optional criteria for narrowing a file transfer query, on top of the session criteria
 * inherited from SessionFilter: local ids, transfer status strings, file paths, a file name filter
 * string, and bounds on transfer start and end dates. It holds no logic of its own, and each field
 * stays null until its setter is called.
 */
package com.solrafen.statscollector.nodepoller.rest;

import java.util.ArrayList;
import java.util.Date;

/**
 * Filter to limit the returned file transfer result set.
 * 
 */
public class FileTransferFilter extends SessionFilter{
    /**
     * The fields have no access modifier, so code in this package can read them without the
     * getters; the setters store the given lists by reference and make no copy.
     */
    ArrayList<Long> m_LocalIds;
    ArrayList<String> m_TransferStatuses;
    ArrayList<String> m_Filepaths;
    String m_FilenameFilter;
    /**
     * Dates come in min/max pairs for transfer start and for transfer end, and nothing here checks
     * one bound against its partner, so a min later than its max is kept as given.
     */
    Date m_MinTransferStartDate;
    Date m_MaxTransferStartDate;
    Date m_MinTransferEndDate;
    Date m_MaxTransferEndDate;

	/**
	 * Returns the stored list itself, so any change the caller makes to it also changes this
	 * filter.
	 */
	public ArrayList<Long> getLocalIds() {
		return m_LocalIds;
	}
	
	public void setLocalIds(ArrayList<Long> p_LocalIds) {
		m_LocalIds = p_LocalIds;
	}
	
	public ArrayList<String> getTransferStatuses() {
		return m_TransferStatuses;
	}
	
	public void setTransferStatuses(ArrayList<String> p_TransferStatuses) {
		m_TransferStatuses = p_TransferStatuses;
	}
	
	public ArrayList<String> getFilepaths() {
		return m_Filepaths;
	}
	
	public void setFilepaths(ArrayList<String> p_Filepaths) {
		m_Filepaths = p_Filepaths;
	}
	
	public String getFilenameFilter() {
		return m_FilenameFilter;
	}
	
	public void setFilenameFilter(String p_FilenameFilter) {
		m_FilenameFilter = p_FilenameFilter;
	}
	
	public Date getMinTransferStartDate() {
		return m_MinTransferStartDate;
	}
	
	public void setMinTransferStartDate(Date p_MinTransferStartDate) {
		m_MinTransferStartDate = p_MinTransferStartDate;
	}
	
	public Date getMaxTransferStartDate() {
		return m_MaxTransferStartDate;
	}
	
	public void setMaxTransferStartDate(Date p_MaxTransferStartDate) {
		m_MaxTransferStartDate = p_MaxTransferStartDate;
	}

	public Date getMinTransferEndDate() {
		return m_MinTransferEndDate;
	}

	public void setMinTransferEndDate(Date p_MinTransferEndDate) {
		m_MinTransferEndDate = p_MinTransferEndDate;
	}

	public Date getMaxTransferEndDate() {
		return m_MaxTransferEndDate;
	}

	public void setMaxTransferEndDate(Date p_MaxTransferEndDate) {
		m_MaxTransferEndDate = p_MaxTransferEndDate;
	}   
    
    
}
