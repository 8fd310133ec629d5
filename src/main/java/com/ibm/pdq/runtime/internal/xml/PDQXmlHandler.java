/*
 * Builds a PDQXml from SAX events. startElement creates the model object for each known element
 * and attaches it to the object last created by its parent element, characters collects text, and
 * endElement stores that text in the current object. statementMetadata and captureRecord subtrees
 * skip the model and are rebuilt as text in rawXml_, with a stack recording which open elements
 * have children. Elements must arrive in the nesting of the capture format, because each case uses
 * the field set by the last enclosing element.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.math.BigInteger;
import java.sql.ParameterMetaData;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a PDQXml from the SAX events of a capture file. The statementMetadata of each statement
 * and the captureRecord of the origin are kept as XML text. Parse errors and warnings end the parse.
 */
public class PDQXmlHandler extends DefaultHandler {

    private final PDQXml pdqXml_ = new PDQXml();
    /**
     * Each of these holds the last element of its kind that started and is never cleared, so every
     * statement goes to the most recent statementSet.
     */
    private PDQXmlOrigin origin_;
    private PDQXmlOriginEnvironment originEnvironment_;
    private PDQXmlDriver driver_;
    private PDQXmlDatabase database_;
    private PDQXmlConnection connection_;
    private PDQXmlStatementSet statementSet_;
    private PDQXmlStatement statement_;
    private PDQXmlStatementDescriptor statementDescriptor_;
    /**
     * Cleared at every start and end tag, so it holds only the text since the last tag, joined
     * across several characters calls.
     */
    private final StringBuilder text_ = new StringBuilder();
    /** The statementMetadata or captureRecord being copied as text, or null outside one. */
    private StringBuilder rawXml_ = null;
    /** For each open element of the copied metadata, whether it has child elements. */
    private final Deque<Boolean> rawHasChildren_ = new ArrayDeque<Boolean>();

    public PDQXml getPdqXml() {
        return pdqXml_;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Clearing here drops text between the previous tag and this one, such as indentation.
        text_.setLength(0);
        // Once a copy is open every element is copied whatever its name; the name check only
        // starts a new copy.
        if (null != rawXml_ || "statementMetadata".equals(qName) || "captureRecord".equals(qName)) {
            if (null == rawXml_) {
                rawXml_ = new StringBuilder();
            }
            // Replacing the top entry marks the enclosing copied element as having children; the
            // outermost element finds the stack empty and skips this.
            if (!rawHasChildren_.isEmpty()) {
                rawHasChildren_.pop();
                rawHasChildren_.push(true);
            }
            rawHasChildren_.push(false);
            // The tag is rebuilt from qName and the escaped attributes, so an empty <a/> is copied
            // as <a></a>.
            rawXml_.append('<').append(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                rawXml_.append(' ').append(attributes.getQName(i)).append("=\"").append(XmlBuf.escape(attributes.getValue(i), true)).append('"');
            }
            rawXml_.append('>');
            return;
        }
        // Elements not listed fall to default and their attributes are ignored; their text is
        // handled in endElement.
        switch (qName) {
            case "programSet":
                // Without a version attribute the PDQXml keeps its default.
                if (null != attributes.getValue("version")) {
                    pdqXml_.setVersion(attributes.getValue("version"));
                }
                break;
            case "origin":
                origin_ = new PDQXmlOrigin();
                pdqXml_.setOrigin(origin_);
                break;
            case "originEnvironment":
                originEnvironment_ = new PDQXmlOriginEnvironment();
                // Here and in the cases below, the new object is attached to the one created by
                // the enclosing element, which must already have started.
                origin_.setPDQXmlOriginEnvironment(originEnvironment_);
                break;
            case "driver":
                driver_ = new PDQXmlDriver();
                originEnvironment_.setPDQXmlDriver(driver_);
                break;
            case "database":
                database_ = new PDQXmlDatabase();
                originEnvironment_.setPDQXmlDatabase(database_);
                break;
            case "connection":
                connection_ = new PDQXmlConnection();
                originEnvironment_.setPDQXmlConnection(connection_);
                break;
            case "statementSet":
                statementSet_ = new PDQXmlStatementSet();
                // A missing configureStatus attribute is passed on as null.
                statementSet_.setConfigureStatus(attributes.getValue("configureStatus"));
                pdqXml_.addStatementSet(statementSet_);
                break;
            case "package":
                // readPackage turns the package attributes into a PDQXmlPackage for the current
                // statement set.
                statementSet_.setPackage(readPackage(attributes));
                break;
            case "statement":
                statement_ = new PDQXmlStatement();
                for (int i = 0; i < attributes.getLength(); i++) {
                    // Every attribute is kept as a name-value string under its qualified name,
                    // whatever names appear.
                    statement_.getAttributes().put(attributes.getQName(i), attributes.getValue(i));
                }
                // The statement is added when it starts, so it is in its set even if no descriptor
                // or metadata follow.
                statementSet_.addStatement(statement_);
                break;
            case "statementDescriptor":
                statementDescriptor_ = new PDQXmlStatementDescriptor();
                statement_.setPDQXmlStatementDescriptor(statementDescriptor_);
                break;
            case "column":
                PDQXmlRSColumn column = new PDQXmlRSColumn();
                column.setColumnName(attributes.getValue("columnName"));
                // The file holds a type name, which XmlTags turns into the stored number.
                column.setJdbcType(XmlTags.getDB2TypeNumberFromDB2Name(attributes.getValue("jdbcType")));
                // A non-numeric precision, scale or ccsid throws NumberFormatException out of this
                // callback, which ends the parse.
                column.setPrecision(intValue(attributes.getValue("precision")));
                column.setScale(intValue(attributes.getValue("scale")));
                column.setCcsid(intValue(attributes.getValue("ccsid")));
                statementDescriptor_.addResultSetColumn(column);
                break;
            case "parameter":
                PDQXmlParameter parameter = new PDQXmlParameter();
                parameter.setJdbcType(XmlTags.getDB2TypeNumberFromDB2Name(attributes.getValue("jdbcType")));
                parameter.setPrecision(intValue(attributes.getValue("precision")));
                parameter.setScale(intValue(attributes.getValue("scale")));
                // Only the exact strings IN, INOUT and OUT match; any other value, or a missing
                // attribute, gives parameterModeUnknown.
                parameter.setParameterMode(parameterMode(attributes.getValue("parameterMode")));
                statementDescriptor_.addParameter(parameter);
                break;
            case "statementAttributes":
                for (int i = 0; i < attributes.getLength(); i++) {
                    // Each attribute is put into the descriptor's map under its qualified name.
                    statementDescriptor_.getStatementAttributes().put(attributes.getQName(i), attributes.getValue(i));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Inside a copy, end tags close the copied element instead of setting model fields.
        if (null != rawXml_) {
            // only the text of elements without children is kept; text between elements is layout
            if (!rawHasChildren_.pop()) {
                rawXml_.append(XmlBuf.escape(text_.toString(), false));
            }
            rawXml_.append("</").append(qName).append('>');
            text_.setLength(0);
            // An empty stack means the outermost copied element just closed:
            // <statementMetadata><a>1</a></statementMetadata> comes out as that same string.
            if (rawHasChildren_.isEmpty()) {
                // The closing name picks the owner: a captureRecord goes to the current origin,
                // and any other outermost copy, a statementMetadata, goes to the current
                // statement.
                if ("captureRecord".equals(qName)) {
                    origin_.setCaptureRecordXml(rawXml_.toString());
                }
                else {
                    statement_.setStatementMetadataXml(rawXml_.toString());
                }
                // Setting null ends copy mode, so the next element goes through the switch again.
                rawXml_ = null;
            }
            return;
        }
        // The text is read and then cleared, so an element's value is only the text since the last
        // tag, which for an element with children is the text after its last child.
        String text = text_.toString();
        text_.setLength(0);
        switch (qName) {
            // Each case sets a field on the object created by the enclosing element; the text of
            // every other element is dropped.
            case "originType": origin_.setOriginType(text); break;
            case "driverName": driver_.setDriverName(text); break;
            case "driverVersion": driver_.setDriverVersion(text); break;
            case "databaseProductName": database_.setDatabaseProductName(text); break;
            case "databaseProductVersion": database_.setDatabaseProductVersion(text); break;
            case "urlString": connection_.setConnectionURL(text); break;
            case "connectionUserName": connection_.setConnectionUserName(text); break;
            case "prepareSql": statementDescriptor_.setPrepareSql(text); break;
            case "statementType": statementDescriptor_.setStatementType(text); break;
            case "processedSql": statementDescriptor_.setProcessedSql(text); break;
            default: break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text_.append(ch, start, length);
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        // Warnings are rethrown too, so a file the parser only warns about still ends the parse.
        throw e;
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // Rethrowing recoverable errors makes the parse stop at the first one instead of going on.
        throw e;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        throw e;
    }

    private static PDQXmlPackage readPackage(Attributes attributes) {
        PDQXmlPackage pkg = new PDQXmlPackage();
        pkg.setPackageName(attributes.getValue("name"));
        String collection = attributes.getValue("collection");
        // An empty collection attribute is stored as null, the same as a missing one.
        pkg.setCollectionName(null == collection || 0 == collection.length() ? null : collection);
        String token = attributes.getValue("consistencyToken");
        // The token is read as hexadecimal and longValue keeps only its low 64 bits: "1A" gives
        // 26, a blank or missing token gives 0, and non-hex text throws NumberFormatException.
        pkg.setConsistencyToken(null == token || 0 == token.trim().length() ? 0 : new BigInteger(token.trim(), 16).longValue());
        pkg.setPackageVersion(attributes.getValue("version"));
        pkg.setBindOptions(attributes.getValue("bindOptions"));
        // A missing isBindable counts as true and a missing forceSingleBindIsolation as false.
        pkg.setBindable(XmlTags.getValueOfBoolean(attributes.getValue("isBindable"), true));
        pkg.setForceSingleBindIsolation(XmlTags.getValueOfBoolean(attributes.getValue("forceSingleBindIsolation"), false));
        // isDDLPackage is passed on as the raw attribute string.
        pkg.setDDLPackage(attributes.getValue("isDDLPackage"));
        return pkg;
    }

    private static int intValue(String value) {
        // " 12 " gives 12 and "" gives 0, while "1.5" throws NumberFormatException.
        return null == value || 0 == value.trim().length() ? 0 : Integer.parseInt(value.trim());
    }

    private static int parameterMode(String name) {
        if ("IN".equals(name)) {
            return ParameterMetaData.parameterModeIn;
        }
        if ("INOUT".equals(name)) {
            return ParameterMetaData.parameterModeInOut;
        }
        if ("OUT".equals(name)) {
            return ParameterMetaData.parameterModeOut;
        }
        return ParameterMetaData.parameterModeUnknown;
    }
}
