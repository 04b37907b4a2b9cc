/*
 * Holds the fields that identify one file transfer: its session UUID, path, local id and file id.
 */
package com.solrafen.statscollector.nodepoller.rest;

/**
 * File transfer identifier (FileTransferStatistics, FileTransferInfo)
 *   
 */
public class FileTransferKey {

	String m_SessionUuid;
	String m_Path;
	int m_LocalId;
	/**
	 * When this is null or empty, DataConversion builds a file id from the reporting side, a # and
	 * the local id.
	 */
	String m_FileId;
	
	public String getSessionUuid() {
		return m_SessionUuid;
	}
	
	public void setSessionUuid(String p_SessionUuid) {
		m_SessionUuid = p_SessionUuid;
	}
	
	public String getPath() {
		return m_Path;
	}
	
	public void setPath(String p_Path) {
		m_Path = p_Path;
	}
	
	public int getLocalId() {
		return m_LocalId;
	}
	
	public void setLocalId(int p_LocalId) {
		m_LocalId = p_LocalId;
	}
	
	public String getFileId() {
		return m_FileId;
	}
	
	public void setFileId(String p_FileId) {
		m_FileId = p_FileId;
	}

}
