/*
 * Wraps a single FileTransferFilter in a message object, exposed through one getter and one
 * setter.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class FileTransferFilterMessage {
	FileTransferFilter m_FileTransferFilter;
	
	public FileTransferFilter getFileTransferFilter() {
		return m_FileTransferFilter;
	}
	
	public void setFileTransferFilter(FileTransferFilter p_Filter) {
		m_FileTransferFilter = p_Filter;
	}
}
