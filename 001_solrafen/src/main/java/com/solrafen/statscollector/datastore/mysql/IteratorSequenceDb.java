/*
 * Reads and writes the next value held in sc_iterator_sequence. loadForUpdate selects it with a
 * row lock, so a caller in the same transaction can safely write the new value with update before
 * committing. Both methods signal a table that does not hold exactly one row as an SQLException.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.JdbcHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IteratorSequenceDb
{
    //
    // Public Methods
    //

    /**
     * Updates the iterator sequence table with the next value.
     * @param p_Tx transaction
     * @param p_Val next value to set
     * @throws SQLException if update fails
     */
    public static void update(DbTx p_Tx, long p_Val)
          throws SQLException
    {
        // Unlike the fasp_files updates, no where clause is appended, so the statement targets
        // every row in the table.
        String[] cols =
              {
                      "next"
              };

        PreparedStatement stmt = p_Tx.prepareStatement(JdbcHelper.createUpdateQuery("sc_iterator_sequence", cols));
        try
        {
            stmt.setLong(1, p_Val);
            int count = stmt.executeUpdate();
            // A count other than 1 means the table did not hold exactly one row; this is reported
            // as a failure that includes the value and the count.
            if (count != 1)
                throw new SQLException("Could not update iterator sequence ["+p_Val+"]: update count ["+count+"]");
        }
        finally
        {
            JdbcHelper.close(stmt);
        }
    }

    /**
     * Returns the first row's value. An empty table falls through to the exception after the
     * result set has been closed.
     */
    public static long loadForUpdate(Statement p_Stmt)
          throws SQLException
    {
        ResultSet rs = null;
        try
        {
            // The FOR UPDATE lock lasts until the transaction ends, which requires auto-commit to
            // be off, as MySqlTx sets it.
            rs = p_Stmt.executeQuery("select next from sc_iterator_sequence for update");
            if (rs.next())
                return rs.getLong(1);
        }
        finally
        {
            JdbcHelper.close(rs);
        }

        throw new SQLException("sc_iterator_sequence is empty");
    }
}
