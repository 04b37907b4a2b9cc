/*
 * Adds a status text, error details and byte counters for one file to the identifying key fields,
 * each stored as given through its accessor.
 */
package com.solrafen.statscollector.nodepoller.rest;

/**
 * File transfer status and byte counters
 *
 */
public class FileTransferStatistics extends FileTransferKey {
	/**
	 * Raw status text; DataConversion maps it through FileStatus.getFileStatus and then counts the
	 * file as active or completed.
	 */
	String m_Status;
	int m_ErrorCode;
	String m_ErrorDescription;
	/**
	 * DataConversion lets a later record replace an earlier one for the same file only when its
	 * start offset differs from this size and its bytes written are higher; with size 100 and
	 * start offset 100, the record never replaces anything.
	 */
	long m_Size;
	long m_StartOffset;
	long m_BytesWritten;
	long m_BytesContiguous;
	long m_BytesLost;
	long m_Elapsed;
	/**
	 * Copied over unchanged; when a duplicate record in the same session is in validation, it
	 * overwrites this value on the kept entry along with the status.
	 */
	long m_BytesProcessed;
	
	public String getStatus() {
		return m_Status;
	}
	
	public void setStatus(String p_Status) {
		m_Status = p_Status;
	}
	
	public int getErrorCode() {
		return m_ErrorCode;
	}
	
	public void setErrorCode(int p_ErrorCode) {
		m_ErrorCode = p_ErrorCode;
	}
	
	public String getErrorDescription() {
		return m_ErrorDescription;
	}
	
	public void setErrorDescription(String p_ErrorDescription) {
		m_ErrorDescription = p_ErrorDescription;
	}
	
	public long getSize() {
		return m_Size;
	}
	
	public void setSize(long p_Size) {
		m_Size = p_Size;
	}
	
	public long getStartOffset() {
		return m_StartOffset;
	}
	
	public void setStartOffset(long p_StartOffset) {
		m_StartOffset = p_StartOffset;
	}
	
	public long getBytesWritten() {
		return m_BytesWritten;
	}
	
	public void setBytesWritten(long p_BytesWritten) {
		m_BytesWritten = p_BytesWritten;
	}
	
	public long getBytesContiguous() {
		return m_BytesContiguous;
	}
	
	public void setBytesContiguous(long p_BytesContiguous) {
		m_BytesContiguous = p_BytesContiguous;
	}
	
	public long getBytesLost() {
		return m_BytesLost;
	}
	
	public void setBytesLost(long p_BytesLost) {
		m_BytesLost = p_BytesLost;
	}
	
	public long getElapsed() {
		return m_Elapsed;
	}
	
	public void setElapsed(long p_Elapsed) {
		m_Elapsed = p_Elapsed;
	}
	
	public long getBytesProcessed() {
		return m_BytesProcessed;
	}
	
	public void setBytesProcessed(long p_BytesProcessed) {
		m_BytesProcessed = p_BytesProcessed;
	}
	
}
