/*
 * Reads every statement element of a capture file through XmlProcessor and, for each method of the
 * ClassInfo, copies parameter and column metadata from the statements whose processedSql matches
 * the method's SQL, so generation can run without a database.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Takes the parameter and result column metadata of each method's SQL from a capture file
 * instead of a database: a statement whose processedSql is the method's SQL gives its parameter
 * and column elements.
 */
public class OfflineGenerationMetadataProcessor
{
	private final String metadataFile_;
	private final ClassInfo ci_;

	public OfflineGenerationMetadataProcessor(String metadataFile, ClassInfo ci, ArtifactOptionsSet artifactOptionsSet)
	{
		metadataFile_ = metadataFile;
		ci_ = ci;
	}

	public void processXmlInformation()
	{
		List<Element> statements = XmlProcessor.statements(metadataFile_);
		for (MethodInfo mi : ci_.getMethods())
		{
			for (Element statement : statements)
			{
				String sql = XmlProcessor.text(statement, "processedSql");
				// The method's JDBC SQL or its raw SQL, trimmed, must equal the processedSql text
				// exactly; methods without JDBC SQL are skipped. Each match overwrites the earlier
				// one, so the last matching statement wins.
				if (null != mi.getJdbcSql() && (mi.getJdbcSql().trim().equals(sql) || mi.getSql().trim().equals(sql)))
				{
					mi.setParameterJdbcTypes(attributes(statement, "parameter", "jdbcType"));
					// Names and types come from the same column elements in document order, so the
					// two lists line up.
					mi.setColumns(attributes(statement, "column", "columnName"), attributes(statement, "column", "jdbcType"));
				}
			}
		}
	}

	private static List<String> attributes(Element statement, String tag, String attribute)
	{
		// getElementsByTagName searches all descendants, and getAttribute returns "" for an absent
		// attribute, so a missing jdbcType becomes an empty entry.
		NodeList nodes = statement.getElementsByTagName(tag);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			values.add(((Element) nodes.item(i)).getAttribute(attribute));
		}
		return values;
	}
}
