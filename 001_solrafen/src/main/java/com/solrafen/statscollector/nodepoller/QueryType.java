/*
 * Maps each query type to the short acronym used to name it, and looks a type up from that acronym
 * without regard to case.
 */
package com.solrafen.statscollector.nodepoller;

public enum QueryType
{
    SessionStatistics ("ss"),
    SessionInfo ("si"),
    FileTransferStatistics ("ts"),
    FileTransferInfo ("ti"),
    Info ("i"),
    Statistics ("s");
    
    //--------------------------------------------------------------------------
    // Member Variables
    //

    private String m_Acronym;

    //--------------------------------------------------------------------------
    // Construction
    //

    /**
     * Construct a QueryType with the given acronym.
     */
    QueryType(String p_Acronym)
    {
        m_Acronym = p_Acronym;
    }
    
    //--------------------------------------------------------------------------
    // Public Methods
    //


    /**
     * Lookup the QueryType with the given acronym.
     */
    public static QueryType fromAcronym(String p_Acronym) throws Exception
    {
        for (QueryType type : QueryType.values())
        {
            // The match ignores case, so "SS" and "ss" both give SessionStatistics.
            if (type.m_Acronym.equalsIgnoreCase(p_Acronym))
                return type;
        }
        // A null or unrecognised acronym reaches this line, because equalsIgnoreCase never matches
        // null.
        throw new Exception("Unknown query type [" + p_Acronym  + "]");
    }
}
