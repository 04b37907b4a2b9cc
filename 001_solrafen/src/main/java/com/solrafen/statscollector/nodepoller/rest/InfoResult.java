/*
 * Pairs the session list and the file transfer list returned by one query, on top of the fields of
 * QueryResult.
 */
package com.solrafen.statscollector.nodepoller.rest;

import java.util.ArrayList;

/**
 * Result holding session and file transfer information
 * 
 */
public class InfoResult extends QueryResult {
	/**
	 * When DataConversion.convert receives a null session list, it adds no results at all, even if
	 * file transfers are present.
	 */
	ArrayList<SessionInfo> m_SessionInfo;
	ArrayList<FileTransferInfo> m_FileTransferInfo;

	public ArrayList<SessionInfo> getSessionInfo() {
		return m_SessionInfo;
	}
	
	public void setSessionInfo(ArrayList<SessionInfo> p_SessionInfo) {
		m_SessionInfo = p_SessionInfo;
	}
	
	public ArrayList<FileTransferInfo> getFileTransferInfo() {
		return m_FileTransferInfo;
	}
	
	public void setFileTransferInfo(ArrayList<FileTransferInfo> p_FileTransferInfo) {
		m_FileTransferInfo = p_FileTransferInfo;
	}
}
