/*
 * Holds an error as a numeric code, a reason text and a message for the user, each read and
 * written through plain accessors.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class Error {
    private long m_Code;
    private String m_Reason;
    private String m_UserMessage;

    public long getCode() {
		return m_Code; 
	}
	
	public void setCode(long p_Code) { 
		m_Code = p_Code; 
	}
	
	public String getReason() { 
		return m_Reason; 
	}
	
	public void setReason(String p_Reason) { 
		m_Reason = p_Reason; 
	}
	
	public String getUserMessage() { 
		return m_UserMessage; 
	}
	
	public void setUserMessage(String p_UserMessage) { 
		m_UserMessage = p_UserMessage; 
	}
	
	@Override
	public String toString() { 
		return "code [" + m_Code + "] reason [" + m_Reason + "] message [" + m_UserMessage + "]"; 
	}
}
