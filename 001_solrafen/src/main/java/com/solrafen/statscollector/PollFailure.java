/*
 * Holds, without setters, one failed poll: the node, whether connecting or the API call failed,
 * and free-text detail; toString renders all three for logs.
 */
package com.solrafen.statscollector;

import com.solrafen.statscollector.data.SolrafenNode;

public class PollFailure
{
    public enum FailureType {
        CONNECT_ERROR,
        API_ERROR
    }

    private SolrafenNode m_Node;
    private FailureType m_Type;
    private String m_Description;

    public PollFailure(SolrafenNode p_Node, FailureType p_Type, String p_Description)
    {
        m_Node = p_Node;
        m_Type = p_Type;
        m_Description = p_Description;
    }

    public SolrafenNode getNode() {
        return m_Node;
    }

    public FailureType getType() {
        return m_Type;
    }

    public String getDescription() {
        return m_Description;
    }

    @Override
    public String toString() {
        return "Poll failure node [" + m_Node + "] failure type [" + m_Type + "] description [" + m_Description + "]";
    }
}
