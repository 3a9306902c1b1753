/*
 * Carries a user's id, login, first and last name and e-mail as a bean that Apache Axis maps to
 * and from the XML type User in namespace "Server". The static block builds one shared TypeDesc
 * that lists the five fields as unqualified elements in a fixed order. getSerializer and
 * getDeserializer give that TypeDesc to Axis's bean serializer and deserializer, so both
 * directions use the same mapping. equals and hashCode cover all five fields, and each uses an
 * instance flag so that a re-entrant call returns early instead of recursing.
 */
package com.mitevan.epim.webservice;

/**
 * A user of the server.
 * Bean of XML type {Server}User, serialized by Axis through its type description.
 */
public class User  implements java.io.Serializable {
    /**
     * Primitive, so it is 0 until set and is declared non-nillable in the XML mapping.
     */
    private long userId;
    /**
     * Nullable like the other string fields; two null values compare equal, but null and an empty
     * string do not.
     */
    private String login;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * The bean deserializer needs this constructor and fills the fields through the setters
     * afterwards.
     */
    public User() {
    }

    /**
     * Sets all five fields at once; no field is checked, so any string may be null.
     */
    public User(
           long userId,
           String login,
           String firstName,
           String lastName,
           String email) {
           this.userId = userId;
           this.login = login;
           this.firstName = firstName;
           this.lastName = lastName;
           this.email = email;
    }


    /**
     * Gets the userId value for this User.
     */
    public long getUserId() {
        return userId;
    }


    /**
     * Sets the userId value for this User.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }


    /**
     * Gets the login value for this User.
     */
    public String getLogin() {
        return login;
    }


    /**
     * Sets the login value for this User.
     */
    public void setLogin(String login) {
        this.login = login;
    }


    /**
     * Gets the firstName value for this User.
     */
    public String getFirstName() {
        return firstName;
    }


    /**
     * Sets the firstName value for this User.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }


    /**
     * Gets the lastName value for this User.
     */
    public String getLastName() {
        return lastName;
    }


    /**
     * Sets the lastName value for this User.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }


    /**
     * Gets the email value for this User.
     */
    public String getEmail() {
        return email;
    }


    /**
     * Sets the email value for this User.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Holds the object under comparison while equals runs; a nested call into equals then falls to
     * the identity check below.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized because the guard field is shared by every caller of this instance.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof User)) return false;
        User other = (User) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // During a running comparison a re-entrant call only checks whether it is being asked
        // about the same object.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // All five fields must match; each string matches when both are null or equal by
        // String.equals, so a user with email null differs from one with email "", even when the
        // id and other fields agree.
        _equals = true && 
            this.userId == other.getUserId() &&
            ((this.login==null && other.getLogin()==null) || 
             (this.login!=null &&
              this.login.equals(other.getLogin()))) &&
            ((this.firstName==null && other.getFirstName()==null) || 
             (this.firstName!=null &&
              this.firstName.equals(other.getFirstName()))) &&
            ((this.lastName==null && other.getLastName()==null) || 
             (this.lastName!=null &&
              this.lastName.equals(other.getLastName()))) &&
            ((this.email==null && other.getEmail()==null) || 
             (this.email!=null &&
              this.email.equals(other.getEmail())));
        // Cleared before returning so the next call runs the full comparison.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is running; a re-entrant call returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the id's Long hash plus each non-null string's hash; null strings add
        // nothing.
        int _hashCode = 1;
        // For userId 2 Long.hashCode is 2, so a user whose strings are all null hashes to 1 + 2 =
        // 3; bigger sums wrap around on int overflow.
        _hashCode += new Long(getUserId()).hashCode();
        if (getLogin() != null) {
            _hashCode += getLogin().hashCode();
        }
        if (getFirstName() != null) {
            _hashCode += getFirstName().hashCode();
        }
        if (getLastName() != null) {
            _hashCode += getLastName().hashCode();
        }
        if (getEmail() != null) {
            _hashCode += getEmail().hashCode();
        }
        // Reset so later calls compute the hash again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(User.class, true);

    static {
        // The five elements are then added in the order they are written.
        typeDesc.setXmlType(new javax.xml.namespace.QName("Server", "User"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // Non-nillable because a primitive long has no null value.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("login");
        elemField.setXmlName(new javax.xml.namespace.QName("", "login"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // String elements are nillable, so null fields travel as nil elements.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("firstName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "firstName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("lastName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "lastName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("email");
        elemField.setXmlName(new javax.xml.namespace.QName("", "email"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static description shared by the serializer and the deserializer.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // A fresh serializer is built per call, always around the same static typeDesc.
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
        // Reading uses the same typeDesc as writing, so element names and order agree.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
