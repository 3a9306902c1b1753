/*
 * Carries fifteen repository properties between Java and SOAP XML. The no-argument constructor
 * plus setters are the path for incoming XML, and getters are the path for outgoing XML; the
 * all-fields constructor is for building an instance in one step. equals and hashCode work over
 * every property with null-aware checks, and each keeps an instance flag so a nested call on the
 * same object ends instead of recursing. A static block runs once at class load and builds one
 * shared TypeDesc that maps each property to an unqualified XML element. getSerializer and
 * getDeserializer pass that same description to the Axis bean serializer and deserializer, so each
 * field name listed there must keep matching a getter and setter pair.
 */
package com.mitevan.epim.webservice;

/**
 * A repository (master or customer catalog) as seen by web services clients.
 * Bean of XML type {Server}Repository, serialized by Axis through its type description.
 */
public class Repository  implements java.io.Serializable {
    /**
     * Primitive long, so it is never null: it reads 0 until set, and its element is declared
     * non-nillable in the static block.
     */
    private long repositoryId;
    private String name;
    private String description;
    private String systemName;
    /**
     * Primitive boolean that defaults to false, so a client can't tell "not sent" from false; its
     * element is also non-nillable.
     */
    private boolean masterIndicator;
    /**
     * This and the next two identifiers are boxed Long rather than long, so they can be null and
     * go out as nil elements instead of 0.
     */
    private Long repositoryType;
    private Long stagingProductionInd;
    private Long profileId;
    private String profileName;
    /**
     * The string properties from here to permissions are stored as given, with no trimming or
     * validation, and each may be null.
     */
    private String dataPoolUserName;
    private String ownerTradingPartnerGLN;
    private String ownerTradingPartnerName;
    private String targetTradingPartnerGLN;
    private String targetTradingPartnerName;
    private String permissions;

    /**
     * Leaves every field at its default (0, false, null); the bean deserializer needs this
     * constructor, and after creating the instance it fills properties through the setters.
     */
    public Repository() {
    }

    /**
     * Parameters follow the field declaration order exactly, so swapping two adjacent String
     * arguments compiles silently and stores the values in the wrong properties.
     */
    public Repository(
           long repositoryId,
           String name,
           String description,
           String systemName,
           boolean masterIndicator,
           Long repositoryType,
           Long stagingProductionInd,
           Long profileId,
           String profileName,
           String dataPoolUserName,
           String ownerTradingPartnerGLN,
           String ownerTradingPartnerName,
           String targetTradingPartnerGLN,
           String targetTradingPartnerName,
           String permissions) {
           // Copies every argument unchanged: nulls are stored as null and nothing is checked for
           // range or format.
           this.repositoryId = repositoryId;
           this.name = name;
           this.description = description;
           this.systemName = systemName;
           this.masterIndicator = masterIndicator;
           this.repositoryType = repositoryType;
           this.stagingProductionInd = stagingProductionInd;
           this.profileId = profileId;
           this.profileName = profileName;
           this.dataPoolUserName = dataPoolUserName;
           this.ownerTradingPartnerGLN = ownerTradingPartnerGLN;
           this.ownerTradingPartnerName = ownerTradingPartnerName;
           this.targetTradingPartnerGLN = targetTradingPartnerGLN;
           this.targetTradingPartnerName = targetTradingPartnerName;
           this.permissions = permissions;
    }


    /**
     * Gets the repositoryId value for this Repository.
     */
    public long getRepositoryId() {
        return repositoryId;
    }


    /**
     * Sets the repositoryId value for this Repository.
     */
    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }


    /**
     * Gets the name value for this Repository.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name value for this Repository.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets the description value for this Repository.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Sets the description value for this Repository.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Gets the systemName value for this Repository.
     */
    public String getSystemName() {
        return systemName;
    }


    /**
     * Sets the systemName value for this Repository.
     */
    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }


    /**
     * Gets the masterIndicator value for this Repository.
     */
    public boolean isMasterIndicator() {
        // Uses the "is" prefix that JavaBeans introspection expects for a primitive boolean;
        // renaming it to getMasterIndicator would change how the bean serializer finds the
        // property.
        return masterIndicator;
    }


    /**
     * Sets the masterIndicator value for this Repository.
     */
    public void setMasterIndicator(boolean masterIndicator) {
        // Plain assignment like every setter here; none of them validates, so a caller can leave
        // the object in any combination of values.
        this.masterIndicator = masterIndicator;
    }


    /**
     * Gets the repositoryType value for this Repository.
     */
    public Long getRepositoryType() {
        return repositoryType;
    }


    /**
     * Sets the repositoryType value for this Repository.
     */
    public void setRepositoryType(Long repositoryType) {
        this.repositoryType = repositoryType;
    }


    /**
     * Gets the stagingProductionInd value for this Repository.
     */
    public Long getStagingProductionInd() {
        return stagingProductionInd;
    }


    /**
     * Sets the stagingProductionInd value for this Repository.
     */
    public void setStagingProductionInd(Long stagingProductionInd) {
        this.stagingProductionInd = stagingProductionInd;
    }


    /**
     * Gets the profileId value for this Repository.
     */
    public Long getProfileId() {
        return profileId;
    }


    /**
     * Sets the profileId value for this Repository.
     */
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }


    /**
     * Gets the profileName value for this Repository.
     */
    public String getProfileName() {
        return profileName;
    }


    /**
     * Sets the profileName value for this Repository.
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }


    /**
     * Gets the dataPoolUserName value for this Repository.
     */
    public String getDataPoolUserName() {
        return dataPoolUserName;
    }


    /**
     * Sets the dataPoolUserName value for this Repository.
     */
    public void setDataPoolUserName(String dataPoolUserName) {
        this.dataPoolUserName = dataPoolUserName;
    }


    /**
     * Gets the ownerTradingPartnerGLN value for this Repository.
     */
    public String getOwnerTradingPartnerGLN() {
        return ownerTradingPartnerGLN;
    }


    /**
     * Sets the ownerTradingPartnerGLN value for this Repository.
     */
    public void setOwnerTradingPartnerGLN(String ownerTradingPartnerGLN) {
        this.ownerTradingPartnerGLN = ownerTradingPartnerGLN;
    }


    /**
     * Gets the ownerTradingPartnerName value for this Repository.
     */
    public String getOwnerTradingPartnerName() {
        return ownerTradingPartnerName;
    }


    /**
     * Sets the ownerTradingPartnerName value for this Repository.
     */
    public void setOwnerTradingPartnerName(String ownerTradingPartnerName) {
        this.ownerTradingPartnerName = ownerTradingPartnerName;
    }


    /**
     * Gets the targetTradingPartnerGLN value for this Repository.
     */
    public String getTargetTradingPartnerGLN() {
        return targetTradingPartnerGLN;
    }


    /**
     * Sets the targetTradingPartnerGLN value for this Repository.
     */
    public void setTargetTradingPartnerGLN(String targetTradingPartnerGLN) {
        this.targetTradingPartnerGLN = targetTradingPartnerGLN;
    }


    /**
     * Gets the targetTradingPartnerName value for this Repository.
     */
    public String getTargetTradingPartnerName() {
        return targetTradingPartnerName;
    }


    /**
     * Sets the targetTradingPartnerName value for this Repository.
     */
    public void setTargetTradingPartnerName(String targetTradingPartnerName) {
        this.targetTradingPartnerName = targetTradingPartnerName;
    }


    /**
     * Gets the permissions value for this Repository.
     */
    public String getPermissions() {
        return permissions;
    }


    /**
     * Sets the permissions value for this Repository.
     */
    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * Holds the object this instance is being compared with while equals runs, and null otherwise;
     * it is per instance and guarded by the synchronized methods.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // instanceof is false for null, so a null argument returns false here, and a subclass
        // instance is accepted and compared field by field.
        if (!(obj instanceof Repository)) return false;
        Repository other = (Repository) obj;
        if (obj == null) return false;
        // Identity short-circuit: comparing an object with itself returns true without touching
        // the re-entrance marker.
        if (this == obj) return true;
        // Re-entrance guard: if equals is called on this instance again while a comparison is
        // still running, it answers by reference identity with the recorded object instead of
        // recursing.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before the field comparison and cleared afterwards, so the guard only lasts for the
        // duration of one call.
        __equalsCalc = obj;
        boolean _equals;
        // Each nullable property counts as equal only when both sides are null or when equals
        // holds, so null and "" differ. Boxed Longs use equals, so two separate Long objects
        // holding 7 match. The && chain stops at the first mismatch.
        _equals = true && 
            this.repositoryId == other.getRepositoryId() &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.systemName==null && other.getSystemName()==null) || 
             (this.systemName!=null &&
              this.systemName.equals(other.getSystemName()))) &&
            this.masterIndicator == other.isMasterIndicator() &&
            ((this.repositoryType==null && other.getRepositoryType()==null) || 
             (this.repositoryType!=null &&
              this.repositoryType.equals(other.getRepositoryType()))) &&
            ((this.stagingProductionInd==null && other.getStagingProductionInd()==null) || 
             (this.stagingProductionInd!=null &&
              this.stagingProductionInd.equals(other.getStagingProductionInd()))) &&
            ((this.profileId==null && other.getProfileId()==null) || 
             (this.profileId!=null &&
              this.profileId.equals(other.getProfileId()))) &&
            ((this.profileName==null && other.getProfileName()==null) || 
             (this.profileName!=null &&
              this.profileName.equals(other.getProfileName()))) &&
            ((this.dataPoolUserName==null && other.getDataPoolUserName()==null) || 
             (this.dataPoolUserName!=null &&
              this.dataPoolUserName.equals(other.getDataPoolUserName()))) &&
            ((this.ownerTradingPartnerGLN==null && other.getOwnerTradingPartnerGLN()==null) || 
             (this.ownerTradingPartnerGLN!=null &&
              this.ownerTradingPartnerGLN.equals(other.getOwnerTradingPartnerGLN()))) &&
            ((this.ownerTradingPartnerName==null && other.getOwnerTradingPartnerName()==null) || 
             (this.ownerTradingPartnerName!=null &&
              this.ownerTradingPartnerName.equals(other.getOwnerTradingPartnerName()))) &&
            ((this.targetTradingPartnerGLN==null && other.getTargetTradingPartnerGLN()==null) || 
             (this.targetTradingPartnerGLN!=null &&
              this.targetTradingPartnerGLN.equals(other.getTargetTradingPartnerGLN()))) &&
            ((this.targetTradingPartnerName==null && other.getTargetTradingPartnerName()==null) || 
             (this.targetTradingPartnerName!=null &&
              this.targetTradingPartnerName.equals(other.getTargetTradingPartnerName()))) &&
            ((this.permissions==null && other.getPermissions()==null) || 
             (this.permissions!=null &&
              this.permissions.equals(other.getPermissions())));
        // Clears the marker so later, unrelated comparisons on this instance run in full again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is computing; a nested call on the same instance then returns 0
     * instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds each property's hash, with int overflow wrapping silently. Addition
        // ignores order, so swapping values between two String fields gives the same hash. For
        // example, name "a" with description "b" hashes the same as name "b" with description "a".
        int _hashCode = 1;
        // Long.hashCode folds the high and low 32 bits together with XOR; for small non-negative
        // ids such as 5 it is just 5.
        _hashCode += new Long(getRepositoryId()).hashCode();
        // Null properties add nothing, so a null field and a field whose value hashes to 0
        // contribute the same amount; equals still tells them apart.
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getSystemName() != null) {
            _hashCode += getSystemName().hashCode();
        }
        // Boolean.TRUE hashes to 1231 and FALSE to 1237. With id 5, masterIndicator false and
        // every other field null, the result is 1 + 5 + 1237 = 1243.
        _hashCode += (isMasterIndicator() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        if (getRepositoryType() != null) {
            _hashCode += getRepositoryType().hashCode();
        }
        if (getStagingProductionInd() != null) {
            _hashCode += getStagingProductionInd().hashCode();
        }
        if (getProfileId() != null) {
            _hashCode += getProfileId().hashCode();
        }
        if (getProfileName() != null) {
            _hashCode += getProfileName().hashCode();
        }
        if (getDataPoolUserName() != null) {
            _hashCode += getDataPoolUserName().hashCode();
        }
        if (getOwnerTradingPartnerGLN() != null) {
            _hashCode += getOwnerTradingPartnerGLN().hashCode();
        }
        if (getOwnerTradingPartnerName() != null) {
            _hashCode += getOwnerTradingPartnerName().hashCode();
        }
        if (getTargetTradingPartnerGLN() != null) {
            _hashCode += getTargetTradingPartnerGLN().hashCode();
        }
        if (getTargetTradingPartnerName() != null) {
            _hashCode += getTargetTradingPartnerName().hashCode();
        }
        if (getPermissions() != null) {
            _hashCode += getPermissions().hashCode();
        }
        // Resets the guard so the next top-level call computes the hash again; nothing is cached
        // between calls.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Repository.class, true);

    static {
        // Sets the XML type name that Axis pairs with this class; the namespace is the literal
        // "Server", and it must match the type mapping the service declares.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "Repository"));
        // One ElementDesc is created per property and reassigned each time; each descriptor is
        // registered with addFieldDesc before the variable is reused.
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryId");
        // An empty namespace URI makes the element unqualified, so it appears as a plain
        // repositoryId with no prefix inside the Repository element.
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryId"));
        // Maps to XML Schema long and is non-nillable, matching the primitive field, which can't
        // hold null.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        // XML Schema string and nillable, so a null name is written as a nil element rather than
        // omitted or sent as empty text.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("description");
        elemField.setXmlName(new javax.xml.namespace.QName("", "description"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("systemName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "systemName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("masterIndicator");
        elemField.setXmlName(new javax.xml.namespace.QName("", "masterIndicator"));
        // Non-nillable for the same reason as repositoryId: a primitive boolean has no null to
        // send.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("repositoryType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "repositoryType"));
        // The SOAP encoding long type, unlike the XML Schema long used for repositoryId, is the
        // nillable mapping paired with the boxed Long field; the next two Long properties use the
        // same pairing.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("stagingProductionInd");
        elemField.setXmlName(new javax.xml.namespace.QName("", "stagingProductionInd"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("profileId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "profileId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("profileName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "profileName"));
        // The remaining String properties all map to nillable XML Schema strings, the same pattern
        // used for name.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataPoolUserName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataPoolUserName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("ownerTradingPartnerGLN");
        elemField.setXmlName(new javax.xml.namespace.QName("", "ownerTradingPartnerGLN"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("ownerTradingPartnerName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "ownerTradingPartnerName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("targetTradingPartnerGLN");
        elemField.setXmlName(new javax.xml.namespace.QName("", "targetTradingPartnerGLN"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("targetTradingPartnerName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "targetTradingPartnerName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        // Registered last, in the same order the fields are declared; each field name given here
        // has to match a getter and setter pair for the bean serializer to read or write it.
        elemField.setFieldName("permissions");
        elemField.setXmlName(new javax.xml.namespace.QName("", "permissions"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static instance rather than a copy, so any change made through it
        // affects every later serialization of this class.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Creates a new BeanSerializer on every call and ignores mechType; the Java type and XML
        // type come from the caller, while the field layout always comes from the shared typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Mirrors getSerializer: a new BeanDeserializer built from the same typeDesc. It relies on
        // the no-argument constructor and the setters to rebuild an instance from XML.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
