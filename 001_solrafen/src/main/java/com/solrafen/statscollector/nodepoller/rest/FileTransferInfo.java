/*
 * Extends the per-file counters of FileTransferStatistics with start and end dates and a checksum
 * with its type, all stored as given.
 */
package com.solrafen.statscollector.nodepoller.rest;

import java.util.Date;

/**
 * File transfer information with dates and checksum
 *
 */
public class FileTransferInfo extends FileTransferStatistics {
	Date m_StartDate;
	Date m_EndDate;
	String m_Checksum;
	/**
	 * Kept as raw text; DataConversion turns it into a ChecksumType through
	 * ChecksumType.getChecksumType, while the checksum itself is copied unchanged.
	 */
	String m_ChecksumType;

	public Date getStartDate() {
		return m_StartDate;
	}
	
	public void setStartDate(Date p_StartDate) {
		m_StartDate = p_StartDate;
	}
	
	public Date getEndDate() {
		return m_EndDate;
	}
	
	public void setEndDate(Date p_EndDate) {
		m_EndDate = p_EndDate;
	}
	
	public String getChecksum() {
		return m_Checksum;
	}
	
	public void setChecksum(String p_Checksum) {
		m_Checksum = p_Checksum;
	}
	
	public String getChecksumType() {
		return m_ChecksumType;
	}
	
	public void setChecksumType(String p_ChecksumType) {
		m_ChecksumType = p_ChecksumType;
	}

	
}
