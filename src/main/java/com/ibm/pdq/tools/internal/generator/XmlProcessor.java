/*
 * Overrides method SQL with statements read from an XML capture file. statements parses the file,
 * and text reads child values. processXmlInformation matches each statement to one method of the
 * interface and then sets that method's SQL and XML flag. Malformed names, foreign interfaces and
 * unknown signatures stop processing with a data exception. SQL that overrides annotation SQL only
 * raises a warning.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.WarningFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Takes the SQL of the interface's methods from an XML capture file. Each statement names its
 * method in its namedQuery as interface#method(parameter types); its processedSql replaces the
 * SQL of the method's annotation.
 */
public class XmlProcessor
{
	private final String xmlFile_;
	private final ClassInfo ci_;
	private final GeneratorImpl generatorImpl_;

	public XmlProcessor(String xmlFile, ClassInfo ci, GeneratorImpl generatorImpl)
	{
		xmlFile_ = xmlFile;
		ci_ = ci;
		generatorImpl_ = generatorImpl;
	}

	public void processXmlInformation()
	{
		for (Element statement : statements(xmlFile_))
		{
			String name = text(statement, "name");
			String sql = text(statement, "processedSql");
			// Statements that lack either value are ignored rather than reported.
			if (null == name || null == sql)
			{
				continue;
			}
			int pound = name.indexOf('#');
			if (pound < 0)
			{
				throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_XML_POUND", name, xmlFile_), null, 10905);
			}
			// The text before # must equal the qualified interface name after trimming, as in
			// "com.x.Dao#find(int)".
			if (!name.substring(0, pound).trim().equals(ci_.getQualifiedInterfaceName()))
			{
				throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_XML_INV_CL", name.substring(0, pound), xmlFile_), null, 10906);
			}
			// Whitespace is removed on both sides, so "find( java.lang.String )" matches the
			// signature "find(java.lang.String)".
			String signature = name.substring(pound + 1).replaceAll("\\s", "");
			MethodInfo method = null;
			// The loop has no break, so if two methods have the same signature the last one wins.
			for (MethodInfo mi : ci_.getMethods())
			{
				if (mi.getSignature().replaceAll("\\s", "").equals(signature))
				{
					method = mi;
				}
			}
			if (null == method)
			{
				throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_XML_METSIGN", name, xmlFile_), null, 10907);
			}
			// The XML SQL still replaces the annotation SQL after the warning. The SQL node stays
			// the annotation value, so later errors point at it.
			if (null != method.getSql())
			{
				WarningFactory.createPureQueryWarningForGeneratorOnly(Messages.getText("WARN_XML_SQL_OVERRIDING_IMPL_SQL", name, xmlFile_), 10908,
					generatorImpl_, method.getSqlNode(), method, XmlProcessor.class, "processXmlInformation");
			}
			method.setSql(sql);
			method.setSqlFromXml(true);
		}
	}

	/** The statement elements of a capture file **/
	static List<Element> statements(String xmlFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document that contains a DOCTYPE then fails to parse and ends in the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new File(xmlFile));
			NodeList nodes = document.getElementsByTagName("statement");
			List<Element> statements = new ArrayList<Element>();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				statements.add((Element) nodes.item(i));
			}
			return statements;
		}
		catch (Exception e)
		{
			// A missing file, unreadable XML and a rejected DOCTYPE all become this single error,
			// with the cause attached.
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_XML_FILE", xmlFile), e, 10909);
		}
	}

	/** The text of the first element of that name under parent, or null **/
	static String text(Element parent, String tag)
	{
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList nodes = parent.getElementsByTagName(tag);
		return 0 == nodes.getLength() ? null : nodes.item(0).getTextContent().trim();
	}
}
