/*
 * The shared type number, precision and scale of a type entry; each subclass writes its own XML
 * through getXml.
 */
package com.ibm.pdq.runtime.internal.xml;

/**
 * The type of a parameter or result column: a DB2 type number, its precision and its scale.
 */
public abstract class PDQXmlDataTypeInfo implements XmlExporter {

    /**
     * All three start at 0, the same value the parser uses for a missing or blank precision or
     * scale.
     */
    protected int jdbcType_;
    protected int precision_;
    protected int scale_;

    public int getJdbcType() {
        return jdbcType_;
    }

    public void setJdbcType(int jdbcType) {
        jdbcType_ = jdbcType;
    }

    public int getPrecision() {
        return precision_;
    }

    public void setPrecision(int precision) {
        precision_ = precision;
    }

    public int getScale() {
        return scale_;
    }

    public void setScale(int scale) {
        scale_ = scale;
    }

    public abstract String getXml(int indentSpaces);
}
