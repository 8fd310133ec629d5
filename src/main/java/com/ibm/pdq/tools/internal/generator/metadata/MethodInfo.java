/*
 * Holds everything the generator steps record about one interface method, as mutable state that
 * each step updates in turn. Names and types come from the parsed declaration, the SQL comes from
 * the annotation or a capture file, and the JDBC SQL and marker lists come from SqlProcessor. The
 * list getters return the live lists, so callers add to them directly. getSignature builds the key
 * that capture files use to name the method.
 */
package com.ibm.pdq.tools.internal.generator.metadata;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Describes a method of an interface that the generator processes: its signature, its SQL and
 * the metadata of the SQL's parameters and result columns.
 */
public class MethodInfo {

    /** The annotations that carry a method's SQL **/
    public static enum StatementType { SELECT, UPDATE, CALL }

    private String name_;
    /**
     * Null when the method has no Select, Update or Call annotation.
     */
    private StatementType statementType_;
    /**
     * Null until a constant annotation value or a capture file supplies it.
     */
    private String sql_;
    private ASTNode sqlNode_;
    /**
     * Set only by XmlProcessor, when a capture file supplies the SQL.
     */
    private boolean sqlFromXml_ = false;
    private MethodDeclaration declaration_;
    private String returnType_;
    /**
     * Names and types are index-aligned; parameter p has the name at p and the type at p.
     */
    private final List<String> parameterNames_ = new ArrayList<String>();
    private final List<String> parameterTypes_ = new ArrayList<String>();
    /** The SQL with every parameter marker written as ? **/
    private String jdbcSql_;
    /** For each marker of the SQL, the index of the method parameter it takes, -1 when none fits **/
    private final List<Integer> markerParameters_ = new ArrayList<Integer>();
    /** For each marker that names no method parameter, its text **/
    private final List<String> unresolvedMarkers_ = new ArrayList<String>();
    /** Result columns: names and type names as capture files write them, from the database or offline metadata **/
    private List<String> columnNames_;
    /**
     * Index-aligned with columnNames_; both are replaced together through setColumns.
     */
    private List<String> columnTypes_;
    /** Parameter type names as capture files write them, from the database or offline metadata **/
    private List<String> parameterJdbcTypes_;

    public String getName() { return name_; }
    public void setName(String name) { name_ = name; }

    public StatementType getStatementType() { return statementType_; }
    public void setStatementType(StatementType statementType) { statementType_ = statementType; }

    public String getSql() { return sql_; }
    public void setSql(String sql) { sql_ = sql; }

    /** The AST node the SQL came from, or the method declaration when it came from XML **/
    public ASTNode getSqlNode() { return null != sqlNode_ ? sqlNode_ : declaration_; }
    public void setSqlNode(ASTNode sqlNode) { sqlNode_ = sqlNode; }

    public boolean isSqlFromXml() { return sqlFromXml_; }
    public void setSqlFromXml(boolean sqlFromXml) { sqlFromXml_ = sqlFromXml; }

    public MethodDeclaration getDeclaration() { return declaration_; }
    public void setDeclaration(MethodDeclaration declaration) { declaration_ = declaration; }

    /** The return type as written in Java source with qualified names, "void" for none **/
    public String getReturnType() { return returnType_; }
    public void setReturnType(String returnType) { returnType_ = returnType; }

    public List<String> getParameterNames() { return parameterNames_; }
    public List<String> getParameterTypes() { return parameterTypes_; }

    /** The signature as written in capture files: name(type,type) **/
    public String getSignature()
    {
        // For find(String s, int n) this gives "find(java.lang.String,int)", with no spaces after
        // the commas. Types appear in the qualified form that ASTProcessor stored.
        StringBuilder sb = new StringBuilder(name_).append('(');
        for (int i = 0; i < parameterTypes_.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(parameterTypes_.get(i));
        }
        return sb.append(')').toString();
    }

    public String getJdbcSql() { return jdbcSql_; }
    public void setJdbcSql(String jdbcSql) { jdbcSql_ = jdbcSql; }

    /**
     * A parameter index may appear several times when its marker is repeated in the SQL.
     */
    public List<Integer> getMarkerParameters() { return markerParameters_; }
    public List<String> getUnresolvedMarkers() { return unresolvedMarkers_; }

    public List<String> getColumnNames() { return columnNames_; }
    public List<String> getColumnTypes() { return columnTypes_; }
    public void setColumns(List<String> columnNames, List<String> columnTypes)
    {
        columnNames_ = columnNames;
        columnTypes_ = columnTypes;
    }

    public List<String> getParameterJdbcTypes() { return parameterJdbcTypes_; }
    public void setParameterJdbcTypes(List<String> parameterJdbcTypes) { parameterJdbcTypes_ = parameterJdbcTypes; }
}
