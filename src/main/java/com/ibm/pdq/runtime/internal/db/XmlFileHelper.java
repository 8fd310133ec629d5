package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.FileLoader;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.wrappers.StatementExecutionHandler;
import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.tools.internal.binder.MergeImpl;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XmlFileHelper {

  private Transformer xmlTransformer_;
  private DocumentBuilder docBuilder_;
  private Document dom_;
  private Element rootElement_;
  private Map<String, Element> statementSetsForPackages_ = new HashMap<String, Element>();

  /**
   * Creates the document builder and the transformer used to write xml files.
   *
   * @throws SQLException if the document builder or the transformer cannot be created
   */
  public XmlFileHelper() throws SQLException {
    try {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      // external entities are not resolved while parsing
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setExpandEntityReferences(false);
      docBuilder_ = docBuilderFactory.newDocumentBuilder();
      xmlTransformer_ = TransformerFactory.newInstance().newTransformer();
      xmlTransformer_.setOutputProperty(OutputKeys.INDENT, "yes");
      xmlTransformer_.setOutputProperty(OutputKeys.METHOD, "xml");
      xmlTransformer_.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

    } catch (TransformerException e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          Messages.getText("ERR_PROFILER_INTIALIZING_CAPTURE_STATEMENT_CLASS"),
          null,
          e,
          10461);
    } catch (ParserConfigurationException e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          Messages.getText("ERR_PROFILER_INTIALIZING_CAPTURE_STATEMENT_CLASS"),
          null,
          e,
          10462);
    }
  }

  public Document getDocumentParser(File xmlFile)
      throws SAXException, IOException, PrivilegedActionException {
    Document document;
    // Under a security manager, the file is opened inside doPrivileged, so permission checks stop
    // at this code's protection domain.
    if (DataProperties.runningUnderSecurityManager_)
      document =
          docBuilder_.parse(AccessController.doPrivileged(getFileAsBufferedInputStreamPriv(xmlFile)));
    else {
      document = docBuilder_.parse(getFileAsBufferedInputStream(xmlFile));
    }
    return document;
  }

  public Document getDocumentParser(InputStream xmlStream) throws SAXException, IOException {
    return docBuilder_.parse(xmlStream);
  }

  /**
   * Writes the dom object to an xml file.
   */
  public void printToFile(Document dom, File xmlOutputFile) throws SQLException {
    BufferedWriter bufWriter;
    try {
      // The output file is always overwritten, never appended, and is written in UTF-8.
      if (DataProperties.runningUnderSecurityManager_)
        bufWriter =
            AccessController.doPrivileged(getFileAsBufferedWriterPriv(xmlOutputFile, false, "UTF-8"));
      else bufWriter = getFileAsBufferedWriter(xmlOutputFile, false, "UTF-8");
      xmlTransformer_.transform(new DOMSource(dom), new StreamResult(bufWriter));
      bufWriter.flush();
      bufWriter.close();
    } catch (PrivilegedActionException e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          "Error: Writing to capture File...",
          null,
          e,
          10470);
    } catch (TransformerException e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          Messages.getText("ERR_PROFILER_WRITING_TO_CAPTURE_FILE"),
          null,
          e,
          10469);

    } catch (IOException e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          Messages.getText("ERR_PROFILER_WRITING_TO_CAPTURE_FILE"),
          null,
          e,
          10471);
    }
  }

  /**
   * Writes the contents of the specified dom object to to given xml file if and only if the
   * contents of the dom object differs from the contents of the xml file
   *
   * @param dom
   * @param xmlOutputFile
   */
  public void printToFileIfChanged(Document dom, File xmlOutputFile)
      throws SQLException, IOException, PrivilegedActionException {
    if (contentChanged(dom, xmlOutputFile)) printToFile(dom, xmlOutputFile);
  }

  /**
   * Checks if the contents of the specified dom object differs from the contents of the xml file
   *
   * @param doc
   * @param file
   * @return true if the contents of the specified dom object differs from the contents of the xml
   *     file
   */
  private boolean contentChanged(Document doc, File file)
      throws SQLException, IOException, PrivilegedActionException {
    String tempFileName = null;
    // Holding the class lock while picking and using the temp name keeps two helpers in this JVM
    // from choosing the same "_tempN.xml" file. The finally block deletes whichever name was
    // picked last, on both return and exception.
    synchronized (XmlFileHelper.class) {
      try {
        int count = 0;
        // generate name for a temporary file
        while (true) {
          tempFileName = file.getAbsolutePath() + "_temp" + count + ".xml";
          File tempFile = new File(tempFileName);
          if (!FileLoader.fileExists(tempFileName)) {
            printToFile(doc, tempFile);
            // Returns false (unchanged) only when the freshly written temp file matches the
            // existing file.
            if (compareFiles(file, tempFile)) return false;
            return true;
          }
          count++;
        }
      } finally {
        if (tempFileName != null) {
          new File(tempFileName).delete();
        }
      }
    }
  }

  /**
   * Opens the file as a UTF-8 reader.
   */
  private Reader getFileReaderUTF8(File file) throws PrivilegedActionException, IOException {
    InputStream ins = null;
    if (DataProperties.runningUnderSecurityManager_)
      ins = AccessController.doPrivileged(getFileAsBufferedInputStreamPriv(file));
    else ins = new FileInputStream(file);

    // Read as UTF-8 to match the encoding printToFile writes.
    return new InputStreamReader(ins, "UTF-8");
  }

  /**
   * Compares the contents of the two xml files.
   *
   * @param file1
   * @param file2
   * @return true if both files have same content
   */
  private boolean compareFiles(File file1, File file2)
      throws FileNotFoundException, IOException, PrivilegedActionException {
    long size1 = FileLoader.fileLength(file1.getAbsolutePath());
    long size2 = FileLoader.fileLength(file2.getAbsolutePath());
    // Files whose byte lengths differ always count as changed, before any line-ending
    // normalisation is tried.
    if (size1 == size2) {
      Reader reader1 = getFileReaderUTF8(file1);
      Reader reader2 = getFileReaderUTF8(file2);
      try {
        char[] c1 = new char[1024];
        char[] c2 = new char[1024];
        int count1, count2;
        while ((count1 = reader1.read(c1, 0, 1024)) != -1) {
          // Only the second file running out first counts as a difference here.
          if ((count2 = reader2.read(c2, 0, 1024)) == -1) return false;
          String line1 = new String(c1, 0, count1);
          String line2 = new String(c2, 0, count2);
          // Each chunk is compared after turning "\r\n" into "\n", so equal-length files that
          // differ only in line-ending style still compare equal.
          if (!(line1.replace("\r\n", "\n").equals(line2.replace("\r\n", "\n")))) return false;
        }
        return true;
      } finally {
        reader1.close();
        reader2.close();
      }
    } else {
      return false;
    }
  }

  public DocumentBuilder getDocumentBuilder() {
    return docBuilder_;
  }

  /**
   * I take a xml element and the tag name, look for the tag and get the text content i.e for
   * <employee><name>Friday</name></employee> xml example, if I give the element as employee and
   * tag name as name, I will return Friday.
   */
  public String getTextValue(Element element, String tagName) {
    String textVal = null;
    NodeList nodeList = element.getElementsByTagName(tagName);

    if (nodeList != null && nodeList.getLength() > 0) {
      Element elem = (Element) nodeList.item(0);
      // The element is searched among all descendants, first match in document order. Only the
      // first child's value is returned, and the result is null when no match exists or the
      // element is empty.
      if (elem.getFirstChild() != null) textVal = elem.getFirstChild().getNodeValue();
    }

    return textVal;
  }

  /**
   * Update the node value for a given node of an element, Current Element should be the root element
   * of the XML document.
   *
   * @param elementName the name of the element to be looked for
   * @param elementValue the new value of the element
   * @param nodeName the node name resent inside the current Element
   */
  public void setTextValue(String elementName, String elementValue, String nodeName) {
    NodeList nodelist;
    Element elem;
    // rootElement_ must be set first. Only the first nodeName match and the first elementName
    // inside it are changed, and nothing happens if either is missing.
    nodelist = rootElement_.getElementsByTagName(nodeName);

    if (nodelist != null && nodelist.getLength() > 0) {
      elem = (Element) nodelist.item(0);
      NodeList innerNodeList = elem.getElementsByTagName(elementName);
      if (innerNodeList != null && innerNodeList.getLength() > 0) {
        elem = (Element) innerNodeList.item(0);
        // Only the first child node's value is replaced, and any further children are kept.
        if (elem.getFirstChild() != null) elem.getFirstChild().setNodeValue(elementValue);
        else {
          Text updateText = dom_.createTextNode(elementValue);
          elem.appendChild(updateText);
        }
      }
    }
  }

  /**
   * @param nodeName
   * @param attrName
   * @param attrValue
   */
  public void setAttributeValueForNode(Element nodeName, String attrName, String attrValue) {
    if (nodeName != null) {
      if (attrValue != null) {
        // A null value removes the attribute instead of setting it.
        nodeName.setAttribute(attrName, attrValue);
      } else {
        nodeName.removeAttribute(attrName);
      }
    }
  }

  /**
   * @param nodeName the node for which this attribute is to be set
   * @param attrName the name of the attribute
   * @param attrValue the value of attribute
   */
  public void setAttributeValueForNode(String nodeName, String attrName, String attrValue) {

    NodeList nodelist;
    Element elem;
    nodelist = rootElement_.getElementsByTagName(nodeName);
    if (nodelist != null && nodelist.getLength() > 0) {
      elem = (Element) nodelist.item(0);
      if (attrValue != null) {
        elem.setAttribute(attrName, attrValue);
      } else {
        elem.removeAttribute(attrName);
      }
    }
  }

  /**
   * create a new xml document and set the dom object
   */
  public void createNewXmlDocument() {

    dom_ = this.getDocumentBuilder().newDocument();
  }

  /**
   * initialise the rootElement_ to specified document root node
   */
  public void initRootElementForXmlDocument(Document dom) {

    dom_ = dom;
    rootElement_ = dom_.getDocumentElement();
  }

  /**
   * initialise the rootElement_ from the xmlFile if it exists else use inputstream to actually
   * build a new document from and use the root element of that as rootElements
   *
   * @throws SQLException
   */
  public void initRootElementForXmlDocument(File xmlCaptureFile, InputStream xmlCaptureFileStream)
      throws SQLException {
    try {
      // The file is parsed when it exists or when no stream is given. In the second case a missing
      // file surfaces as the not-found error. Otherwise the stream is parsed and the file
      // reference is dropped, so later messages carry null.
      if (xmlCaptureFile != null
          && (FileLoader.fileExists(xmlCaptureFile.getAbsolutePath())
              || null == xmlCaptureFileStream)) dom_ = getDocumentParser(xmlCaptureFile);
      else if (xmlCaptureFileStream != null) {
        xmlCaptureFile = null;
        dom_ = getDocumentParser(xmlCaptureFileStream);
      } else if (dom_ == null)
        throw ExceptionFactory.createDataSQLExceptionForOptimizer(
            this,
            Messages.getText("ERR_UNABLE_TO_INIT_DOM", xmlCaptureFile),
            null,
            null,
            10817);
    } catch (SAXException e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          Messages.getText("ERR_PROFILER_CAPTURE_FILE_NOT_PARSEABLE", xmlCaptureFile),
          null,
          e,
          10463);
    } catch (IOException e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          Messages.getText("ERR_PROFILER_CAPTURE_FILE_NOT_FOUND", xmlCaptureFile),
          null,
          e,
          10464);
    } catch (Exception e) {
      throw ExceptionFactory.createDataSQLExceptionForOptimizer(
          this,
          Messages.getText("ERR_PROFILER_CAPTURE_FILE_NOT_PARSEABLE", xmlCaptureFile),
          null,
          e,
          10585);
    }
    // The root element is always re-read from dom_, including when neither source was given and an
    // earlier dom_ is kept.
    setRootElement();
  }

  /**
   * @return Returns the rootElement_.
   */
  public Element getRootElement() {
    return rootElement_;
  }

  /**
   * Sets the rootElement_ to the document element of the dom object.
   */
  public void setRootElement() {
    rootElement_ = dom_.getDocumentElement();
  }

  /**
   * @return Returns the dom object.
   */
  public Document getXmlDocument() {
    return dom_;
  }

  /**
   * After this call the helper cannot parse, write or look up packages again.
   */
  public void freeXmlResources() {
    rootElement_ = null;
    dom_ = null;
    xmlTransformer_ = null;
    docBuilder_ = null;
    statementSetsForPackages_ = null;
  }

  public String byteToHex(byte b) {
    // Returns hex String representation of byte b
    char hexDigit[] = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    // The mask drops sign extension from the shift, so (byte)0xA7 gives "a7" and (byte)-1 gives
    // "ff".
    char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
    return new String(array);
  }

  /*
   * Returns byte array of the token string obtained from xml capture file
   */
  public static byte[] getConsistencyTokenAsByteArray(String hexString) {
    // The text is parsed as a 64-bit hex value after trimming XML whitespace. For example,
    // " 1a " gives 26, and sixteen-digit values from 8000000000000000 upward keep their bits.
    long ctok = new BigInteger(hexString.trim(), 16).longValue();
    return StatementDescriptorImpl.timestampToBytes(ctok);
  }

  /** Return root element if package is null or statementset that matches package */
  private Element getRootElementOrStatementSetElement(String packageName) {
    // Lets the lookups work after only dom_ was set. dom_ must be non-null here.
    if (rootElement_ == null) {
      rootElement_ = dom_.getDocumentElement();
    }

    // With a null package name, every count below covers the whole document.
    if (null == packageName) return rootElement_;

    Element statementSetForPackage = statementSetsForPackages_.get(packageName);

    // A null value in the cache means an earlier search found no statement set for this package.
    // containsKey tells that cached miss apart from a package not searched yet, so the document is
    // scanned at most once per name.
    if (null == statementSetForPackage && !statementSetsForPackages_.containsKey(packageName)) {

      NodeList allStatementSets = rootElement_.getElementsByTagName("statementSet");
      String nameOfThisPackage;
      Element packageElement;
      Element statementSetElement;
      int ii;
      NodeList packageList;

      if (null != allStatementSets) {

        for (ii = 0; ii < allStatementSets.getLength(); ii++) {

          statementSetElement = (Element) allStatementSets.item(ii);
          packageList = statementSetElement.getElementsByTagName("package");
          if ((null != packageList) && (0 < packageList.getLength())) {

            packageElement = (Element) packageList.item(0);
            nameOfThisPackage = packageElement.getAttribute("name");
            // Only the first package child of each statementSet is checked, and the first matching
            // statementSet in document order wins.
            if (packageName.equals(nameOfThisPackage) && (null == statementSetForPackage))
              statementSetForPackage = statementSetElement;
          }
        }
      }

      // put this in the list for next time
      statementSetsForPackages_.put(packageName, statementSetForPackage);
    }

    return statementSetForPackage;
  }

  public int getDDLStatementCount(String packageName) {
    int ddlCount = 0;
    Element element;
    String sqlType;

    element = getRootElementOrStatementSetElement(packageName);
    NodeList ddlNodes = element.getElementsByTagName("statementType");
    sqlType = null;

    for (int i = 0; i < ddlNodes.getLength(); i++) {
      sqlType = ddlNodes.item(i).getTextContent();
      if (StaticProfileCaptureHelper.isDDLStatementTag(sqlType)) ddlCount++;
    }
    return ddlCount;
  }

  public int getPackageCount(String packageName) {
    int packageInput = 0;
    Element element;
    element = getRootElementOrStatementSetElement(packageName);
    NodeList pkgNodes = element.getElementsByTagName("package");
    if (pkgNodes != null && pkgNodes.getLength() > 0)
      packageInput = pkgNodes.getLength();

    return packageInput;
  }

  public int getStatementInputCount(String packageName) {
    int statementInput = 0;
    Element element;
    element = getRootElementOrStatementSetElement(packageName);
    NodeList stmtNodes = element.getElementsByTagName("statement");
    if (stmtNodes != null && stmtNodes.getLength() > 0)
      statementInput = stmtNodes.getLength();

    return statementInput;
  }

  public int getIsBindablefalseStatementsCount(String packageName) {
    int isBindableFalsestmt = 0;
    Element element;
    element = getRootElementOrStatementSetElement(packageName);
    NodeList stmtAttNodes = element.getElementsByTagName("statementAttributes");
    String isBindableString = null;
    if (stmtAttNodes != null && stmtAttNodes.getLength() > 0) {
      for (int i = 0; i < stmtAttNodes.getLength(); i++) {
        isBindableString = ((Element) stmtAttNodes.item(i)).getAttribute("isBindable");
        if (isBindableString != null && isBindableString.equalsIgnoreCase("false"))
          isBindableFalsestmt++;
      }
    }
    return isBindableFalsestmt;

  }

  public int getIsBindableFalsePackagesCount(String packageName) {
    int isBindableFalsePackagesCount = 0;
    Element element;
    element = getRootElementOrStatementSetElement(packageName);
    NodeList pkgNodes = element.getElementsByTagName("package");
    if (pkgNodes != null && pkgNodes.getLength() > 0) {
      for (int i = 0; i < pkgNodes.getLength(); i++)
        if (((Element) (pkgNodes.item(i))).getAttribute("isBindable").equalsIgnoreCase("false"))
          isBindableFalsePackagesCount++;
    }
    return isBindableFalsePackagesCount;
  }

  public boolean isPackageInPureQueryXml(String packageName) {
    NodeList statementNodeList;
    Element element;
    String name;

    // A null name always reports true without searching.
    if (null == packageName) return true; // this call will get back the PureQuery Xml element
    element = getRootElementOrStatementSetElement(packageName);
    if (element == null) return false;
    statementNodeList = element.getElementsByTagName("package");
    if (statementNodeList != null) {

      for (int ii = 0; ii < statementNodeList.getLength(); ii++) {
        name = ((Element) statementNodeList.item(ii)).getAttribute("name");
        if (packageName.equals(name)) return true;
      }
    }
    return false;
  }

  /**
   * The index runs over every package element in document order across the whole document, not
   * through the per-package cache. An index past the end returns null.
   */
  public String getPackageNameForPackageIndex(int index) {
    String pkgName = null;
    NodeList pkgNodes = rootElement_.getElementsByTagName("package");
    if (index < pkgNodes.getLength()) {
      pkgName = ((Element) (pkgNodes.item(index))).getAttribute("name");
    }

    return pkgName;
  }

  public int getStatementCount(String packageName) {
    int stmtcount = 0;
    NodeList statementNodeList;
    Element element;

    element = getRootElementOrStatementSetElement(packageName);
    statementNodeList = element.getElementsByTagName("statement");
    if (statementNodeList != null && statementNodeList.getLength() > 0)
      stmtcount = statementNodeList.getLength();

    return stmtcount;
  }

  public int getStatementCountForPackageIndex(int index) {
    int stmtcount = 0;
    // This index counts statementSet elements, while getPackageNameForPackageIndex counts package
    // elements.
    NodeList pkgNodes = rootElement_.getElementsByTagName("statementSet");
    if (index < pkgNodes.getLength()) {
      NodeList statementNodeList = null;
      statementNodeList = ((Element) (pkgNodes.item(index))).getElementsByTagName("statement");
      if (statementNodeList != null && statementNodeList.getLength() > 0)
        stmtcount = statementNodeList.getLength();
    }

    return stmtcount;
  }

  /**
   * @param xmlCaptureFile the capture file to write to
   * @param writeToFile whether the migrated document is written to the capture file
   * @param whatTool the tool running the migration
   * @throws SQLException
   */
  public void migrateAndWriteToFile(File xmlCaptureFile, boolean writeToFile, String whatTool)
      throws SQLException {

    // A missing version attribute reads as "", so such files take the version-2 path below.
    String version = this.getRootElement().getAttribute("version");

    // A version-3 document is left untouched and is not rewritten, even when writeToFile is true.
    if (version.equals("3")) {
      return;
    } else {

      // Version 1 also gets its trace entries regrouped and a processedSql element under
      // statementMetadata. migrateToVersion3 then moves that element into statementDescriptor.
      if (version.equals("1")) { // only version 1 needs to be migrated to version 2

        NodeList sqlRecords = this.getRootElement().getElementsByTagName("statement");

        for (int i = 0; i < sqlRecords.getLength(); i++) {
          Element traceInfo =
              (Element)
                  ((Element) (sqlRecords.item(i))).getElementsByTagName("traceInfo").item(0);
          if (traceInfo != null) {

            Element newEle = checkAndCreateTraceType(traceInfo);
            // Appending the new wrapper moves the old traceEntry children into it. After this,
            // traceInfo holds only the wrapper.
            traceInfo.appendChild(newEle);
          }
          // create processedSql element in statementMetadata if not already present
          Element stmtMetaData =
              (Element)
                  ((Element) (sqlRecords.item(i)))
                      .getElementsByTagName("statementMetadata")
                      .item(0);
          Element processedSqlElem =
              (Element)
                  stmtMetaData.getElementsByTagName("processedSql").item(0);
          if (processedSqlElem == null)
            stmtMetaData.appendChild(this.getXmlDocument().createElement("processedSql"));
        }
      }

      // The version attribute is set only after the migration steps run, so a failure partway
      // leaves the old version number in place.
      migrateToVersion3(whatTool);
      this.getRootElement().setAttribute("version", "3");

      if (writeToFile == true) {
        this.printToFile(this.getXmlDocument(), xmlCaptureFile);
      }
    }
  }

  /**
   * Migrating StaticProfileCapture with Version 2 xml to Version 3 xml.
   */
  private void migrateToVersion3(String whatTool) throws SQLException {
    NodeList statementList = this.getRootElement().getElementsByTagName("statement");

    for (int i = 0; i < statementList.getLength(); i++) {
      Element stmtElem = (Element) statementList.item(i);
      Element stmtMetaData =
          (Element)
              stmtElem.getElementsByTagName("statementMetadata").item(0);
      Element processedSqlElem =
          (Element) stmtMetaData.getElementsByTagName("processedSql").item(0);
      Element stmtDesc =
          (Element)
              stmtElem.getElementsByTagName("statementDescriptor").item(0);
      // append the processedSql Elem
      if (processedSqlElem != null) {
        // appendChild moves the existing processedSql out of statementMetadata rather than copying
        // it.
        stmtDesc.appendChild(processedSqlElem);
      } else {
        stmtDesc.appendChild(this.getXmlDocument().createElement("processedSql"));
      }

      String stmtType =
          stmtElem.getElementsByTagName("statementType").item(0).getTextContent();

      // The attribute must be set before createReservedSectionsInDOM, because the merge check
      // there looks for MULTI_ROW_PARAMETERS.
      if (SqlStatementType.getSqlStatementType(stmtType).equals(SqlStatementType.MERGE)) {
        if (!"IncrementalCapture".equals(whatTool)) {
          Element stmtAttrElem =
              (Element)
                  stmtElem.getElementsByTagName("statementAttributes").item(0);
          stmtAttrElem.setAttribute("parameterType", "MULTI_ROW_PARAMETERS");
        }
      }
      createReservedSectionsInDOM(stmtElem, whatTool);
    }

    NodeList stmtSetList = this.getRootElement().getElementsByTagName("statementSet");

    // set configureStatus="AUTO" on statement sets whose package has no name
    for (int i = 0; i < stmtSetList.getLength(); i++) {

      Node stmtSetNode = stmtSetList.item(i);
      Element elem =
          (Element) ((Element) stmtSetNode).getElementsByTagName("package").item(0);
      String pkgName = elem.getAttribute("name");
      // getAttribute yields "" when name is absent, so that case is also marked AUTO.
      if (pkgName == null || pkgName.length() == 0) {
        ((Element) stmtSetNode).setAttribute("configureStatus", "AUTO");
      }
    }

    // need to set referenceQuery in statement attribute for Positioned delete and update statements
    if (!"IncrementalCapture".equals(whatTool)) {
      for (int i = 0; i < statementList.getLength(); i++) {

        Element stmtNode = (Element) statementList.item(i);

        String stmtCursor = getUpdatableCursorName(stmtNode);
        if (stmtCursor != null && stmtCursor.length() != 0) {
          SqlStatementKey stmtKey = MergeImpl.getStmtKey(stmtNode);
          String refQueryValue = stmtKey.toString();

          // Only statements after the cursor's query in document order are searched for a matching
          // positionedUpdateCursor. Each match gets the query's key string as referencedQuery.
          for (int p = i + 1; p < statementList.getLength(); p++) {

            Element stmt = (Element) statementList.item(p);
            Element posStmtAttrElem =
                (Element)
                    stmt.getElementsByTagName("statementAttributes").item(0);

            String updatableCursorName = null;
            if (posStmtAttrElem.hasAttribute("positionedUpdateCursor")) {
              updatableCursorName = posStmtAttrElem.getAttribute("positionedUpdateCursor");
            }
            if (updatableCursorName != null && updatableCursorName.equals(stmtCursor)) {
              posStmtAttrElem.setAttribute("referencedQuery", refQueryValue);
            }
          }
        }
      }
    }
  }

  /**
   * Sets the number of reserved sections the statement requires on the statement element.
   *
   * @param sqlRecord the current statement being migrated
   * @param whatTool - this refers to the tool running with which this migration is being done
   */
  public void createReservedSectionsInDOM(Element sqlRecord, String whatTool) {

    // check if this statement requires reserved sections
    if (checkIfReservedSectionReqdForInsertMRI(sqlRecord)) {
      // Multi-row INSERT gets 2 reserved sections, or 1 under IncrementalCapture. Multi-row MERGE
      // gets 1, or no attribute under IncrementalCapture. A positioned-update cursor query gets 1.
      // Otherwise no attribute is written.
      if (whatTool.equals("IncrementalCapture")) sqlRecord.setAttribute("numReservedSections", "1");
      else
      sqlRecord.setAttribute("numReservedSections", "2");
    } else if (checkIfReservedSectionReqdForMergeMRI(sqlRecord)) {
      if (!whatTool.equals("IncrementalCapture"))
      sqlRecord.setAttribute("numReservedSections", "1");
    } else if (checkIfReservedSectionReqdForPosUpdt(sqlRecord)) {
      sqlRecord.setAttribute("numReservedSections", "1");
    }
  }

  /**
   * The function would check the current stmtElem for the requirements of reservedsections.
   *
   * @param stmtElement
   * @return number of reservedsections that the stmtElement requires
   */
  public int countReservedSectionsReqd(Element stmtElement) {
    // The three checks need different statementType values (QUERY, MERGE, INSERT), so at most one
    // can hold and their order does not change the result. Unlike createReservedSectionsInDOM,
    // this count ignores the tool, so a multi-row INSERT always yields 2.
    if (checkIfReservedSectionReqdForPosUpdt(stmtElement)) return 1;
    if (checkIfReservedSectionReqdForMergeMRI(stmtElement)) return 1;
    if (checkIfReservedSectionReqdForInsertMRI(stmtElement)) return 2;

    return 0;
  }

  public boolean checkIfReservedSectionReqdForMergeMRI(Element stmtElement) {

    if (stmtElement
        .getElementsByTagName("statementType")
        .item(0)
        .getTextContent()
        .equals("MERGE")) {
      Element statementAttribute =
          (Element)
              stmtElement
                  .getElementsByTagName("statementAttributes")
                  .item(0);
      if (statementAttribute.hasAttribute("parameterType")) {
        if (statementAttribute.getAttribute("parameterType").equals("MULTI_ROW_PARAMETERS")) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean checkIfReservedSectionReqdForInsertMRI(Element stmtElement) {
    if (stmtElement
        .getElementsByTagName("statementType")
        .item(0)
        .getTextContent()
        .equals("INSERT")) {
      Element statementAttribute =
          (Element)
              stmtElement
                  .getElementsByTagName("statementAttributes")
                  .item(0);
      if (statementAttribute.hasAttribute("parameterType")) {
        if (statementAttribute.getAttribute("parameterType").equals("MULTI_ROW_PARAMETERS")) {

          // A multi-row INSERT whose SQL is an INSERT ... SELECT needs no reserved sections.
          if (checkIfInsertWithSelect(stmtElement)) return false;

          return true;
        }
      }
    }
    return false;
  }

  public boolean checkIfReservedSectionReqdForPosUpdt(Element stmtElement) {
    if (getUpdatableCursorName(stmtElement) != null) return true;

    return false;
  }

  private boolean checkIfInsertWithSelect(org.w3c.dom.Node sqlRecord) {
    String sqlStr =
        ((Element) (sqlRecord))
            .getElementsByTagName("prepareSql")
            .item(0)
            .getTextContent();

    // Comments are stripped first so that text inside them does not match the patterns below.
    sqlStr = StatementExecutionHandler.filterComments(sqlStr, true);

    Matcher m = StaticProfileConstants.InsertValuesPat.matcher(sqlStr);

    // A VALUES match is tested first, so a statement matching both patterns is never treated as
    // INSERT ... SELECT.
    if (m.find()) return false;

    m = StaticProfileConstants.InsertSelectPat.matcher(sqlStr);

    if (m.find()) return true;

    return false;
  }

  /**
   * @param sqlRecord the current statement element being migrated
   * @return null if the stmtelement does not have any updatable cursors else the name of the
   *     updatable cursor.
   */
  public String getUpdatableCursorName(org.w3c.dom.Node sqlRecord) {
    String cursorName = null;
    String retVal = null;
    String sqlStr = null;

    Element statementAttribute =
        (Element)
            ((Element) (sqlRecord)).getElementsByTagName("statementAttributes").item(0);
    // An empty cursorName counts the same as no cursor.
    if ((statementAttribute.hasAttribute("cursorName"))
        && statementAttribute.getAttribute("cursorName").length() > 0) {
      cursorName = statementAttribute.getAttribute("cursorName");
    }

    // if there is no cursor name, no need to check whether this is an update cursor
    if (cursorName == null) return null;

    String statementType =
        ((Element) (sqlRecord))
            .getElementsByTagName("statementType")
            .item(0)
            .getTextContent();
    // Only QUERY statements can yield a cursor name, so INSERT and MERGE records always return
    // null here.
    if (statementType.equals("QUERY")) {
      int concurrencyValue = XmlTags.getConcurrencyNumber(statementAttribute.getAttribute("resultSetConcurrency"));
      // 1008 is the updatable result set concurrency
      if (1008 == concurrencyValue) retVal = cursorName;
      else {
        Node processedSQL =
            ((Element) (sqlRecord)).getElementsByTagName("processedSql").item(0);
        // processedSql is preferred and prepareSql is used only when it is empty. If the
        // processedSql element is absent, sqlStr stays null and no cursor name is returned unless
        // the concurrency is updatable.
        if (processedSQL != null) {
          sqlStr = processedSQL.getTextContent();
          if (sqlStr == null || sqlStr.length() == 0) {
            sqlStr =
                (((Element) (sqlRecord))
                    .getElementsByTagName("prepareSql")
                    .item(0)
                    .getTextContent());
          }
        }

        if (sqlStr != null) {
          sqlStr = StatementExecutionHandler.filterComments(sqlStr, true);

          Matcher m = StaticProfileConstants.forUpdateOfPat.matcher(sqlStr);

          if (m.find()) retVal = cursorName;
        }
      }
    }

    return retVal;
  }

  public String checkIfStmtHasPosUpdateCursor(Element statement) {

    Element stmtAtt =
        (Element)
            statement
                .getElementsByTagName("statementAttributes")
                .item(0);
    if (stmtAtt.hasAttribute("positionedUpdateCursor")) {
      return stmtAtt.getAttribute("positionedUpdateCursor");
    }
    return null;
  }
  /**
   * This method checkes that the PQEs XML files being passed has valid content. If it has valid
   * content we will have elements with tag as "origin" or "originType".
   *
   * @return true if it is a valid file passed.
   */
  public boolean verifyFileContents() {
    // The file is accepted if either tag appears anywhere below the root.
    if (this.getRootElement().getElementsByTagName("origin").getLength() == 0
        && this.getRootElement().getElementsByTagName("originType").getLength() == 0) {
      return false;
    }
    return true;
  }

  private Element checkAndCreateTraceType(Element traceInfo) {

    Element traces = null;
    NodeList traceEntries = traceInfo.getElementsByTagName("traceEntry");
    // The first traceEntry's method picks the wrapper for all entries, so traceInfo must hold at
    // least one traceEntry.
    String method = ((Element) traceEntries.item(0)).getAttribute("method");
    if (method.equals("addBatch") || method.equals("addDBBatch")) {
      traces = this.getXmlDocument().createElement("sqlDefinitionStackTraces");
    } else {
      traces = this.getXmlDocument().createElement("sqlExecutionStackTraces");
    }
    Element trace = this.getXmlDocument().createElement("trace");

    // the node list is live, so each removal shifts the next entry to index i
    for (int i = 0; i < traceEntries.getLength(); ) {
      Node traceEntry = traceEntries.item(i);
      Node entry = traceInfo.removeChild(traceEntry);
      trace.appendChild(entry);
    }
    traces.appendChild(trace);
    return traces;
  }
  
  
  /**
   * Wraps a FileInputStream in a BufferedInputStream.
   */
  public static BufferedInputStream getFileAsBufferedInputStream(final File file) throws FileNotFoundException {
      return new BufferedInputStream(new FileInputStream(file));
  }

  @SuppressWarnings("unchecked")
  public static final PrivilegedExceptionAction<BufferedInputStream> getFileAsBufferedInputStreamPriv(final File file) {
      return new PrivilegedExceptionAction() {
          public BufferedInputStream run() throws FileNotFoundException {
              return new BufferedInputStream(new FileInputStream(file));
          }
         
      };
  }
  
  
  /**
   * Wraps a FileOutputStream in a BufferedWriter.
   */
  public static BufferedWriter getFileAsBufferedWriter(final File file, final boolean append, final String charsetName) throws UnsupportedEncodingException, FileNotFoundException {
      return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), charsetName));
  }

  @SuppressWarnings("unchecked")
  public static final PrivilegedExceptionAction<BufferedWriter> getFileAsBufferedWriterPriv(final File file, final boolean append, final String charsetName) {
      return new PrivilegedExceptionAction() {
          public BufferedWriter run() throws FileNotFoundException, UnsupportedEncodingException {
              return getFileAsBufferedWriter(file, append, charsetName);
          }
         
      };
  }
}
