/*
 * Offers a static helper that reads the text held directly inside a DOM element.
 */
package com.ibm.ws.xsa.snmp.traps.util;

import java.io.File;
import java.util.logging.Logger;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParserUtils {

    private static final String CLASS_NAME = ParserUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger("SNMP");

    private static File file = null;

    private final String INDENT_AMOUNT = "{http://xml.apache.org/xalan}indent-amount";

    /**
     * Only the first child is checked. Text, CDATA and comment nodes are all CharacterData, so
     * their content is returned, while an empty element or one whose first child is another
     * element yields "?".
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "?";
    }

}
