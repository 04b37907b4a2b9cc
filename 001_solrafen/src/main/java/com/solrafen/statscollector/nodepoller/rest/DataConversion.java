package com.solrafen.statscollector.nodepoller.rest;

import com.solrafen.statscollector.data.ChecksumType;
import com.solrafen.statscollector.data.Cipher;
import com.solrafen.statscollector.data.FileStatus;
import com.solrafen.statscollector.data.FileTransferStats;
import com.solrafen.statscollector.data.Initiator;
import com.solrafen.statscollector.data.Operation;
import com.solrafen.statscollector.data.RatePolicy;
import com.solrafen.statscollector.data.ReportedBy;
import com.solrafen.statscollector.data.SessionStats;
import com.solrafen.statscollector.data.SessionStatus;
import com.solrafen.statscollector.data.Transport;
import com.solrafen.statscollector.nodepoller.PollStats;
import com.solrafen.statscollector.nodepoller.SessionStatsConverter;
import com.solrafen.statscollector.nodepoller.SessionStatsFilter;
import com.castify.common.util.ObjectHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Helper class to convert node REST data types to stats collector data types
 *
 */
public class DataConversion {
	
	/**
	 * Creates a SessionStats object from a SessionInfo object 
	 * 
	 * @param p_SessionInfo
	 * @return SessionStats
	 */
	private static SessionStats convert(SessionInfo p_SessionInfo) {
		SessionStats stats = new SessionStats();
		stats.setSessionUUID(p_SessionInfo.getSessionUuid());
		// Files later take this transferId, so sessions sharing it are merged per file below.
		if (p_SessionInfo.getTransferId() != null){
			stats.setTransferId(p_SessionInfo.getTransferId());
		} else {
			// Without a transferId the session UUID identifies the transfer
			stats.setTransferId(p_SessionInfo.getSessionUuid());
		}
		stats.setServerNodeId(p_SessionInfo.getServerNodeId());
		stats.setServerAddress(p_SessionInfo.getServerAddress());
		stats.setServerSSHPort(p_SessionInfo.getServerSshPort());
		stats.setServerFASPPort(p_SessionInfo.getServerFaspPort());
		stats.setClientNodeId(p_SessionInfo.getClientNodeId());
		stats.setClientAddress(p_SessionInfo.getClientAddress());
		stats.setClientFASPPort(p_SessionInfo.getClientFaspPort());
		stats.setArgsAttempted(p_SessionInfo.getArgsAttempted());
		stats.setArgsCompleted(p_SessionInfo.getArgsCompleted());
		stats.setPathsAttempted(p_SessionInfo.getPathsAttempted());
		stats.setPathsFailed(p_SessionInfo.getPathsFailed());
		stats.setPathsIrreg(p_SessionInfo.getPathsIrreg());
		stats.setPathsExcluded(p_SessionInfo.getPathsExcluded());
		stats.setDirscansCompleted(p_SessionInfo.getDirscansCompleted());
		stats.setFilescansCompleted(p_SessionInfo.getFilescansCompleted());
		stats.setMkdirsAttempted(p_SessionInfo.getMkdirsAttempted());
		stats.setMkdirsFailed(p_SessionInfo.getMkdirsFailed());
		stats.setMkdirsPassed(p_SessionInfo.getMkdirsPassed());
		stats.setStatus(SessionStatus.getSessionStatus(p_SessionInfo.getStatus()));
		stats.setStartDate(p_SessionInfo.getStartDate());
		stats.setEndDate(p_SessionInfo.getEndDate());
		stats.setTransport(Transport.getTransport(p_SessionInfo.getTransport()));
		stats.setFilesComplete(p_SessionInfo.getFilesComplete());
		stats.setFilesFailed(p_SessionInfo.getFilesFailed());
		stats.setFilesAttempted(p_SessionInfo.getFilesAttempted());
		stats.setFilesSkipped(p_SessionInfo.getFilesSkipped());
		stats.setBytesWritten(p_SessionInfo.getBytesWritten());
		stats.setBytesTransferred(p_SessionInfo.getBytesTransferred());
		stats.setBytesLost(p_SessionInfo.getBytesLost());
		stats.setElapsed(p_SessionInfo.getElapsed());
		stats.setErrorCode(p_SessionInfo.getErrorCode());
		stats.setErrorDescription(p_SessionInfo.getErrorDescription());
		stats.setExpectedByteCount(p_SessionInfo.getExpectedByteCount());
		stats.setExpectedFileCount(p_SessionInfo.getExpectedFileCount());
		stats.setExpectedDirCount(p_SessionInfo.getExpectedDirCount());
		stats.setNetworkDelay(p_SessionInfo.getNetworkDelay());
		stats.setMinimumRate(p_SessionInfo.getMinimumRate());
		stats.setTargetRate(p_SessionInfo.getTargetRate());
		stats.setRatePolicy(RatePolicy.getRatePolicy(p_SessionInfo.getRatePolicy()));

		// Operation follows from both endpoint and direction: local+outgoing is upload,
		// local+other is download, remote+outgoing is download, remote+other is upload. Any
		// endpoint other than "Local", null included, counts as remote.
		if ("Local".equalsIgnoreCase(p_SessionInfo.getClientEndpoint())){
			// Session initiator is the local client
			stats.setInitiator(Initiator.LOCAL);
			
			if ("outgoing".equalsIgnoreCase(p_SessionInfo.getDirection())){
				// Direction is outgoing => upload
				stats.setOperation(Operation.UPLOAD);
			} else {
				stats.setOperation(Operation.DOWNLOAD);
			}
		} else {
			// Session initiator is remote
			stats.setInitiator(Initiator.REMOTE);
			
			if ("outgoing".equalsIgnoreCase(p_SessionInfo.getDirection())){
				// Direction is outgoing  => download
				stats.setOperation(Operation.DOWNLOAD);
			} else {
				stats.setOperation(Operation.UPLOAD);
			}
		}

		stats.setRetryTimeout(p_SessionInfo.getTransferRetry());
		stats.setClientClusterId(p_SessionInfo.getClientClusterId());
		stats.setServerClusterId(p_SessionInfo.getServerClusterId());
		stats.setServerHostname(p_SessionInfo.getServerHostname());
		stats.setUser(p_SessionInfo.getUser());
		stats.setCipher(Cipher.getCipher(p_SessionInfo.getEncryptionCipher()));
		stats.setSourcePath(p_SessionInfo.getSourcePath());
		stats.setDestinationPath(p_SessionInfo.getDestinationPath());
		stats.setCookie(p_SessionInfo.getCookie());
		stats.setTags(p_SessionInfo.getMetaTags());
		stats.setToken(p_SessionInfo.getToken());
		stats.setServerDocroot(p_SessionInfo.getServerDocroot());
		stats.setClientDocroot(p_SessionInfo.getClientDocroot());
		
		return stats;
	}
	
	/**
	 * Creates a FileTransferStats object from a FileTransferInfo object
	 * 
	 * @param p_ReportedBy
	 * @param p_TransferId
	 * @param p_FileTransferInfo
	 * @return FileTransferStats
	 */
	private static FileTransferStats convert(ReportedBy p_ReportedBy, String p_TransferId, FileTransferInfo p_FileTransferInfo) {
		FileTransferStats stats = new FileTransferStats();
		
		// Without a fileId the id is built from the string form of p_ReportedBy, "#" and the
		// localId, e.g. CLIENT with localId 42 gives "CLIENT#42"; an empty fileId counts as
		// missing.
		if ((p_FileTransferInfo.getFileId() == null) || (p_FileTransferInfo.getFileId().length() == 0)){
			// If no fileId was supplied, build one from the reporting side and the local id
			stats.setFileId(p_ReportedBy + "#" + p_FileTransferInfo.getLocalId());
		} else {
			stats.setFileId(p_FileTransferInfo.getFileId());
		}
		
		stats.setSessionUUID(p_FileTransferInfo.getSessionUuid());
		stats.setTransferId(p_TransferId);
		stats.setStatus(FileStatus.getFileStatus(p_FileTransferInfo.getStatus()));
		stats.setStartDate(p_FileTransferInfo.getStartDate());
		stats.setEndDate(p_FileTransferInfo.getEndDate());
		
		// Only one side's path is set; the other stays unset until correctLocalTransferPaths fills
		// it from a duplicate report.
		if (p_ReportedBy == ReportedBy.CLIENT){
			stats.setClientPath(p_FileTransferInfo.getPath());
		} else {
			stats.setServerPath(p_FileTransferInfo.getPath());
		}

		stats.setSize(p_FileTransferInfo.getSize());
		stats.setStartOffset(p_FileTransferInfo.getStartOffset());
		stats.setBytesWritten(p_FileTransferInfo.getBytesWritten());
		stats.setBytesContiguous(p_FileTransferInfo.getBytesContiguous());
		stats.setBytesLost(p_FileTransferInfo.getBytesLost());
		stats.setElapsed(p_FileTransferInfo.getElapsed());
		stats.setErrorCode(p_FileTransferInfo.getErrorCode());
		stats.setErrorDescription(p_FileTransferInfo.getErrorDescription());
		stats.setChecksum(p_FileTransferInfo.getChecksum());
		stats.setChecksumType(ChecksumType.getChecksumType(p_FileTransferInfo.getChecksumType()));
		stats.setBytesProcessed(p_FileTransferInfo.getBytesProcessed());
		
		return stats;
	}
	
	/**
	 * Takes a list of SessionInfo and FileTransferInformation and filters and converts the data.
	 * 
	 * @param p_SessionResult the resulting list of filtered SessionInfos converted in to SessionStats objects 
	 * @param p_FileResult the resulting list of filtered FileTransferInfos converted in to FileTransferStats objects
	 * @param p_Filter a session filter
	 * @param p_Converter a session converter
	 * @param p_PollStats a collector for the poll statistics
	 * @param p_SessionInfo an array of SessionInfo 
	 * @param p_FileTransferInfo an array of FileTransferInfo
	 */
	public static void convert(ArrayList<SessionStats>p_SessionResult, 
			                               ArrayList<FileTransferStats> p_FileResult, 
			                               SessionStatsFilter p_Filter, 
			                               SessionStatsConverter p_Converter, 
			                               PollStats p_PollStats,
			                               ArrayList<SessionInfo> p_SessionInfo, 
			                               ArrayList<FileTransferInfo> p_FileTransferInfo) {
		// A null session list returns at once, so any file transfers passed along are ignored too.
		if (p_SessionInfo == null){
			return;
		}
		
		// Loop through all returned SessionInfos
		HashMap<String, SessionStats> idToSession = new HashMap<String, SessionStats>();
		for (SessionInfo info : p_SessionInfo) {
			SessionStats stats = convert(info);
			
			// A null filter accepts every session. The converter runs only on accepted sessions,
			// before the UUID is read for the lookup map, so it must keep the session UUID or that
			// session's files go uncounted as filtered.
			if ((p_Filter == null) || p_Filter.accept(stats)){
				if (p_Converter != null){
					p_Converter.convert(stats);
				}
				
				p_SessionResult.add(stats);
				// With duplicate session UUIDs both stay in the result but the later one wins the
				// lookup.
				idToSession.put(stats.getSessionUUID(), stats);

				// Update poll statistics for every accepted session
				switch (stats.getStatus()){
					case RUNNING:
					case PAUSED:
					case VALIDATING:
						p_PollStats.incSessionsActive(); 
						break;
						
					default:
						p_PollStats.incSessionsCompleted(); 
						break;
				}				
			} else {
				p_PollStats.incSessionsFiltered();
			}
		}
			
		if (p_FileTransferInfo != null){
			// File transfers keyed by transferId and fileId, in insertion order
			HashMap<String, FileTransferStats> idToFile = new LinkedHashMap<String, FileTransferStats>();
			// Keyed by session UUID, unlike idToFile, which uses transferId: several sessions of
			// one transfer merge into one entry, while the same file seen twice in one session is
			// a duplicate.
			HashSet<String> filesPerSession = new HashSet<String>();

			// Loop through all returned FileTransferInfos
			for (FileTransferInfo info : p_FileTransferInfo) {
				// Files whose session was filtered out or not returned are counted as filtered.
				SessionStats sessionStats = idToSession.get(info.getSessionUuid());
				if (sessionStats == null){
					// No session information is available for this file transfer
					p_PollStats.incFileTransfersFiltered();
					continue;
				}
				
				// A locally initiated session means this node is the client side.
				ReportedBy reportedBy = (sessionStats.getInitiator() == Initiator.LOCAL) ? ReportedBy.CLIENT : ReportedBy.SERVER;
				FileTransferStats stats = convert(reportedBy, sessionStats.getTransferId(), info);
				String sessionFileId = stats.getTransferId() + "#" + stats.getFileId();
				String uniqueFileId = stats.getSessionUUID() + "#" + stats.getFileId();

				if (filesPerSession.contains(uniqueFileId)){
					// If this file has been received before in the same session we have a duplicate
					FileTransferStats remoteStats = idToFile.get(sessionFileId);
					
					correctLocalTransferPaths(sessionStats, remoteStats, stats);

					// Synchronize the validation status with the existing entry
					if (FileStatus.isInValidation(stats.getStatus())) {
						remoteStats.setStatus(stats.getStatus());
						remoteStats.setBytesProcessed(stats.getBytesProcessed());
					}
					
					// This is a duplicate and thereby filtered out from the results
					p_PollStats.incFileTransfersFiltered();
					continue;
				} else {
					filesPerSession.add(uniqueFileId);
				}

				FileTransferStats old = idToFile.get(sessionFileId);
				if (old == null){
					// This is the first file transfer for this transferId and fileId
					idToFile.put(sessionFileId, stats);
				} else {
					// Keep the file transfer that has written more data
					if ((stats.getStartOffset()) != stats.getSize() && (stats.getBytesWritten() > old.getBytesWritten())){
						idToFile.put(sessionFileId, stats);
						
						// Only the current winner keeps the contributor list: it moves from old to
						// new and old's reference is cleared. A record that started at its end
						// never becomes a contributor.
						if (old.getStartOffset() != old.getSize()){
							// Push the previous file transfer into a list of contributing file transfers (if needed, creates such a list)
							if (old.getContributors() == null){
								stats.setContributors(new ArrayList<FileTransferStats>());
							} else {
								stats.setContributors(old.getContributors());
								old.setContributors(null);
							}
							stats.getContributors().add(old);
						}
					}
				}
				
				// Update poll statistics for every file that was not a duplicate
				switch (stats.getStatus()){
					case RUNNING:
					case VALIDATING:
					case TO_BE_VALIDATED:
						p_PollStats.incFileTransfersActive(); 
						break;
						
					default:
						p_PollStats.incFileTransfersCompleted(); 
						break;
				}
			}
			
			// Transfer filtered file transfer information into the result set
			p_FileResult.addAll(idToFile.values());
		}
	}
	
	/**
	 * Merges the paths of a duplicate file transfer into the existing one and swaps server and client path
	 * when the destination side path does not start with the session's destination path.
	 * 
	 * @param p_SessionStats
	 * @param p_Existing
	 * @param p_New
	 */
	private static void correctLocalTransferPaths(SessionStats p_SessionStats, FileTransferStats p_Existing, FileTransferStats p_New){
		// Set the paths to the most complete pair of paths that can be found in either existing or new
		p_Existing.setServerPath((String)ObjectHelper.firstNonNull(new String[]{p_Existing.getServerPath(), p_New.getServerPath(), p_New.getClientPath()}));
		p_Existing.setClientPath((String)ObjectHelper.firstNonNull(new String[]{p_Existing.getClientPath(), p_New.getClientPath(), p_New.getServerPath()}));

		String fileDestPath = p_Existing.getServerPath();
		// The destination is the server for uploads and the client for downloads.
		if (p_SessionStats.getOperation() == Operation.DOWNLOAD){
			fileDestPath = p_Existing.getClientPath();
		}

		// The session destination path must be non-null whenever a file path is set, since
		// startsWith throws on null.
		if ((fileDestPath != null) && !fileDestPath.startsWith(p_SessionStats.getDestinationPath())){
			// The paths need to be corrected, ServerPath has become ClientPath and vice versa
			String tmp = p_Existing.getServerPath();
			p_Existing.setServerPath(p_Existing.getClientPath());
			p_Existing.setClientPath(tmp);
		}
	}
}
