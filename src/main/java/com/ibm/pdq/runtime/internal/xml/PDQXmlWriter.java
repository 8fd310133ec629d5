/*
 * Streams a capture file to an output stream one part at a time. Each method writes only its own
 * opening or closing tags, so calls must come in this order: startDocument, then for each set
 * startStatementSet, addStatement per statement and endStatementSet, and finally endDocument. The
 * indents 2, 4 and 6 line parts up under programSet, statementSet and statements.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a capture file in UTF-8, a part at a time: the document start with the origin, each
 * statement set with its package, its statements, and the ends.
 */
public class PDQXmlWriter {

    private final Writer writer_;

    public PDQXmlWriter(OutputStream outputStream) {
        writer_ = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    }

    public void startDocument(PDQXml pdqXml) throws IOException {
        writer_.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // The version is escaped as an attribute value and must not be null, since escape reads
        // its length.
        writer_.write(XmlTags.CRLF + "<programSet version=\"" + XmlBuf.escape(pdqXml.getVersion(), true) + "\">");
        if (null != pdqXml.getOrigin()) {
            writer_.write(pdqXml.getOrigin().getXml(2));
        }
    }

    public void startStatementSet(PDQXmlStatementSet statementSet) throws IOException {
        XmlBuf buf = new XmlBuf(2);
        buf.startElement("statementSet");
        buf.addAttrib("configureStatus", statementSet.getConfigureStatus());
        // Empty text closes the start tag with '>' but leaves the element open, so the buffer
        // holds only the start tag; endStatementSet writes the matching end tag.
        buf.addText("");
        writer_.write(buf.toString());
        if (null != statementSet.getPackage()) {
            writer_.write(statementSet.getPackage().getXml(4));
        }
        writer_.write(XmlTags.CRLF + "    <statements>");
    }

    public void addStatement(PDQXmlStatement statement) throws IOException {
        writer_.write(statement.getXml(6));
    }

    public void endStatementSet(PDQXmlStatementSet statementSet) throws IOException {
        writer_.write(XmlTags.CRLF + "    </statements>" + XmlTags.CRLF + "  </statementSet>");
    }

    public void endDocument(PDQXml pdqXml) throws IOException {
        writer_.write(XmlTags.CRLF + "</programSet>" + XmlTags.CRLF);
        // Flushes the writer but does not close the stream, which stays with its owner.
        writer_.flush();
    }
}
