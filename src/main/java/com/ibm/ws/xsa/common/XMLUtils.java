/*
 * Converts between DOM documents and XML text or files. Three parsers each build a namespace-aware
 * factory with external general and parameter entities turned off, then parse a File, a String or
 * a file path. None of them throws: each returns null on failure. The File parser only prints a
 * stack trace, while the other two log a warning and report to FFDC. getStringFromDocument goes
 * the other way, serializing a document through a transformer with no stylesheet.
 */
package com.ibm.ws.xsa.common;

import com.ibm.ws.ffdc.FFDCFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import zero.core.logging.LogHelper;

/**
 * Utility methods for working with WXSXML documents. <p>
 * 
 */
public class XMLUtils {
    private final static String CLASS_NAME = XMLUtils.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Serializes the specified XML document to a string. <p>
     * 
     * @param doc The XML document to serialize.
     * 
     * @return The document as a string, or null if it could not be serialized.
     */
    public static String getStringFromDocument(Document doc) {
        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            // A transformer made without a stylesheet copies the DOM tree to the output as is.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            writer.flush();
            return writer.toString();
        }
        catch (TransformerException ex) {
            // Callers receive null on failure and must check for it.
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Any failure, such as a missing file, malformed XML or an unsupported parser feature, is
     * printed and yields null.
     */
    public static Document getDocumentFromFile(File fXML) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = null;
        try {
            // setFeature throws when the parser does not support a feature; that exception is
            // caught below, so the result is null rather than a parse with entities enabled.
            dbf.setNamespaceAware(true);
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(fXML);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }
    
    /**
     * Parses XML held in memory; a parse failure returns null, and so does a null string, since
     * the reader cannot be built from it.
     */
    public static Document getDocFromXML(String xml) {

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        }
        catch (Exception e) {
           // The failure goes to the WARNING log and to FFDC; the caller only sees null.
           LogHelper.log(logger, Level.WARNING, CLASS_NAME, ".getDocFromXML", "48", e);
           FFDCFilter.processException(e, CLASS_NAME + ".getDocFromXML", "48", XMLUtils.class, new Object[] {});
        }
        return doc;
    }

	// If a config file is specified, use this method to retrieve the document
	// since it loads in a file path instead of an XML data stream describing
	// the config.
	public static Document getDocFromXMLFilePath(String filePath) {
		final String methodName = "getDocFromXMLFilePath";
		Document doc = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();

			StringReader stringReader = new StringReader(filePath);
			
			// At FINER, traces the path text line by line.
			if( logger.isLoggable(Level.FINER) ) {
				BufferedReader master = new BufferedReader(stringReader);
				String line = "";       
				while( line != null ) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "{0}", new Object[] {line});
					line = master.readLine();
				}
				master.close();
			}
			
			is.setCharacterStream(stringReader);
			
			if( logger.isLoggable(Level.FINER) ) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "is {0}", new Object[] {is.toString()});
			}
			
			// The document is parsed from this File, so a relative path resolves against the
			// process working directory.
			File fPath = new File(filePath);
			
			if( logger.isLoggable(Level.FINER) ) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "fPath {0}", new Object[] {fPath.getAbsolutePath()});
			}
			
			doc = db.parse(fPath);

		}
		catch (Exception e) {
		   // This uses the same reporting as getDocFromXML. A missing file or malformed content
		   // yields null.
		   LogHelper.log(logger, Level.WARNING, CLASS_NAME, "." + methodName, "48", e);
           FFDCFilter.processException(e, CLASS_NAME + "." + methodName, "48", XMLUtils.class, new Object[] {});
		}
		return doc;
	}
	
}
