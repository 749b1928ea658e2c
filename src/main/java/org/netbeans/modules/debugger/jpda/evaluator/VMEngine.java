/*
 * Evaluates names, field and array accesses, method calls, constructor calls and type tests
 * against one suspended thread of a debugged virtual machine through JDI. The constructor takes
 * the thread's top frame, and every lookup reads from that frame. Values read from the target are
 * wrapped by resolveValue into RemoteValue kinds, and most carry an LReference so they can be
 * assigned later; mirrorOf turns them back into JDI values for calls. Calls choose an overload
 * with mostSpecificMethod and isAssignable, run single-threaded, then fetch frame 0 again. Errors
 * go to PValue.error.
 */
package org.netbeans.modules.debugger.jpda.evaluator;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteType;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharType;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatType;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongType;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveType;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class VMEngine {
    
    private VirtualMachine vm;
    private ThreadReference threadReference;
    /**
     * Package or class prefixes, tried in list order by resolveTypeName when a bare type name is
     * not found; never null once the constructor has run.
     */
    private List imports;
    /**
     * Frame 0 of threadReference; it is replaced after each method or constructor invocation.
     */
    private StackFrame stackFrame;
    
    
    public VMEngine (VirtualMachine vm, ThreadReference threadReference, List imports) throws EvaluateException {
        this.vm = vm;
        this.threadReference = threadReference;
        // A null import list becomes an empty one, so resolveTypeName can loop over it without a
        // null check.
        this.imports = imports != null ? imports : new LinkedList ();
        stackFrame = null;
        try {
            // JDI only hands out frames of a suspended thread, so a running thread ends up at the
            // error below.
            stackFrame = threadReference.frame (0);
        } catch (Exception ex) {
            PValue.error ("CTL_Cannot_obtain_stack_frame");
        }
    }
    
    /**
     * Resolves a dotted name such as "a.b.c": the first token is tried as a local, a field of
     * this, then a static of the current class, and every token after that is a field access. An
     * empty string makes the first nextToken throw NoSuchElementException.
     */
    public RemoteValue resolveVariableName (String var) throws EvaluateException {
        StringTokenizer st = new StringTokenizer (var, ".");
        String name = st.nextToken ();
        RemoteValue value = localValue (name);
        if (value == null)
            value = instanceValue (name);
        if (value == null)
            value = staticValue (name);
        // No variable matched, so leading tokens are read as a class name. For
        // "java.lang.Integer.MAX_VALUE", "java" and then "java.lang" fail, "java.lang.Integer"
        // resolves, and the next token is read as its static field.
        if (value == null) {
            boolean resolveImports = true;
            String className = name;
            while (st.hasMoreTokens ()) {
                ReferenceType rt = resolveTypeName (className, resolveImports);
                if (rt != null) {
                    value = staticValue (
                        rt,
                        st.nextToken ()
                    );
                    break;
                }
                className = className + "." + st.nextToken ();
                // Import prefixes apply only to the first simple name; longer dotted names must be
                // fully qualified.
                resolveImports = false;
            }
        }
        // Also reached when a class resolved but the token after it was not a static field or
        // "class".
        if (value == null) {
            PValue.error ("CTL_Unknown_identifier", var);
            return null;
        }
        // Each remaining token steps one field deeper; a primitive value in the middle of the
        // chain stops with an error.
        while (st.hasMoreTokens ()) {
            var = st.nextToken ();
            if (!(value instanceof RemoteValue.Object)) {
                PValue.error ("CTL_Unknown_field_name", var);
                return null;
            }
            RemoteValue v = field (
                (RemoteValue.Object) value,
                var
            );
            if (v == null) {
                PValue.error ("CTL_Unknown_field_name", var);
                return null;
            }
            value = v;
        }
        return value;
    }
    
    /**
     * "this" is answered from the frame directly; a static frame has no this object and reports an
     * error instead of falling through to fields.
     */
    public RemoteValue localValue (String name) throws EvaluateException {
        if (name.equals ("this")) {
            ObjectReference or = stackFrame.thisObject ();
            if (or == null) {
                PValue.error ("CTL_No_this_object");
                return null;
            }
            return resolveValue (or);
        }
        try {
            // JDI throws AbsentInformationException when the class has no local variable tables;
            // returning null lets the caller go on to fields and statics.
            LocalVariable lv = stackFrame.visibleVariableByName (name);
            if (lv == null) return null;
            RemoteValue value = resolveValue (stackFrame.getValue (lv));
            // The LReference lets an assignment write back into this local in the frame.
            value.setReference (new LReference.LocalVariable (this, stackFrame, lv));
            return value;
        } catch (AbsentInformationException ex) {
        } catch (Exception ex) {}
        return null;
    }
    
    /**
     * Looks the name up as a field of the runtime type of this; any failure, including a static
     * frame, yields null so resolveVariableName tries statics next.
     */
    public RemoteValue instanceValue (String name) {
        try {
            ObjectReference or = stackFrame.thisObject ();
            if (or == null) return null;
            Field f = or.referenceType ().fieldByName (name);
            if (f == null) return null;
            RemoteValue value = resolveValue (or.getValue (f));
            value.setReference (new LReference.InstanceVariable (this, or, f));
            return value;
        } catch (Exception ex) {
            return null;
        }
    }
    
    public RemoteValue staticValue (String name) {
        try {
            // The static lookup uses the type that declares the method running in frame 0.
            ReferenceType rt = stackFrame.location ().declaringType ();
            return staticValue (rt, name);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Reads a static field of rt, or answers "class" with the java.lang.Class mirror; a matching
     * instance field is ignored here.
     */
    private RemoteValue staticValue (ReferenceType rt, String name) {
        try {
            Field f = rt.fieldByName (name);
            if (f != null && f.isStatic ()) {
                RemoteValue value = resolveValue (rt.getValue (f));
                value.setReference (new LReference.StaticVariable (this, rt, f));
                return value;
            }
            if (name.equals ("class"))
                return resolveValue (rt.classObject ());
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Reads a field of an object, or "length" of an array. Errors from PValue.error pass through,
     * while other JDI failures become null, which resolveVariableName reports as an unknown field.
     */
    public RemoteValue field (RemoteValue.Object var, String name) throws EvaluateException {
        try {
            ObjectReference or = var.reference ();
            if (or instanceof ArrayReference) {
                if (name.equals ("length"))
                    return new RemoteValue.Integer (((ArrayReference) or).length ());
                PValue.error ("CTL_Unknown_field_name", name);
                return null;
            }
            Field f = or.referenceType ().fieldByName (name);
            if (f == null) {
                PValue.error ("CTL_Unknown_field_name", name);
                return null;
            }
            RemoteValue value = resolveValue (or.getValue (f));
            value.setReference (new LReference.InstanceVariable (this, or, f));
            return value;
        } catch (EvaluateException ex) {
            throw ex;
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Reads one element; an array of length 3 accepts indexes 0 to 2 and rejects 3 before JDI is
     * asked.
     */
    public RemoteValue itemOfArray (RemoteValue.Array var, int index)
    throws EvaluateException {
        ArrayReference ar = (ArrayReference) var.reference ();
        if ( (index < 0) || (index >= ar.length ())) {
            PValue.error ("CTL_Array_index_out_of_bounds", new Integer (index));
            return null;
        }
        RemoteValue value = resolveValue (ar.getValue (index));
        // The LReference keeps the array and index so that element can be assigned later.
        value.setReference (new LReference.ArrayItem (this, ar, index));
        return value;
    }
    
    /**
     * If 'className' is not null, it is a name of the class to invoke method on.
     * In that case,'method' must be static! Otherwise, one of (invObj, className)
     * is null and the other is not null.
     *
     * @param invObj The object on which the method is invoked. Has to be null
     * when 'className' is not null.
     * @param className The class to invoke static method on.
     * @param name The method name.
     * @param arguments Arguments for the method invocation.
     *
     * @return The result of the method invocation, value of this non-void method.
     */
    public RemoteValue invokeMethod (
        RemoteValue.Object invObj,
        String className,
        String name,
        List arguments
    ) throws EvaluateException {
        // Receiver choice: an explicit object; else a named class for a static call; else this of
        // the frame, or, in a static frame, the declaring type, which makes the call static.
        ObjectReference or = null;
        ReferenceType rt = null;
        if (invObj == null) {
            if (className != null) {
                rt = resolveTypeName (className, true);
                if (rt == null) {
                    PValue.error ("CTL_Unknown_identifier", className);
                    return null;
                }
            } else {
                or = stackFrame.thisObject ();
                if (or == null)
                    rt = stackFrame.location ().declaringType ();
            }
        } else {
            or = invObj.reference ();
        }
        if (or != null)
            rt = or.referenceType ();
        // Array types, and interfaces found through className, are not ClassType, so no call is
        // made on them.
        if (!(rt instanceof ClassType)) {
            PValue.error ("CTL_Cannot_invoke_method_on_array", name);
            return null;
        }
        ClassType ct = (ClassType) rt;
        List ml = ct.methodsByName (name);
        if (ml.size () == 0) {
            PValue.error ("CTL_No_method_found", name);
            return null;
        }
        // Arguments become JDI values; RemoteValue.Null becomes a Java null, which
        // mostSpecificMethod treats as fitting any reference parameter.
        List mirrorOfArgs = new ArrayList ();
        for (int i = 0; i < arguments.size (); i++) {
            RemoteValue rv = (RemoteValue) arguments.get (i);
            if (rv instanceof RemoteValue.Void) {
                PValue.error ("CTL_Void_value_cannot_be_passed", name);
                return null;
            }
            if (rv instanceof RemoteValue.Null)
                mirrorOfArgs.add (null);
            else
                mirrorOfArgs.add (mirrorOf (rv));
        }
        // Overload selection takes arity, argument types and specificity into account; the choice
        // is explained at mostSpecificMethod.
        Method method = mostSpecificMethod (ml, mirrorOfArgs);
        if (method == null) {
            PValue.error ("CTL_No_method_matches_parameters", name);
            return null;
        }
        Value value;
        try {
            // Only this thread runs during the call.
            if (or != null)
                value = or.invokeMethod (threadReference, method, mirrorOfArgs, ObjectReference.INVOKE_SINGLE_THREADED);
            else
                value = ct.invokeMethod (threadReference, method, mirrorOfArgs, ClassType.INVOKE_SINGLE_THREADED);
        } catch (InvocationException e) {
            // InvocationException means the target code itself threw; the report names the thrown
            // exception's class.
            PValue.error ("CTL_Method_has_thrown_exception", name, e.exception ().referenceType ().name ());
            return null;
        } catch (Exception e) { 
            PValue.error ("CTL_Exception_during_method_invocation", name, e.getClass ().getName ());
            return null;
        } finally {
            // Invoking resumes the thread, which invalidates the old StackFrame mirror, so frame 0
            // is fetched again before any later lookup, also when the method has thrown.
            try {
                stackFrame = threadReference.frame (0);
            } catch (Exception ex) {}
        }
        // A void method comes back as a VoidValue and so as RemoteValue.Void.
        return resolveValue (value);
    }
    
    public RemoteValue.Object createNewObject (String className, List arguments)
    throws EvaluateException {
        // Creates an object in the target through a constructor chosen like an overload in
        // invokeMethod.
        ReferenceType rt = resolveTypeName (className, true);
        if (rt == null) {
            PValue.error ("CTL_Unknown_identifier", className);
            return null;
        }
        if (rt instanceof InterfaceType) {
            PValue.error ("CTL_Cannot_create_instance_of_interface", className);
            return null;
        }
        if (rt instanceof ArrayType) {
            PValue.error ("CTL_Array_creation_not_supported", className);
            return null;
        }
        // JDI names constructors "<init>", so this lists the constructors of the class.
        List ml = rt.methodsByName ("<init>");
        List mirrorOfArgs = new ArrayList ();
        for (int i = 0; i < arguments.size (); i++) {
            RemoteValue rv = (RemoteValue) arguments.get (i);
            if (rv instanceof RemoteValue.Void) {
                PValue.error ("CTL_Void_value_cannot_be_passed_to_constructor", className);
                return null;
            }
            if (rv instanceof RemoteValue.Null)
                mirrorOfArgs.add (null);
            else
                mirrorOfArgs.add (mirrorOf (rv));
        }
        Method method = mostSpecificMethod (ml, mirrorOfArgs);
        if (method == null) {
            PValue.error ("CTL_No_constructor_matches_parameters", className);
            return null;
        }
        ObjectReference or;
        try {
            // Interfaces and arrays were turned away above, so only a ClassType reaches this cast.
            or = ((ClassType) rt).newInstance
                (threadReference, method, mirrorOfArgs, ClassType.INVOKE_SINGLE_THREADED);
        } catch (InvocationException e) {
            PValue.error ("CTL_Constructor_has_thrown_exception", className, e.exception ().referenceType ().name ());
            return null;
        } catch (Exception e) {
            PValue.error ("CTL_Exception_during_constructor_invocation", className, e.getClass ().getName ());
            return null;
        } finally {
            try {
                // As in invokeMethod, the constructor call resumes the thread, so frame 0 is
                // fetched again.
                stackFrame = threadReference.frame (0);
            } catch (Exception e) {}
        }
        return (RemoteValue.Object) resolveValue (or);
    }
    
    public boolean isInstanceOf (RemoteValue var, String className) 
    throws EvaluateException {
        // The type is resolved first, so an unknown class name is reported even when the operand
        // is null.
        ReferenceType rt = resolveTypeName (className, true);
        if (rt == null) {
            PValue.error ("CTL_Unknown_identifier", className);
            return false;
        }
        // Null is an instance of nothing, as in Java's instanceof.
        if (var instanceof RemoteValue.Null) return false;
        if (!(var instanceof RemoteValue.Object)) {
            PValue.error ("CTL_First_operand_not_instance", var.typeName ());
            return false;
        }
        ReferenceType rt2 = ((RemoteValue.Object) var).reference ().
            referenceType ();
        if (rt2 instanceof ClassType)
            return resolveInstanceOf ((ClassType) rt2, rt);
        // An array is an instance of its own type, java.lang.Object, Cloneable and Serializable.
        if (rt2 instanceof ArrayType)
            return isAssignable (rt2, rt);
        return false;
    }
    
    /**
     * Walks ct and its superclasses, then every interface ct implements directly or indirectly,
     * and returns true when rt is any of them.
     */
    private boolean resolveInstanceOf (ClassType ct, ReferenceType rt) {
        // check the class itself and its superclasses, then all interfaces
        ClassType c = ct;
        while (c != null) {
            if (rt.equals (c)) return true;
            c = c.superclass ();
        }
        List il = ct.allInterfaces ();
        for (int i = 0; i < il.size (); i++)
            if (rt.equals (il.get (i)))
                return true;
        return false;
    }
    
    /**
     * Finds a loaded type by name. For "List" with imports ["java.util"], the plain lookup fails
     * and "java.util.List" is tried; the first import that matches wins. Types not yet loaded in
     * the target are not found.
     */
    private ReferenceType resolveTypeName (String typeName, boolean resolveImports) {
        try {
            List classes = vm.classesByName (typeName);
            if (classes.size () == 0 && resolveImports) {
                int i = 0, k = imports.size ();
                for (; i < k; i++) {
                    String className = (String) imports.get (i);
                    classes = vm.classesByName (className + "." + typeName);
                    if (classes.size () != 0) break;
                }
            }
            if (classes.size () == 0)
                return null;
            ReferenceType rt = (ReferenceType) classes.get (0);
            // The same name can be loaded by several class loaders; the type whose loader is the
            // loader of the current frame's class is preferred, and otherwise the first one found
            // is used.
            if (classes.size () > 1) {
                // prefer the type loaded by the current frame's class loader
                ClassLoaderReference classLoaderReference = 
                    stackFrame.location ().declaringType ().classLoader ();
                int i = 0, k = classes.size ();
                for (; i < k; i++) {
                    ReferenceType rt1 = (ReferenceType) classes.get (i);
                    if (classLoaderReference == rt1.classLoader ())
                        return rt1;
                }
            }
            return rt;
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Picks an overload in two passes: keep the non-abstract methods whose arity matches and whose
     * parameters accept every argument, then scan them, keeping the one whose parameter types all
     * fit the current pick's.
     */
    private Method mostSpecificMethod (List methods, List mirrorOfArgs) {
        Method m1 = null;
        try {
            List ml = new ArrayList ();
            int i, k = methods.size ();
            for (i = 0; i < k; i++) {
                Method m = (Method) methods.get (i);
                List argTypes;
                try {
                    // argumentTypes throws when a parameter type is not loaded in the target; such
                    // methods are skipped rather than failing the whole lookup.
                    argTypes = m.argumentTypes ();
                } catch (Exception ex) {
                    continue;
                }
                // look for methods with same number of arguments
                if (!m.isAbstract () &&
                    argTypes.size () == mirrorOfArgs.size ()
                ) {
                    // look for assignable methods
                    boolean assignable = true;
                    int ii, kk = argTypes.size ();
                    for (ii = 0; ii < kk; ii++) {
                        if (!isAssignable (
                            (Value) mirrorOfArgs.get (ii),
                            (Type) argTypes.get (ii)
                        )) {
                            assignable = false;
                            break;
                        }
                    }
                    if (assignable)
                        ml.add (m);
                }
            }
            // No applicable method; the caller reports that no method matches.
            if (ml.size () == 0) return null;
            // select more specific method
            m1 = (Method) ml.get (0);
            List argTypes1 = m1.argumentTypes ();
            // With foo(Object) and foo(String) for a String argument, both apply; String fits
            // Object, so foo(String) replaces foo(Object). When neither fits the other, the
            // earlier pick stays and no ambiguity is reported.
            int j = 1;
            for (; j < ml.size (); j++) {
                Method m2 = (Method) ml.get (j);
                List argTypes2 = m2.argumentTypes ();
                int ii, kk = argTypes2.size ();
                boolean assignable = true;
                for (ii = 0; ii < kk; ii++) {
                    if (!isAssignable (
                        (Type) argTypes2.get (ii),
                        (Type) argTypes1.get (ii)
                    )) {
                        assignable = false;
                        break;
                    }
                }
                // Equal parameter lists fit each other, so among such methods the later one in the
                // list is kept.
                if (assignable) {
                    m1 = m2;
                    argTypes1 = argTypes2;
                }
            }
            return m1;
        } catch (Exception ex) {
        }
        // On an exception during the scan, the best method found so far is returned, which may be
        // null.
        return m1;
    }
    
    /**
     * Widening rank used by isAssignable. A lower rank widens to a higher one, so byte (1) goes to
     * int (3), but long (4) does not go to int (3). Char and short share rank 2, so neither
     * converts to the other; isAssignable keeps byte from char.
     */
    private static int indexOfPrimitiveType (PrimitiveType t) {
        if (t instanceof IntegerType) return 3;
        if (t instanceof LongType) return 4;
        if (t instanceof FloatType) return 5;
        if (t instanceof DoubleType) return 6;
        if (t instanceof CharType) return 2;
        if (t instanceof ShortType) return 2;
        if (t instanceof ByteType) return 1;
        // Boolean gets rank 0, but isAssignable decides boolean before ranks are compared.
        return 0;
    }
    
    /**
     * A null argument fits any reference parameter but no primitive one.
     */
    private boolean isAssignable (Value val, Type t2) {
        if (val == null)
            return (!(t2 instanceof PrimitiveType));
        return isAssignable (val.type (), t2);
    }
    
    /**
     * Tells whether a value of type t1 may be passed where t2 is expected, using Java widening
     * without boxing: a primitive never goes to a reference type, and a reference type never goes
     * to a primitive.
     */
    private boolean isAssignable (Type t1, Type t2) {
        if (t1 instanceof PrimitiveType) {
            if (!(t2 instanceof PrimitiveType)) return false;
            if ( (t1 instanceof BooleanType) || (t2 instanceof BooleanType))
                return (t1 instanceof BooleanType) && (t2 instanceof BooleanType);
            // Only char itself converts to char; byte does not widen to it.
            if (t2 instanceof CharType) return t1 instanceof CharType;
            int i1 = indexOfPrimitiveType ((PrimitiveType) t1);
            int i2 = indexOfPrimitiveType ((PrimitiveType) t2);
            // int to long is 3 < 4, so true; long to int is false; char to short has equal rank 2
            // but different types, so false.
            return (i1 < i2) || ((i1 == i2) && t1.equals (t2));
        }
        if (!(t2 instanceof ReferenceType)) return false;
        // An array is assignable to its own type, java.lang.Object, Cloneable and Serializable.
        if (t1 instanceof ArrayType)
            return t1.equals (t2) || t2.name ().equals ("java.lang.Object") ||
                t2.name ().equals ("java.lang.Cloneable") || t2.name ().equals ("java.io.Serializable");
        // An interface, as a parameter type compared with another, is assignable to itself, its
        // superinterfaces and java.lang.Object.
        if (t1 instanceof InterfaceType) {
            if (t1.equals (t2) || t2.name ().equals ("java.lang.Object")) return true;
            List il = ((InterfaceType) t1).superinterfaces ();
            for (int i = 0; i < il.size (); i++)
                if (isAssignable ((Type) il.get (i), t2))
                    return true;
            return false;
        }
        // Arrays and interfaces returned above, so t1 is a ClassType and the class hierarchy
        // decides.
        ClassType ct = (ClassType) t1;
        ReferenceType rt = (ReferenceType) t2;
        return resolveInstanceOf (ct, rt);
    }
    
    /**
     * Creates the string inside the target VM and wraps its reference.
     */
    public RemoteValue.String stringToObject (String string) {
        return new RemoteValue.String (
            vm.mirrorOf (string)
        );
    }
    
    public String toStringValue (RemoteValue.Object value) throws EvaluateException {
        // Calls toString with no arguments in the target, so it runs target code and refreshes the
        // stack frame like any invokeMethod call.
        RemoteValue result = invokeMethod (value, null, "toString", new ArrayList ());
        if (result instanceof RemoteValue.Null) return null;
        // A non-null result is read as a string reference and its text is copied out of the
        // target.
        return ((StringReference) ((RemoteValue.String) result).reference ()).value ();
    }
    
    public boolean instancesEquals (
        RemoteValue.Object instance1,
        RemoteValue.Object instance2
    ) {
        // JDI object mirrors are equal when they stand for the same object in the target, so this
        // is an identity test there, not equals().
        return instance1.reference ().equals (
            instance2.reference ()
        );
    }
    
    /**
     * Wraps a JDI value in the matching RemoteValue kind. Arrays and strings are tested before
     * plain objects because both are also ObjectReferences; a Java null becomes RemoteValue.Null.
     */
    public RemoteValue resolveValue (Value value) {
        if (value instanceof ObjectReference) {
            if (value instanceof ArrayReference)
                return new RemoteValue.Array ((ArrayReference) value);
            if (value instanceof StringReference)
                return new RemoteValue.String ((StringReference) value);
            return new RemoteValue.Object ((ObjectReference) value);
        }
        if (value instanceof BooleanValue)
            return new RemoteValue.Boolean (((BooleanValue) value).value ());
        if (value instanceof IntegerValue)
            return new RemoteValue.Integer (((IntegerValue) value).value ());
        if (value instanceof LongValue)
            return new RemoteValue.Long (((LongValue) value).value ());
        if (value instanceof FloatValue)
            return new RemoteValue.Float (((FloatValue) value).value ());
        if (value instanceof DoubleValue)
            return new RemoteValue.Double (((DoubleValue) value).value ());
        if (value instanceof ShortValue)
            return new RemoteValue.Short (((ShortValue) value).value ());
        if (value instanceof ByteValue)
            return new RemoteValue.Byte (((ByteValue) value).value ());
        if (value instanceof CharValue)
            return new RemoteValue.Character (((CharValue) value).value ());
        if (value instanceof VoidValue)
            return new RemoteValue.Void ();
        if (value == null)
            return new RemoteValue.Null ();
        // Reached only for a value of a kind not listed above.
        return null;
    }
    
    /**
     * Turns a RemoteValue back into a JDI value for calls; primitives are created afresh in the
     * target VM, while objects reuse their existing reference.
     */
    public Value mirrorOf (RemoteValue value) {
        if (value instanceof RemoteValue.Integer)
            return vm.mirrorOf (((RemoteValue.Integer) value).intValue ());
        if (value instanceof RemoteValue.Long)
            return vm.mirrorOf (((RemoteValue.Long) value).longValue ());
        if (value instanceof RemoteValue.Byte)
            return vm.mirrorOf (((RemoteValue.Byte) value).byteValue ());
        if (value instanceof RemoteValue.Short)
            return vm.mirrorOf (((RemoteValue.Short) value).shortValue ());
        if (value instanceof RemoteValue.Float)
            return vm.mirrorOf (((RemoteValue.Float) value).floatValue ());
        if (value instanceof RemoteValue.Double)
            return vm.mirrorOf (((RemoteValue.Double) value).doubleValue ());
        if (value instanceof RemoteValue.Character)
            return vm.mirrorOf (((RemoteValue.Character) value).charValue ());
        if (value instanceof RemoteValue.Boolean)
            return vm.mirrorOf (((RemoteValue.Boolean) value).booleanValue ());
        if (value instanceof RemoteValue.Object)
            return ((RemoteValue.Object) value).reference ();
        // Null and Void fall through to here; invokeMethod and createNewObject screen both before
        // calling.
        return null;
    }
    
}
