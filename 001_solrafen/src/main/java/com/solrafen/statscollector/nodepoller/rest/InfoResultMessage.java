/*
 * Wraps one InfoResult in a message that also carries the ResultMessage fields it extends.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class InfoResultMessage extends ResultMessage {
	InfoResult m_InfoResult;
	
	public InfoResult getInfoResult() {
		return m_InfoResult;
	}
	
	public void setInfoResult(InfoResult p_InfoResult) {
		m_InfoResult = p_InfoResult;
	}	
	
}
