/*
 * Holds one statement set's configure status, package and statements as they are read or built;
 * PDQXmlWriter reads the status and package back from it.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.util.ArrayList;

/**
 * A statementSet of a capture file: its package and its statements.
 */
public class PDQXmlStatementSet {

    private String configureStatus_;
    private PDQXmlPackage package_;
    private final ArrayList<PDQXmlStatement> statements_ = new ArrayList<PDQXmlStatement>();

    public String getConfigureStatus() {
        return configureStatus_;
    }

    public void setConfigureStatus(String configureStatus) {
        configureStatus_ = configureStatus;
    }

    public PDQXmlPackage getPackage() {
        return package_;
    }

    public void setPackage(PDQXmlPackage pkg) {
        package_ = pkg;
        // Links the package back to this set; pkg must not be null, since it is dereferenced here.
        pkg.setParentStatementSet(this);
    }

    public ArrayList<PDQXmlStatement> getStatements() {
        return statements_;
    }

    public void addStatement(PDQXmlStatement statement) {
        statements_.add(statement);
    }
}
