package com.ibm.pdq.runtime.statement;

/**
 * What the runtime knows of one captured SQL statement.
 */
public interface StatementDescriptor {

    /** The SQL as the application prepared it. */
    String getSql();

    /** The kind of statement. */
    SqlStatementType getSqlStatementType();
}
