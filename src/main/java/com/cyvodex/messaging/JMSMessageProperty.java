package com.cyvodex.messaging;

/** 
 * JMS message property (key-value pair with data type)
 */
public class JMSMessageProperty {

    public String key;

    public String type;

    /**
     * The value is stored as text, and type decides how getValue parses it. Booleans are stored as
     * "1" or "0".
     */
    private String value;

    /** 
     * Return this message property as its native type
     * @return {Object} A value or null if the type information is missing.
     */
    public Object getValue() {
    	// Returns null for a missing type or value, for "Unknown", and for any type name not
    	// listed below.
    	if (this.type == null || this.value == null) { return null; }
        Object v = null;
        switch (this.type) {
            case "Unknown":
                  break;
            case "String":
                  v = new String(this.value);
                  break;
            // The numeric cases throw NumberFormatException when the text does not fit the type,
            // for example "300" as a Byte.
            case "Byte":
                  v = new Byte(this.value);
                  break;
            case "Boolean":
                  // Only "0" reads as false. Any other text, including "false", reads as true.
                  if (this.value.equals("0")) {
                          v = new Boolean(false);
                  } else { 
                          v = new Boolean(true);
                  }
                  break;
            case "Short":
                  v = new Short(this.value);
                  break;
            case "Integer":
                  v = new Integer(this.value);
                  break;
            case "Long":
                  v = new Long(this.value);
                  break;
            case "Float":
                  v = new Float(this.value);
                  break;
            case "Double":
                  v = new Double(this.value);
                  break;
		  }
		  return v;
    }

    /** 
     * Set the value and type for this message property from the given object.
     * @param v The value for this message property.
     */
    public void setValue(Object v) {
        // Boolean is handled first so it is stored as "1" or "0" instead of toString's "true" or
        // "false", which keeps the round trip through getValue.
        if (v instanceof Boolean) { 
	    	this.type = "Boolean";
    		this.value = ((Boolean)v).booleanValue() ? "1" : "0";
    		return;
    	}
        if (v instanceof String) { 
            this.type = "String";
        } else if (v instanceof Byte) { 
            this.type = "Byte";
        } else if (v instanceof Short) { 
            this.type = "Short";
        } else if (v instanceof Integer) { 
            this.type = "Integer";
        } else if (v instanceof Long) { 
            this.type = "Long";
        } else if (v instanceof Float) { 
            this.type = "Float";
        } else if (v instanceof Double) { 
            this.type = "Double";
        } else {
            // Other types keep their toString text, but getValue returns null for them, so they do
            // not round-trip.
            this.type = "Unknown";
        }
        this.value = v.toString();
	}

	/** 
     * Set the value and type for this message property of the specified type.
     * @param v The value for this message property.
     */
    public void setString(String v) {
        this.type = "String";
        this.value = v;
    }
    public void setByte(byte v) {
        this.type = "Byte";
        this.value = Byte.toString(v);
    }
    public void setBoolean(boolean v) {
        this.type = "Boolean";
        this.value = (v) ? "1" : "0";
    }
    public void setShort(short v) {
        this.type = "Short";
        this.value = Short.toString(v);
    }
    public void setInteger(int v) {
        this.type = "Integer";
        this.value = Integer.toString(v);
    }
    public void setLong(long v) {
        this.type = "Long";
        this.value = Long.toString(v);
    }
    public void setFloat(float v) {
        this.type = "Float";
        this.value = Float.toString(v);
    }
    public void setDouble(double v) {
        this.type = "Double";
        this.value = Double.toString(v);
    }
}
