/*
 * A leaf configuration Value holding a single string.
 */
package com.ibm.bedrock.config;

public class SimpleValue extends Value {
    private String mValue;
    
    public SimpleValue() {
    	super();
    }

    public SimpleValue(boolean mustUnderstand) {
    	super(mustUnderstand);
    }

    /**
     * mustUnderstand is set directly after the implicit no-argument super call, which first sets
     * it to false.
     */
    public SimpleValue(String value, boolean mustUnderstand) {
    	this.mValue = value;
    	this.mustUnderstand = mustUnderstand;
   }
    
    public void setValue(String value) {
        mValue = value;
    }
    
    public String getValue() {
        return mValue;
    }

    /**
     * Returns the raw string, or null if none was set, so ArrayValue and StructValue print leaves
     * without quotes.
     */
    public String toString() {
        return mValue;
    }
}
