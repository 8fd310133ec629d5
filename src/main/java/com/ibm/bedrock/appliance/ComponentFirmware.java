package com.ibm.bedrock.appliance;

import java.util.HashMap;
import java.util.Map;

/**
  * This class represents a component's firmware level. 
  * <p>
  * It allows the caller to get a component's currently installed firmware level and the corresponding target level. 
  */
public class ComponentFirmware {
    /**
     *  This enum provides users with a list of serviceable components. 
     */
	 public enum ComponentType {
		/**
		 * These numbers are the codes exchanged with native code; getComponentType maps them back.
		 */
		UNKNOWN(0),
		BMC(1),
		BIOS(2),
		QLOGIC(3),
		AMI(4),
		LSI(5),
		XG5SIC(6),
		UEFI(7),
		IMM(8),
		HBA(9),
		SERVERAID(10),
		FUSIONIO(11),
		Mellanox(12),
		NVDIMM(13);
		
	    private final int value;
	    private static Map<Integer, ComponentType> ALLENUMS = new HashMap<Integer, ComponentType>();
	    
		static {
			// Builds the code lookup once from values(), so new constants register automatically.
			// Two constants sharing a code would keep only the later one.
			for (final ComponentType type : ComponentType.values()) {
		        ALLENUMS.put(type.getValue(), type);
			}
		}  
		
	    ComponentType(final int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Returns null for an unregistered code.
	     */
	    public static ComponentType getComponentType(final int typeValue) {
	        return ALLENUMS.get(new Integer(typeValue));
	    }
	}
	
    private ComponentType type;

    /** Current version of firmware on component. It is an opaque string. */
    private String currentVersion;

    /** Target version of firmware to use for this component */
    private String targetVersion;
    
    /**
     * Create new firmware inventory instance
     * @param typeValue numeric type of component 
     * @param current current level
     * @param targetVersion target level
     */
    public ComponentFirmware(int typeValue, String current, String targetVersion) {
    	// The literal "cannot detect" is stored as null, so getCurrentVersion reports undetectable
    	// and missing versions alike.
    	if (current == null || current.equals("cannot detect"))
    		this.currentVersion = null;
    	else 
    		this.currentVersion = current;
    	
    	// An unknown typeValue leaves type null, not UNKNOWN.
    	this.type = ComponentType.getComponentType(typeValue);
    	this.targetVersion = targetVersion;
    }
    
    /**
     * Create new componentFirmware instance
     */
    public ComponentFirmware() {
    	this.type = ComponentType.UNKNOWN;
    	this.currentVersion = null;
    	this.targetVersion = null;
    }

    /**
     * returns the type of the component
     * @return the type of this component.
     */
    public ComponentType getType() {
        return type;
    }
    
    /**
     * 
     * @return the current version, or null if it could not be detected.
     */
    public String getCurrentVersion() {
        return currentVersion;
    }
    
    /**
     * @return the target version of firmware for this component.
     */
    public String getTargetVersion() {
        return targetVersion;
    }

}
