/*
 * Holds the statistics for one file within a transfer: ids, status, dates, paths, byte counters,
 * error details and checksum, each in a field with a plain getter and setter. Equality and hashing
 * cover the data fields but leave out m_Id, m_SessionCount, m_Contributors and
 * m_DbFileTransferStats, so two records with different ids can still be equal. clone makes a
 * field-by-field copy through Object.clone, and toString prints the fields as one line of "Name
 * [value]" pairs.
 */
package com.solrafen.statscollector.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implementing Cloneable lets the clone method below use Object.clone without it throwing
 * CloneNotSupportedException.
 */
public class FileTransferStats implements Cloneable
{
	/**
	 * The record id is ignored by equals and hashCode and appears only in toString.
	 */
	private long			m_Id;
	private long			m_SeqnoCreated;
	private long			m_SeqnoModified;
	private String			m_FileId;
	private String			m_TransferId;
	private String			m_SessionUUID;
	/**
	 * Also outside equals and hashCode, so records that differ only in this count compare equal.
	 */
	private int				m_SessionCount;
	private FileStatus		m_Status;
	/**
	 * The three Date fields are stored and returned by reference, so changing a returned Date
	 * changes this record's equality and hash, which matters while the record is a key in a
	 * hash-based collection.
	 */
	private Date			m_StartDate;
	private Date			m_EndDate;
	private Date			m_UpdatedAt;
	private String			m_ClientPath;
	private String			m_ServerPath;
	private long			m_Size;
	private long			m_StartOffset;
	private long			m_BytesWritten;
	private long			m_BytesContiguous;
	private long			m_BytesLost;
	private long			m_Elapsed;
	private int				m_ErrorCode;
	private String			m_ErrorDescription;
	private String			m_Checksum;
	private ChecksumType	m_ChecksumType;
	private long 			m_BytesProcessed;
	
	/**
	 * List of other records of this type; it is not part of equals, hashCode or toString, and a
	 * clone holds the same list object as the original, so an add through either one shows in
	 * both.
	 */
	private ArrayList<FileTransferStats>	m_Contributors;

	/**
	 * A second record of this type kept beside this one; it is left out of equals, hashCode and
	 * toString, so printing or hashing a record never follows this link.
	 */
	private FileTransferStats		m_DbFileTransferStats;

	public long getId ()
	{
		return m_Id;
	}

	public void setId (long p_Id)
	{
		m_Id = p_Id;
	}

	public long getSeqnoCreated ()
	{
		return m_SeqnoCreated;
	}

	public void setSeqnoCreated (long p_SeqnoCreated)
	{
		m_SeqnoCreated = p_SeqnoCreated;
	}

	public long getSeqnoModified ()
	{
		return m_SeqnoModified;
	}

	public void setSeqnoModified (long p_SeqnoModified)
	{
		m_SeqnoModified = p_SeqnoModified;
	}

	public String getFileId ()
	{
		return m_FileId;
	}

	public void setFileId (String p_FileId)
	{
		m_FileId = p_FileId;
	}

	public String getTransferId ()
	{
		return m_TransferId;
	}

	public void setTransferId (String p_TransferId)
	{
		m_TransferId = p_TransferId;
	}

	public String getSessionUUID ()
	{
		return m_SessionUUID;
	}

	public void setSessionUUID (String p_SessionUUID)
	{
		m_SessionUUID = p_SessionUUID;
	}

	public int getSessionCount ()
	{
		return m_SessionCount;
	}

	public void setSessionCount (int p_SessionCount)
	{
		m_SessionCount = p_SessionCount;
	}

	public FileStatus getStatus ()
	{
		return m_Status;
	}

	public void setStatus (FileStatus p_Status)
	{
		m_Status = p_Status;
	}

	public Date getStartDate ()
	{
		return m_StartDate;
	}

	public void setStartDate (Date p_StartDate)
	{
		m_StartDate = p_StartDate;
	}

	public Date getEndDate ()
	{
		return m_EndDate;
	}

	public void setEndDate (Date p_EndDate)
	{
		m_EndDate = p_EndDate;
	}

	public Date getUpdatedAt ()
	{
		return m_UpdatedAt;
	}

	public void setUpdatedAt (Date p_UpdatedAt)
	{
		m_UpdatedAt = p_UpdatedAt;
	}

	public String getClientPath ()
	{
		return m_ClientPath;
	}

	public void setClientPath (String p_Path)
	{
		m_ClientPath = p_Path;
	}

	public String getServerPath ()
	{
		return m_ServerPath;
	}

	public void setServerPath (String p_Path)
	{
		m_ServerPath = p_Path;
	}

	public long getSize ()
	{
		return m_Size;
	}

	public void setSize (long p_Size)
	{
		m_Size = p_Size;
	}

	public long getStartOffset ()
	{
		return m_StartOffset;
	}

	public void setStartOffset (long p_StartOffset)
	{
		m_StartOffset = p_StartOffset;
	}

	public long getBytesWritten ()
	{
		return m_BytesWritten;
	}

	public void setBytesWritten (long p_BytesWritten)
	{
		m_BytesWritten = p_BytesWritten;
	}

	public long getBytesContiguous ()
	{
		return m_BytesContiguous;
	}

	public void setBytesContiguous (long p_BytesContiguous)
	{
		m_BytesContiguous = p_BytesContiguous;
	}

	public long getBytesLost ()
	{
		return m_BytesLost;
	}

	public void setBytesLost (long p_BytesLost)
	{
		m_BytesLost = p_BytesLost;
	}

	public long getElapsed ()
	{
		return m_Elapsed;
	}

	public void setElapsed (long p_Elapsed)
	{
		m_Elapsed = p_Elapsed;
	}

	public int getErrorCode ()
	{
		return m_ErrorCode;
	}

	public void setErrorCode (int p_ErrorCode)
	{
		m_ErrorCode = p_ErrorCode;
	}

	public String getErrorDescription ()
	{
		return m_ErrorDescription;
	}

	public void setErrorDescription (String p_ErrorDescription)
	{
		m_ErrorDescription = p_ErrorDescription;
	}

	public String getChecksum ()
	{
		return m_Checksum;
	}

	public void setChecksum (String p_Checksum)
	{
		m_Checksum = p_Checksum;
	}

	public ChecksumType getChecksumType ()
	{
		return m_ChecksumType;
	}

	public void setChecksumType (ChecksumType p_ChecksumType)
	{
		m_ChecksumType = p_ChecksumType;
	}
	
	public long getBytesProcessed ()
	{
		return m_BytesProcessed;
	}
	
	public void setBytesProcessed (long p_BytesProcessed)
	{
		m_BytesProcessed = p_BytesProcessed;
	}

	public ArrayList<FileTransferStats> getContributors ()
	{
		return m_Contributors;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show through
	 * getContributors.
	 */
	public void setContributors (ArrayList<FileTransferStats> p_Contributors)
	{
		m_Contributors = p_Contributors;
	}

	public FileTransferStats getDbFileTransferStats ()
	{
		return m_DbFileTransferStats;
	}

	public void setDbFileTransferStats (FileTransferStats p_Stats)
	{
		m_DbFileTransferStats = p_Stats;
	}

	/**
	 * Folds exactly the fields that equals compares into a running value, multiplying by 31 before
	 * each step, so equal records always get equal hashes; int overflow simply wraps.
	 */
	@Override
	public int hashCode ()
	{
		int prime = 31;
		int result = 1;
		// Each long is folded into an int by XOR-ing its high and low 32-bit halves, e.g.
		// 4294967301 (high word 1, low word 5) gives 1 ^ 5 = 4.
		result = prime * result + (int) (m_BytesContiguous ^ (m_BytesContiguous >>> 32));
		result = prime * result + (int) (m_BytesLost ^ (m_BytesLost >>> 32));
		result = prime * result + (int) (m_BytesWritten ^ (m_BytesWritten >>> 32));
		result = prime * result + ((m_Checksum == null) ? 0 : m_Checksum.hashCode());
		// Enums contribute ordinal()+1 so that null gives 0 and the first constant gives 1, and
		// the result does not change from run to run the way an enum's identity hash can.
		result = prime * result + ((m_ChecksumType == null) ? 0 : m_ChecksumType.ordinal() + 1);
		result = prime * result + ((m_ClientPath == null) ? 0 : m_ClientPath.hashCode());
		result = prime * result + (int) (m_Elapsed ^ (m_Elapsed >>> 32));
		result = prime * result + ((m_EndDate == null) ? 0 : m_EndDate.hashCode());
		// Int fields are added directly without folding.
		result = prime * result + m_ErrorCode;
		result = prime * result + ((m_ErrorDescription == null) ? 0 : m_ErrorDescription.hashCode());
		result = prime * result + ((m_FileId == null) ? 0 : m_FileId.hashCode());
		result = prime * result + (int) (m_SeqnoCreated ^ (m_SeqnoCreated >>> 32));
		result = prime * result + (int) (m_SeqnoModified ^ (m_SeqnoModified >>> 32));
		result = prime * result + ((m_ServerPath == null) ? 0 : m_ServerPath.hashCode());
		result = prime * result + ((m_SessionUUID == null) ? 0 : m_SessionUUID.hashCode());
		result = prime * result + (int) (m_Size ^ (m_Size >>> 32));
		result = prime * result + ((m_StartDate == null) ? 0 : m_StartDate.hashCode());
		result = prime * result + (int) (m_StartOffset ^ (m_StartOffset >>> 32));
		result = prime * result + ((m_Status == null) ? 0 : m_Status.ordinal() + 1);
		result = prime * result + ((m_TransferId == null) ? 0 : m_TransferId.hashCode());
		result = prime * result + ((m_UpdatedAt == null) ? 0 : m_UpdatedAt.hashCode());
		result = prime * result + (int) (m_BytesProcessed ^ (m_BytesProcessed >>> 32));
		return result;
	}

	// CHECKSTYLE:OFF
	@Override
	public boolean equals (Object p_Obj)
	{
		// Compares the same fields that hashCode uses; the order of the checks only decides how
		// soon a mismatch returns, not the result.
		if (this == p_Obj)
		{
			return true;
		}
		if (p_Obj == null)
		{
			return false;
		}
		// Exact class comparison means an instance of a subclass never equals a plain
		// FileTransferStats, which keeps equals symmetric.
		if (getClass() != p_Obj.getClass())
		{
			return false;
		}
		FileTransferStats other = (FileTransferStats) p_Obj;
		if (m_BytesContiguous != other.m_BytesContiguous)
		{
			return false;
		}
		if (m_BytesLost != other.m_BytesLost)
		{
			return false;
		}
		if (m_BytesWritten != other.m_BytesWritten)
		{
			return false;
		}
		// Null-safe pattern used for each object field: two nulls match, one null fails, otherwise
		// the field's own equals decides.
		if (m_Checksum == null)
		{
			if (other.m_Checksum != null)
			{
				return false;
			}
		}
		else if (!m_Checksum.equals(other.m_Checksum))
		{
			return false;
		}
		// Enum constants are singletons, so this equals is identity, consistent with hashCode's
		// use of ordinal.
		if (m_ChecksumType == null)
		{
			if (other.m_ChecksumType != null)
			{
				return false;
			}
		}
		else if (!m_ChecksumType.equals(other.m_ChecksumType))
		{
			return false;
		}
		if (m_ClientPath == null)
		{
			if (other.m_ClientPath != null)
			{
				return false;
			}
		}
		else if (!m_ClientPath.equals(other.m_ClientPath))
		{
			return false;
		}
		if (m_Elapsed != other.m_Elapsed)
		{
			return false;
		}
		if (m_EndDate == null)
		{
			if (other.m_EndDate != null)
			{
				return false;
			}
		}
		else if (!m_EndDate.equals(other.m_EndDate))
		{
			return false;
		}
		if (m_ErrorCode != other.m_ErrorCode)
		{
			return false;
		}
		if (m_ErrorDescription == null)
		{
			if (other.m_ErrorDescription != null)
			{
				return false;
			}
		}
		else if (!m_ErrorDescription.equals(other.m_ErrorDescription))
		{
			return false;
		}
		if (m_FileId == null)
		{
			if (other.m_FileId != null)
			{
				return false;
			}
		}
		else if (!m_FileId.equals(other.m_FileId))
		{
			return false;
		}
		if (m_SeqnoCreated != other.m_SeqnoCreated)
		{
			return false;
		}
		if (m_SeqnoModified != other.m_SeqnoModified)
		{
			return false;
		}
		if (m_ServerPath == null)
		{
			if (other.m_ServerPath != null)
			{
				return false;
			}
		}
		else if (!m_ServerPath.equals(other.m_ServerPath))
		{
			return false;
		}
		if (m_SessionUUID == null)
		{
			if (other.m_SessionUUID != null)
			{
				return false;
			}
		}
		else if (!m_SessionUUID.equals(other.m_SessionUUID))
		{
			return false;
		}
		if (m_Size != other.m_Size)
		{
			return false;
		}
		if (m_StartDate == null)
		{
			if (other.m_StartDate != null)
			{
				return false;
			}
		}
		else if (!m_StartDate.equals(other.m_StartDate))
		{
			return false;
		}
		if (m_StartOffset != other.m_StartOffset)
		{
			return false;
		}
		if (m_Status == null)
		{
			if (other.m_Status != null)
			{
				return false;
			}
		}
		else if (!m_Status.equals(other.m_Status))
		{
			return false;
		}
		if (m_TransferId == null)
		{
			if (other.m_TransferId != null)
			{
				return false;
			}
		}
		else if (!m_TransferId.equals(other.m_TransferId))
		{
			return false;
		}
		if (m_UpdatedAt == null)
		{
			if (other.m_UpdatedAt != null)
			{
				return false;
			}
		}
		else if (!m_UpdatedAt.equals(other.m_UpdatedAt))
		{
			return false;
		}
		// Any field added to hashCode must also be compared here, or records that are equal could
		// get different hashes.
		if (m_BytesProcessed != other.m_BytesProcessed)
		{
			return false;
		}
		return true;
	}

	// CHECKSTYLE:ON

	@Override
	public FileTransferStats clone () throws CloneNotSupportedException
	{
		// Object.clone copies each field as is, so the Dates, the contributors list and
		// m_DbFileTransferStats are shared between the original and the copy.
		return (FileTransferStats)super.clone();
	}

	@Override
	public String toString ()
	{
		// Prints m_Id and m_SessionCount, which equals ignores, but not m_Contributors or
		// m_DbFileTransferStats; null fields print as "null".
		return
			"Id [" + m_Id + "] " +
			"SeqnoCreated [" + m_SeqnoCreated + "] " +
			"SeqnoModified [" + m_SeqnoModified + "] " +
			"FileId [" + m_FileId + "] " +
			"TransferId [" + m_TransferId + "] " +
			"SessionUUID [" + m_SessionUUID + "] " +
			"SessionCount [" + m_SessionCount + "] " +
			"Status [" + m_Status + "] " +
			"StartDate [" + m_StartDate + "] " +
			"EndDate [" + m_EndDate + "] " +
			"UpdatedAt [" + m_UpdatedAt + "] " +
			"ClientPath [" + m_ClientPath + "] " +
			"ServerPath [" + m_ServerPath + "] " +
			"Size [" + m_Size + "] " +
			"StartOffset [" + m_StartOffset + "] " +
			"BytesWritten [" + m_BytesWritten + "] " +
			"BytesContiguous [" + m_BytesContiguous + "] " +
			"BytesLost [" + m_BytesLost + "] " +
			"Elapsed [" + m_Elapsed + "] " +
			"ErrorCode [" + m_ErrorCode + "] " +
			"ErrorDescription [" + m_ErrorDescription + "] " +
			"Checksum [" + m_Checksum + "] " +
			"ChecksumType [" + m_ChecksumType + "] " +
			"BytesProcessed [" + m_BytesProcessed + "]";
	}
}
