/*
 * Declares the persistence contract. It covers scheduling node polls (next task, completion,
 * failure, stalled pollers) and storing node info and collected statistics. It also covers target
 * node lookups, purging, node API configuration, a queue of API commands with success or error
 * results, transfer cleanup and public key storage. PollTask and OpStats carry data in and out of
 * these calls, and TestExtensions exposes extra operations for tests.
 */
package com.solrafen.statscollector;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.PersistenceException;
import com.solrafen.statscollector.api.model.NodeApiConfig;
import com.solrafen.statscollector.config.TargetNodeConfig;
import com.solrafen.statscollector.data.ApiCommand;
import com.solrafen.statscollector.data.SolrafenNode;
import com.solrafen.statscollector.data.FileTransferStats;
import com.solrafen.statscollector.data.SessionStats;
import com.solrafen.statscollector.data.TransferStats;

import java.util.List;
import java.util.Map;

public interface Datastore {
  void init() throws IllegalStateException, PersistenceException;

  void destroy();

  void cleanStalledPollers() throws PersistenceException;
  /**
   * The returned PollTask holds either a node to poll now or, without a node, a timestamp for the
   * next poll.
   */
  PollTask getNextPollTask() throws PersistenceException;
  void pollCompleted(SolrafenNode p_Node) throws PersistenceException;
  void pollFailed(PollFailure p_PollFailure) throws PersistenceException;

  boolean updateNodeInfo(SolrafenNode p_Node) throws PersistenceException;
  /**
   * The caller passes an OpStats that the implementation can add insert and update counts to.
   */
  boolean storeStats(List<SessionStats> p_Sessions, List<FileTransferStats> p_Files,
                     SolrafenNode p_Node, OpStats p_OpStats) throws PersistenceException;

  TargetNodeConfig[] getTargetNodeConfig() throws PersistenceException;
  TargetNodeConfig getTargetNodeConfig(String p_HostName, String p_User, SolrafenNode.UserType p_UserType) throws PersistenceException;
  TargetNodeConfig[] getTargetNodesForDiscovery() throws PersistenceException;

  int purgeStats(long p_MinAge) throws PersistenceException;

  void addNodeApiConfig(NodeApiConfig p_NodeApiConfig) throws PersistenceException;
  void updateUserType(NodeApiConfig p_NodeApiConfig) throws PersistenceException;
  public void removeNodeApiConfigByHostName(String p_HostName) throws PersistenceException;
  void removeNodeApiConfigByRefUuid(String p_RefUuid) throws PersistenceException;

  ApiCommand[] getNextApiCommands() throws PersistenceException;
  void apiCommandCompleted(ApiCommand p_ApiCommand, String p_Response) throws PersistenceException;
  void apiCommandFailed(ApiCommand p_ApiCommand, String p_Error) throws PersistenceException;

  int cleanUpTransfers(long p_SafetyInterval) throws PersistenceException;

  void storeOrVerifyPublicKey(String p_PublicKey) throws PersistenceException, IllegalStateException;
  void replacePublicKey(String p_PublicKey) throws PersistenceException, IllegalStateException;

  TestExtensions getTestExtensions();

  /**
   * Exactly one constructor form is used per task. A node task has next-poll timestamp 0, and a
   * timestamp task has no node. Example: new PollTask(5000L) gives hasNode() false and
   * getNextPollTs() 5000. A null node also gives hasNode() false.
   */
  class PollTask {
    private final SolrafenNode m_Node;
    private final long m_NextPollTs;

    public PollTask(long p_NextPollTs) {
      m_NextPollTs = p_NextPollTs;
      m_Node = null;
    }

    public PollTask(SolrafenNode p_Node) {
      m_Node = p_Node;
      m_NextPollTs = 0;
    }

    public boolean hasNode() {
      return m_Node != null;
    }

    public SolrafenNode getNode() {
      return m_Node;
    }

    public long getNextPollTs() {
      return m_NextPollTs;
    }
  }

  /**
   * Counter sink: each inc call adds its argument to one total.
   */
  interface OpStats {
    void incTransfersInserted(int p_TransfersInserted);
    void incTransfersUpdated(int p_TransfersUpdated);
    void incSessionsInserted(int p_SessionsInserted);
    void incSessionsUpdated(int p_SessionsUpdated);
    void incFileTransfersInserted(int p_FileTransfersInserted);
    void incFileTransfersUpdated(int p_FileTransfersUpdated);
    
    /**
     * Totals start at 0 and only grow by the amounts passed in. For example,
     * incSessionsInserted(3) then incSessionsInserted(2) makes getSessionsInserted() return 5. A
     * negative argument lowers a total, and int sums wrap on overflow.
     */
    class Default implements OpStats {
      private int m_TransfersInserted;
      private int m_TransfersUpdated;
      private int m_SessionsInserted;
      private int m_SessionsUpdated;
      private int m_FileTransfersInserted;
      private int m_FileTransfersUpdated;

      @Override
      public void incTransfersInserted(int p_TransfersInserted) {
        m_TransfersInserted += p_TransfersInserted;
      }

      @Override
      public void incTransfersUpdated(int p_TransfersUpdated) {
        m_TransfersUpdated += p_TransfersUpdated;
      }

      @Override
      public void incSessionsInserted(int p_SessionsInserted) {
        m_SessionsInserted += p_SessionsInserted;
      }

      @Override
      public void incSessionsUpdated(int p_SessionsUpdated) {
        m_SessionsUpdated += p_SessionsUpdated;
      }

      @Override
      public void incFileTransfersInserted(int p_FileTransfersInserted) {
        m_FileTransfersInserted += p_FileTransfersInserted;
      }

      @Override
      public void incFileTransfersUpdated(int p_FileTransfersUpdated) {
        m_FileTransfersUpdated += p_FileTransfersUpdated;
      }

      public int getTransfersInserted() {
        return m_TransfersInserted;
      }

      public int getTransfersUpdated() {
        return m_TransfersUpdated;
      }

      public int getSessionsInserted() {
        return m_SessionsInserted;
      }

      public int getSessionsUpdated() {
        return m_SessionsUpdated;
      }

      public int getFileTransfersInserted() {
        return m_FileTransfersInserted;
      }

      public int getFileTransfersUpdated() {
        return m_FileTransfersUpdated;
      }
    }
  }

  /**
   * Operations meant for tests: creating and updating nodes directly, reading every stats table,
   * inserting API commands, counting rows by table name, and reading or writing configuration
   * values.
   */
  interface TestExtensions {
    SolrafenNode createNode(String p_Uuid, String p_Host, int p_MgmtPort) throws PersistenceException;
    List<SolrafenNode> getNodes() throws PersistenceException;
    List<SolrafenNode> getNodes(SolrafenNode.NodeStatus p_NodeStatus) throws PersistenceException;
    List<TransferStats> getTransferStats() throws PersistenceException;
    List<SessionStats> getSessionStats() throws PersistenceException;
    List<FileTransferStats> getFileTransferStats() throws PersistenceException;

    /**
     * Testing only: closes the DB connection, if there is one.
     */
    void closeDbConnection() throws PersistenceException;
    void throwNPE() throws PersistenceException;
    SolrafenNode update(SolrafenNode p_Node) throws PersistenceException;

    /**
     * Returns a long for the inserted command; the overload also sets its removal strategy.
     */
    long insertApiCommand(String p_ApiCommand);
    long insertApiCommand(String p_ApiCommand, ApiCommand.RemovalStrategy p_RemovalStrategy);
    long getRowCount(String p_TableName);

    Map<String, String> loadConfiguration();
    String loadConfigValue(String p_Name) throws PersistenceException;
    void saveConfigValue(String p_Name, String p_Value);

    DbTx getTransaction();
  }
}
