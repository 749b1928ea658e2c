/*
 * Records where a target-VM value was read from so that a new value can be written back there.
 * setValue converts a RemoteValue to a JDI Value through the shared VMEngine and hands it to the
 * subclass's assign. The four subclasses write a local variable of the thread's top frame, an
 * instance field, a static field or an array element. Any exception from the conversion or the
 * write is reported through PValue.error, so callers see an EvaluateException in its place.
 */
package org.netbeans.modules.debugger.jpda.evaluator;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

/**
 * Names the place that a RemoteValue was read from, so that a new value can be assigned to it.
 */
public abstract class LReference {
    
    /**
     * Kept so setValue can convert values; each subclass passes it up through its constructor.
     */
    private VMEngine engine;
    
    LReference (VMEngine engine) {
        this.engine = engine;
    }
    
    /**
     * Assigns the value, turned into a JDI value by the engine; RemoteValue.Null assigns null.
     */
    public void setValue (RemoteValue value) throws EvaluateException {
        try {
            assign (engine.mirrorOf (value));
        } catch (Exception ex) {
            // PValue.error always throws, so every failure ends here. With the test's int local
            // and a String value, the message reads "Cannot assign the value to local:
            // com.sun.jdi.InvalidTypeException".
            PValue.error ("CTL_Cannot_assign_value", name (), ex.getClass ().getName ());
        }
    }
    
    /**
     * Receives null for RemoteValue.Null. It may throw anything, since setValue turns each
     * exception into an error.
     */
    abstract void assign (Value value) throws Exception;
    
    /**
     * Fills the first argument of the error message in setValue.
     */
    abstract String name ();
    
    
    public static class LocalVariable extends LReference {
        private ThreadReference thread;
        private com.sun.jdi.LocalVariable variable;
        
        public LocalVariable (VMEngine engine, StackFrame stackFrame, com.sun.jdi.LocalVariable variable) {
            super (engine);
            // Only the thread is kept, not the frame, so that assign can look the frame up afresh.
            this.thread = stackFrame.thread ();
            this.variable = variable;
        }
        
        /**
         * A method invoked since the value was read makes the old StackFrame mirror invalid, so
         * frame 0, the frame that VMEngine evaluates in, is fetched again.
         */
        void assign (Value value) throws Exception {
            thread.frame (0).setValue (variable, value);
        }
        
        String name () {
            return variable.name ();
        }
    }
    
    public static class InstanceVariable extends LReference {
        private ObjectReference object;
        private Field field;
        
        public InstanceVariable (VMEngine engine, ObjectReference object, Field field) {
            super (engine);
            this.object = object;
            this.field = field;
        }
        
        void assign (Value value) throws Exception {
            object.setValue (field, value);
        }
        
        String name () {
            return field.name ();
        }
    }
    
    public static class StaticVariable extends LReference {
        private ReferenceType type;
        private Field field;
        
        public StaticVariable (VMEngine engine, ReferenceType type, Field field) {
            super (engine);
            this.type = type;
            this.field = field;
        }
        
        /**
         * A type that is not a ClassType fails the cast, and setValue reports the
         * ClassCastException like any other exception.
         */
        void assign (Value value) throws Exception {
            ((ClassType) type).setValue (field, value);
        }
        
        String name () {
            return field.name ();
        }
    }
    
    public static class ArrayItem extends LReference {
        private ArrayReference array;
        private int index;
        
        public ArrayItem (VMEngine engine, ArrayReference array, int index) {
            super (engine);
            this.array = array;
            this.index = index;
        }
        
        void assign (Value value) throws Exception {
            array.setValue (index, value);
        }
        
        String name () {
            // The item at index 2 is named "[2]". An index outside the array makes the JDI write
            // throw, which setValue reports as an error.
            return "[" + index + "]";
        }
    }
}
