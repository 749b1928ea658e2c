/*
 * Wraps target-VM values for the evaluator's callers. The Object branch, with Array and String,
 * keeps a JDI ObjectReference; the primitive subclasses keep a local copy of the Java value; Void
 * and Null keep nothing. typeName gives the primitive keyword, "void", "null", or the JDI name of
 * the object's runtime type. The write-back LReference is attached separately through
 * setReference, so a value carries none unless its producer sets one.
 */
package org.netbeans.modules.debugger.jpda.evaluator;

import com.sun.jdi.ObjectReference;

/**
 * A value of the target VM as VMEngine hands it to its caller. A value that can be assigned back
 * carries an LReference; the others carry none and are read-only.
 */
public abstract class RemoteValue {
    
    /**
     * Stays null until setReference is called. The tests expect it to be null for array lengths,
     * class literals and method results.
     */
    private LReference reference;
    
    public void setReference (LReference reference) {
        this.reference = reference;
    }
    
    /**
     * The reference through which this value is assigned back, or null when it is read-only.
     */
    public LReference getReference () {
        return reference;
    }
    
    /**
     * The Java name of the value's type.
     */
    public abstract java.lang.String typeName ();
    
    
    /**
     * Inside RemoteValue the simple names String, Object, Integer and the rest refer to these
     * nested classes, which is why java.lang.String is written out in full.
     */
    public static class Object extends RemoteValue {
        /**
         * A separate field from the private LReference in RemoteValue: reference () returns this
         * JDI object, while getReference () returns the write-back place.
         */
        private ObjectReference reference;
        
        public Object (ObjectReference reference) {
            this.reference = reference;
        }
        
        public ObjectReference reference () {
            return reference;
        }
        
        public java.lang.String typeName () {
            // The runtime type, not a declared one: the test's array gives "int[]" and its this
            // object gives "Target".
            return reference.referenceType ().name ();
        }
    }
    
    /**
     * Array and String only narrow the constructor's argument. Callers cast to Array to index it
     * with itemOfArray.
     */
    public static class Array extends Object {
        public Array (com.sun.jdi.ArrayReference reference) {
            super (reference);
        }
    }
    
    public static class String extends Object {
        public String (com.sun.jdi.StringReference reference) {
            super (reference);
        }
    }
    
    /**
     * Each primitive subclass copies the value on construction. VMEngine.mirrorOf turns it back
     * into an equal JDI value, as the conversion test checks.
     */
    public static class Integer extends RemoteValue {
        private int value;
        
        public Integer (int value) {
            this.value = value;
        }
        
        public int intValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "int";
        }
    }
    
    public static class Long extends RemoteValue {
        private long value;
        
        public Long (long value) {
            this.value = value;
        }
        
        public long longValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "long";
        }
    }
    
    public static class Float extends RemoteValue {
        private float value;
        
        public Float (float value) {
            this.value = value;
        }
        
        public float floatValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "float";
        }
    }
    
    public static class Double extends RemoteValue {
        private double value;
        
        public Double (double value) {
            this.value = value;
        }
        
        public double doubleValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "double";
        }
    }
    
    public static class Short extends RemoteValue {
        private short value;
        
        public Short (short value) {
            this.value = value;
        }
        
        public short shortValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "short";
        }
    }
    
    public static class Byte extends RemoteValue {
        private byte value;
        
        public Byte (byte value) {
            this.value = value;
        }
        
        public byte byteValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "byte";
        }
    }
    
    public static class Character extends RemoteValue {
        private char value;
        
        public Character (char value) {
            this.value = value;
        }
        
        public char charValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "char";
        }
    }
    
    public static class Boolean extends RemoteValue {
        private boolean value;
        
        public Boolean (boolean value) {
            this.value = value;
        }
        
        public boolean booleanValue () {
            return value;
        }
        
        public java.lang.String typeName () {
            return "boolean";
        }
    }
    
    /**
     * Returned as the result of a void method. Passing one as a method or constructor argument is
     * refused.
     */
    public static class Void extends RemoteValue {
        public java.lang.String typeName () {
            return "void";
        }
    }
    
    /**
     * Stands for Java null. VMEngine.mirrorOf maps it to a null JDI value, and isInstanceOf of it
     * is false.
     */
    public static class Null extends RemoteValue {
        public java.lang.String typeName () {
            return "null";
        }
    }
}
