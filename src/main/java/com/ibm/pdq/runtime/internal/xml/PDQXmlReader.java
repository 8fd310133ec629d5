/*
 * Loads a capture XML document with a SAX parser into a PDQXml tree and offers it as statement
 * lists or runtime statement descriptors. parse drives a PDQXmlHandler and keeps the tree it
 * built, while parseFile and parseStream add resource lookup and exception conversion around it.
 * Every query method reads pdqXML_, so a parse must succeed first. main round-trips a file through
 * PDQXmlWriter.
 */
package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PDQXmlReader
{
	private PDQXml pdqXML_;
	private ClassLoader classLoader_;

	public PDQXml getPDQXml()
	{
		return pdqXML_;
	}

	/**
	 * parse - Parses XML document. Parses an XML document contained in an input stream
	 * 
	 * @param inputStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */	
	public void parse(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException
	{
		// Namespaces are off and external entities and external DTDs are not loaded; a parser that
		// does not recognize one of these feature names makes setFeature throw before any input is
		// read.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		// do not resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   SAXParser parser = factory.newSAXParser();
		InputSource inputSource = new InputSource(inputStream);
		PDQXmlHandler dh = new PDQXmlHandler();
		parser.getXMLReader().setContentHandler(dh);
		parser.getXMLReader().setErrorHandler(dh);
		// The null handler, cast to pick the DefaultHandler overload, leaves the handler
		// registered on the XMLReader above to receive the events.
		parser.parse(inputSource, (DefaultHandler) null);
		// Only reached after a successful parse, so a failing parse keeps the tree from an earlier
		// call.
		pdqXML_ = dh.getPdqXml();
	}
	
	public void parseFile(String xmlFileName) throws Exception
	{
		// Looks on the context class loader first, then on the file system; the stream is closed
		// even when parsing fails.
		BufferedInputStream bis = getResourceOrFileAsBufferedInputStream(xmlFileName);
		try
		{
			parseStream(bis);
		}
		finally
		{
			bis.close();
		}
	}
	
	public void parseStream(InputStream fis)
	{
		try
		{
		  parse(fis);
		}
		catch (Exception ex)		
		{
			 // Any failure, from a SAX error to an I/O error, becomes a runtime exception carrying
			 // the ERR_PARSE_XML text, with the original exception passed along.
			 throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
					Messages.getText("ERR_PARSE_XML"), ex, 10299); 				
		}		
	}
	
	/**
	 * getStatementDescriptorsForRuntime
	 * 
	 * @return the runtime statement descriptors of all statements in all statement sets
	 */
	public List<StatementDescriptor> getStatementDescriptorsForRuntime()
	{
		// Walks the sets in document order and each set's statements in order; classLoader_ is
		// null if setClassLoader was never called.
		List<PDQXmlStatementSet> stmtSets = pdqXML_.getStatementSets();
		ArrayList<StatementDescriptor> list = new ArrayList<StatementDescriptor>();
		for(PDQXmlStatementSet stmtSet : stmtSets)
		{
			for(PDQXmlStatement pdqXmlStatement : stmtSet.getStatements())
			{
				list.add(pdqXmlStatement.getPDQXmlStatementDescriptor().createStatementDescriptorForRuntime(classLoader_));
			}
		}
		return list;		
	}
	
	/**
	 * getStatements
	 * 
	 * @return all statements in all statement sets
	 */
	public List<PDQXmlStatement> getStatements()
	{		
		// Flattens all sets into one new list; the statement objects themselves are shared with
		// the tree.
		List<PDQXmlStatementSet> stmtSets = pdqXML_.getStatementSets();
		ArrayList<PDQXmlStatement> list = new ArrayList<PDQXmlStatement>();
		for(int i=0;i<stmtSets.size();i++)
		{			
			List<PDQXmlStatement> statements = stmtSets.get(i).getStatements();
			list.addAll(statements);
		}
		return list;
	}
	
	public StatementDescriptor createStatementDescriptorForRuntime(PDQXmlStatementDescriptor stmtDesc)
	{
		// Uses the descriptor's no-argument variant, so classLoader_ is not applied here.
		return stmtDesc.createStatementDescriptorForRuntime();
	}

	/**
	 * Reads the file named by the first argument, then writes every statement set and statement
	 * back out through PDQXmlWriter to the file named by the second argument.
	 */
	public static void main(String[] args)
	{
		// Usage is input file then output file; fewer arguments exit with status 1.
		if (args.length < 2) 
		{
			System.out.println("XML File name and output file name are required.");
			System.exit(1);
		}
		String xmlFileName = args[0]; 
		System.out.println("Processing file " + xmlFileName);
		
		try 
		{
			PDQXmlReader xmlReader = new PDQXmlReader();
			xmlReader.parseFile(xmlFileName);
		
			System.out.println("Number of statements found: " + xmlReader.getStatements().size());
			
			PDQXml pdqXml = xmlReader.getPDQXml();
			List<PDQXmlStatementSet> stmtSets = pdqXml.getStatementSets();

			FileOutputStream fos = new FileOutputStream(args[1]);
			try 
			{
				PDQXmlWriter xmlWriter = new PDQXmlWriter(fos);
				// The writer calls must stay nested: startDocument, then for each set
				// startStatementSet, its statements and endStatementSet, then endDocument.
				xmlWriter.startDocument(pdqXml);

				for(int i = 0; i < stmtSets.size(); i++)
				{
					PDQXmlStatementSet stmtSet = stmtSets.get(i); 
					xmlWriter.startStatementSet(stmtSet);
					List<PDQXmlStatement> statements = stmtSet.getStatements(); 
					for(int j = 0; j < statements.size(); j++)
					{
						xmlWriter.addStatement(statements.get(j));
					}
					xmlWriter.endStatementSet(stmtSet);
				}
				xmlWriter.endDocument(pdqXml);
			}	
			finally
			{
				fos.close();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public ClassLoader getClassLoader() 
	{
		return classLoader_;
	}

	public void setClassLoader(ClassLoader classLoader) 
	{
		this.classLoader_ = classLoader;
	}
	
	/**
	 * Find the file resource. Load the file from classloaders resources.
	 * If not found on the classloader, try the system name
	 */
	private static BufferedInputStream getResourceOrFileAsBufferedInputStream(String name) throws Exception
	{
		// Under a security manager the read runs inside doPrivileged, so a FileNotFoundException
		// then arrives wrapped in a PrivilegedActionException, which the throws Exception clause
		// lets through.
		if (DataProperties.runningUnderSecurityManager_)
		{
			return  AccessController.doPrivileged(getResourceOrFileAsBufferedInputStreamPriv(name));
		}
		return getResourceOrFileAsBufferedInputStreamNonPriv(name);
	}

	private static BufferedInputStream getResourceOrFileAsBufferedInputStreamNonPriv(String name) throws FileNotFoundException
	{
		// A classpath resource of that name takes precedence over a file with the same path.
		InputStream stream =  Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (null == stream)
		{
			stream = new FileInputStream(name);
		}
		return new BufferedInputStream(stream);
	}

	private static final PrivilegedExceptionAction<BufferedInputStream> getResourceOrFileAsBufferedInputStreamPriv(final String name)
	{
		try
		{
			// Only builds the action; the stream is opened when doPrivileged calls run.
			return new PrivilegedExceptionAction<BufferedInputStream>() 
			{
					public BufferedInputStream run() throws FileNotFoundException
					{
						return getResourceOrFileAsBufferedInputStreamNonPriv(name);
					}
			};
		} 
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Sneakily throw a throwable
	 */
	@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T 
	{
	        // The cast to T is erased, so the throwable is rethrown unchanged without being
	        // declared; the RuntimeException return type only lets callers write throw
	        // sneakyThrow(t), and nothing is ever returned.
	        throw (T)t;
	}
}
