/*
 * Collects one statement's SQL, type, columns, parameters and statement attributes. It then either
 * writes them as a statementDescriptor element or turns the SQL and type into a runtime
 * StatementDescriptor. The column and parameter holders are created on the first add, so their
 * elements appear only when something was added.
 */
package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The statementDescriptor of a captured statement: its SQL, type, result columns, parameters
 * and statement attributes.
 */
public class PDQXmlStatementDescriptor implements XmlExporter {

    private String prepareSql_;
    private String statementType_;
    private String processedSql_;
    /**
     * Stays null until the first addResultSetColumn; getXml uses the null to leave out
     * resultSetMetadata entirely.
     */
    private List<PDQXmlRSColumn> resultSetColumns_ = null;
    private PDQXmlParameterMetaData parameterMetaData_ = null;
    private final Map<String, String> statementAttributes_ = new LinkedHashMap<String, String>();

    public String getPrepareSql() {
        return prepareSql_;
    }

    public void setPrepareSql(String prepareSql) {
        prepareSql_ = prepareSql;
    }

    public String getStatementType() {
        return statementType_;
    }

    public void setStatementType(String statementType) {
        statementType_ = statementType;
    }

    public void setProcessedSql(String processedSql) {
        processedSql_ = processedSql;
    }

    public void addResultSetColumn(PDQXmlRSColumn column) {
        if (null == resultSetColumns_) {
            resultSetColumns_ = new ArrayList<PDQXmlRSColumn>();
        }
        resultSetColumns_.add(column);
    }

    public void addParameter(PDQXmlParameter parameter) {
        if (null == parameterMetaData_) {
            parameterMetaData_ = new PDQXmlParameterMetaData();
        }
        parameterMetaData_.add(parameter);
    }

    public Map<String, String> getStatementAttributes() {
        return statementAttributes_;
    }

    public StatementDescriptor createStatementDescriptorForRuntime() {
        return createStatementDescriptorForRuntime(null);
    }

    public StatementDescriptor createStatementDescriptorForRuntime(ClassLoader classLoader) {
        // Only the prepared SQL and the type reach the runtime object; a null or unknown type text
        // becomes OTHERSQL through getSqlStatementType.
        return new StatementDescriptorImpl(prepareSql_, SqlStatementType.getSqlStatementType(statementType_), classLoader);
    }

    public String getXml(int indentSpaces) {
        XmlBuf buf = new XmlBuf(indentSpaces);
        buf.startElement("statementDescriptor");
        // addElement skips null text, so a missing prepareSql or statementType leaves its element
        // out.
        buf.addElement("prepareSql", prepareSql_);
        buf.addElement("statementType", statementType_);
        if (null != resultSetColumns_) {
            buf.startElement("resultSetMetadata");
            for (PDQXmlRSColumn column : resultSetColumns_) {
                buf.addBranch(column);
            }
            buf.endElement();
        }
        // Null when no parameter was added, and then addBranch writes nothing.
        buf.addBranch(parameterMetaData_);
        // Always written, and the entries become attributes of this element, not child elements;
        // with no entries it closes as <statementAttributes/>.
        buf.startElement("statementAttributes");
        for (Map.Entry<String, String> attribute : statementAttributes_.entrySet()) {
            buf.addAttrib(attribute.getKey(), attribute.getValue());
        }
        buf.endElement();
        // A missing processedSql is written as empty text. That text closes the start tag, so the
        // output is <processedSql></processedSql>, neither self-closed nor left out.
        buf.addElement("processedSql", null == processedSql_ ? "" : processedSql_);
        buf.endElement();
        return buf.toString();
    }
}
