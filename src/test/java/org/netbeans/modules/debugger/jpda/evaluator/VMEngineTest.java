package org.netbeans.modules.debugger.jpda.evaluator;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Each job of VMEngine against the test program Target, stopped in its instance method stop ().
 */
public class VMEngineTest {
    
    private static VirtualMachine vm;
    private static ThreadReference thread;
    private static VMEngine engine;
    
    @BeforeClass
    public static void stop () throws Exception {
        thread = Example.stopAt (System.getProperty ("java.class.path"), "Target", "Target:38");
        vm = thread.virtualMachine ();
        // The imports let short names such as Integer.MIN_VALUE and Object resolve.
        engine = new VMEngine (vm, thread, Arrays.asList (new String [] {"java.util", "java.lang"}));
    }
    
    @AfterClass
    public static void exit () {
        vm.exit (0);
    }
    
    /**
     * Lets lambdas throw the checked EvaluateException, which Runnable cannot.
     */
    interface Call {
        void run () throws EvaluateException;
    }
    
    /** Job 11: every error is an EvaluateException with the bundle's message, arguments filled in. */
    private static void assertError (String message, Call call) {
        // fail throws an AssertionError, which the catch below does not take, so a call that
        // returns normally fails the test.
        try {
            call.run ();
            fail ("no EvaluateException: " + message);
        } catch (EvaluateException ex) {
            assertEquals (message, ex.getMessage ());
        }
    }
    
    private static RemoteValue get (String name) throws EvaluateException {
        return engine.resolveVariableName (name);
    }
    
    private static RemoteValue.Object object (String name) throws EvaluateException {
        return (RemoteValue.Object) get (name);
    }
    
    private static String string (RemoteValue value) throws EvaluateException {
        return engine.toStringValue ((RemoteValue.Object) value);
    }
    
    /**
     * With this as the object and no class name, the method is looked up on the Target object that
     * stop () runs on.
     */
    private static RemoteValue invoke (String name, RemoteValue[] arguments) throws EvaluateException {
        return engine.invokeMethod (object ("this"), null, name, Arrays.asList (arguments));
    }
    
    @Test
    public void openContext () throws Exception {
        // Only the breakpoint thread is suspended, so some other thread of the VM is running; the
        // last one found is used.
        ThreadReference running = null;
        for (ThreadReference t : vm.allThreads ())
            if (!t.isSuspended ()) running = t;
        // A final copy is needed because running is reassigned in the loop and the lambda needs an
        // effectively final variable.
        final ThreadReference notSuspended = running;
        assertError ("Cannot obtain the stack frame: the thread is not suspended.", () -> new VMEngine (vm, notSuspended, null));
        // Without imports, the fully named Target.count still resolves but Integer.MAX_VALUE does
        // not.
        VMEngine noImports = new VMEngine (vm, thread, null);
        assertEquals (7, ((RemoteValue.Integer) noImports.resolveVariableName ("Target.count")).intValue ());
        assertError ("Unknown identifier: Integer.MAX_VALUE", () -> noImports.resolveVariableName ("Integer.MAX_VALUE"));
    }
    
    @Test
    public void resolveNames () throws Exception {
        // local is 42 and name is "target" from main. count resolves unqualified as a static
        // field, and Integer resolves through the java.lang import.
        assertEquals (42, ((RemoteValue.Integer) get ("local")).intValue ());
        assertEquals ("Target target", string (get ("this")));
        assertEquals ("target", string (get ("name")));
        assertEquals (7, ((RemoteValue.Integer) get ("count")).intValue ());
        assertEquals (Integer.MAX_VALUE, ((RemoteValue.Integer) get ("java.lang.Integer.MAX_VALUE")).intValue ());
        assertEquals (Integer.MIN_VALUE, ((RemoteValue.Integer) get ("Integer.MIN_VALUE")).intValue ());
        // Target.class reads as the Class object, whose toString is "class Target". numbers.length
        // reads the array length, 3.
        assertEquals ("class Target", string (get ("Target.class")));
        assertEquals ("next", string (get ("this.next.name")));
        assertEquals (3, ((RemoteValue.Integer) get ("numbers.length")).intValue ());
        assertEquals ("java.lang.String", get ("text").typeName ());
    }
    
    @Test
    public void resolveErrors () throws Exception {
        // Lookup failures name the part that failed. That is the unknown first identifier, or the
        // field name after a dot, including any name but length on an array and any field on a
        // primitive.
        assertError ("Unknown identifier: nosuch", () -> get ("nosuch"));
        assertError ("Unknown identifier: no.such.Type", () -> get ("no.such.Type"));
        assertError ("Unknown field name: nosuch", () -> get ("next.nosuch"));
        assertError ("Unknown field name: size", () -> get ("numbers.size"));
        assertError ("Unknown field name: length", () -> get ("local.length"));
        assertError ("Unknown field name: nosuch", () -> engine.field (object ("next"), "nosuch"));
        // The per-scope lookups return null instead of throwing: name is a field, not a local;
        // local is not a field; and name is not static.
        assertNull (engine.localValue ("name"));
        assertNull (engine.instanceValue ("local"));
        assertNull (engine.staticValue ("name"));
    }
    
    @Test
    public void staticContext () throws Exception {
        ThreadReference main = Example.stopAt (System.getProperty ("java.class.path"), "Target", "Target:43");
        try {
            VMEngine inMain = new VMEngine (main.virtualMachine (), main, null);
            // In a static frame there is no this, and instanceValue returns null.
            assertError ("There is no this object in a static context.", () -> inMain.resolveVariableName ("this"));
            assertNull (inMain.instanceValue ("name"));
            assertEquals ("target", inMain.toStringValue ((RemoteValue.Object) inMain.resolveVariableName ("target.name")));
            List three = Collections.singletonList (new RemoteValue.Integer (3));
            // With neither an object nor a class name, twice is found as a static method of the
            // frame's class: 3 gives 6.
            assertEquals (6, ((RemoteValue.Integer) inMain.invokeMethod (null, null, "twice", three)).intValue ());
        } finally {
            main.virtualMachine ().exit (0);
        }
    }
    
    @Test
    public void itemOfArray () throws Exception {
        RemoteValue.Array numbers = (RemoteValue.Array) get ("numbers");
        // Index 2 holds 3, while 3 and -1 fail with the index in the message.
        assertEquals (3, ((RemoteValue.Integer) engine.itemOfArray (numbers, 2)).intValue ());
        assertError ("Array index out of bounds: 3", () -> engine.itemOfArray (numbers, 3));
        assertError ("Array index out of bounds: -1", () -> engine.itemOfArray (numbers, -1));
    }
    
    @Test
    public void invokeMethod () throws Exception {
        // Overloads are picked by argument type. An int matches pick (int), a char widens to int
        // since no char overload exists, and a long matches pick (long).
        assertEquals ("int", string (invoke ("pick", new RemoteValue [] {new RemoteValue.Integer (1)})));
        assertEquals ("int", string (invoke ("pick", new RemoteValue [] {new RemoteValue.Character ('c')})));
        assertEquals ("long", string (invoke ("pick", new RemoteValue [] {new RemoteValue.Long (1)})));
        // A String argument picks pick (String) over pick (Object), and null also picks String. A
        // Target picks Runnable through its interface, and an int array fits only Object.
        assertEquals ("String", string (invoke ("pick", new RemoteValue [] {get ("text")})));
        assertEquals ("String", string (invoke ("pick", new RemoteValue [] {new RemoteValue.Null ()})));
        assertEquals ("Runnable", string (invoke ("pick", new RemoteValue [] {get ("next")})));
        assertEquals ("Object", string (invoke ("pick", new RemoteValue [] {get ("numbers")})));
        List three = Collections.singletonList (new RemoteValue.Integer (3));
        // A class name with no object calls the static twice. With no object and no class name, an
        // instance method runs on this, giving "Target target".
        assertEquals (6, ((RemoteValue.Integer) engine.invokeMethod (null, "Target", "twice", three)).intValue ());
        assertEquals ("Target target", string (engine.invokeMethod (null, null, "toString", Collections.EMPTY_LIST)));
        // run is void, so the result is RemoteValue.Void.
        assertTrue (invoke ("run", new RemoteValue [0]) instanceof RemoteValue.Void);
    }
    
    @Test
    public void invokeErrors () throws Exception {
        // A Void argument is refused. A double does not narrow to int or long, and a boolean fits
        // none of the parameters, so no overload matches.
        assertError ("A void value cannot be passed to method pick.", () -> invoke ("pick", new RemoteValue [] {new RemoteValue.Void ()}));
        assertError ("No method named nosuch was found.", () -> invoke ("nosuch", new RemoteValue [0]));
        assertError ("No method pick matches the given arguments.", () -> invoke ("pick", new RemoteValue [] {new RemoteValue.Double (1)}));
        assertError ("No method pick matches the given arguments.", () -> invoke ("pick", new RemoteValue [] {new RemoteValue.Boolean (true)}));
        // An exception thrown in the target becomes an error naming its class, and invoking a
        // method on an array is refused.
        assertError ("Method fail has thrown java.lang.UnsupportedOperationException.", () -> invoke ("fail", new RemoteValue [0]));
        assertError ("Cannot invoke method clone on an array or an interface.", () -> engine.invokeMethod (object ("numbers"), null, "clone", Collections.EMPTY_LIST));
        assertError ("Unknown identifier: NoSuch", () -> engine.invokeMethod (null, "NoSuch", "twice", Collections.EMPTY_LIST));
    }
    
    @Test
    public void createNewObject () throws Exception {
        // stringToObject makes a String in the target, which selects Target (String); toString
        // then gives "Target new".
        RemoteValue.Object created = engine.createNewObject ("Target", Collections.singletonList (engine.stringToObject ("new")));
        assertEquals ("Target new", engine.toStringValue (created));
        assertError ("Unknown identifier: NoSuch", () -> engine.createNewObject ("NoSuch", Collections.EMPTY_LIST));
        // An interface cannot be instantiated and a boolean fits no constructor. An int picks
        // Target (int), whose exception is reported by class name.
        assertError ("Cannot create an instance of interface Runnable.", () -> engine.createNewObject ("Runnable", Collections.EMPTY_LIST));
        assertError ("No constructor of Target matches the given arguments.", () -> engine.createNewObject ("Target", Collections.singletonList (new RemoteValue.Boolean (true))));
        assertError ("A void value cannot be passed to the constructor of Target.", () -> engine.createNewObject ("Target", Collections.singletonList (new RemoteValue.Void ())));
        assertError ("The constructor of Target has thrown java.lang.IllegalArgumentException.", () -> engine.createNewObject ("Target", Collections.singletonList (new RemoteValue.Integer (1))));
    }
    
    @Test
    public void isInstanceOf () throws Exception {
        // The checks follow Java's instanceof: superclasses and interfaces match, and an array
        // matches Object and Cloneable.
        assertTrue (engine.isInstanceOf (get ("this"), "Target"));
        assertTrue (engine.isInstanceOf (get ("this"), "Object"));
        assertTrue (engine.isInstanceOf (get ("this"), "Runnable"));
        assertTrue (engine.isInstanceOf (get ("text"), "java.lang.CharSequence"));
        assertFalse (engine.isInstanceOf (get ("text"), "Target"));
        assertTrue (engine.isInstanceOf (get ("numbers"), "java.lang.Object"));
        assertTrue (engine.isInstanceOf (get ("numbers"), "java.lang.Cloneable"));
        // Null is an instance of nothing, while a primitive left operand is an error that names
        // its type.
        assertFalse (engine.isInstanceOf (new RemoteValue.Null (), "Target"));
        assertError ("Unknown identifier: NoSuch", () -> engine.isInstanceOf (get ("this"), "NoSuch"));
        assertError ("The first operand is not an object: it is of type int.", () -> engine.isInstanceOf (get ("local"), "Target"));
    }
    
    @Test
    public void stringsAndIdentity () throws Exception {
        // stringToObject returns a RemoteValue.String whose target string reads back as given.
        RemoteValue.String mirrored = engine.stringToObject ("mirrored");
        assertEquals ("mirrored", engine.toStringValue (mirrored));
        assertEquals ("java.lang.String", mirrored.typeName ());
        // instancesEquals compares object identity in the target: two mirrors of "a" are distinct
        // objects, so the result is false.
        assertTrue (engine.instancesEquals (object ("this"), object ("this")));
        assertFalse (engine.instancesEquals (object ("this"), object ("next")));
        assertFalse (engine.instancesEquals (engine.stringToObject ("a"), engine.stringToObject ("a")));
    }
    
    @Test
    public void convertValues () throws Exception {
        // One JDI value of each kind, including a String, an int array and a Target.
        Value[] values = {
            vm.mirrorOf (1), vm.mirrorOf (2L), vm.mirrorOf (3f), vm.mirrorOf (4d), vm.mirrorOf ((short) 5),
            vm.mirrorOf ((byte) 6), vm.mirrorOf ('7'), vm.mirrorOf (true), object ("text").reference (),
            object ("numbers").reference (), object ("this").reference ()
        };
        String[] types = {"int", "long", "float", "double", "short", "byte", "char", "boolean", "java.lang.String", "int[]", "Target"};
        for (int i = 0; i < values.length; i++) {
            // Each value must resolve to the class whose typeName matches, and must mirror back to
            // an equal JDI value.
            RemoteValue value = engine.resolveValue (values [i]);
            assertEquals (types [i], value.typeName ());
            assertEquals (values [i], engine.mirrorOf (value));
        }
        // A null JDI value resolves to Null and maps back to null, and the void mirror resolves to
        // Void.
        assertTrue (engine.resolveValue (null) instanceof RemoteValue.Null);
        assertTrue (engine.resolveValue (vm.mirrorOfVoid ()) instanceof RemoteValue.Void);
        assertNull (engine.mirrorOf (new RemoteValue.Null ()));
    }
    
    /** Assigns a new value to the name through its reference, reads it back, then restores it. */
    private static void assertAssigns (String name, RemoteValue value) throws EvaluateException {
        // The old value's reference writes the new value. Restoring goes through a freshly read
        // reference and passes the old value, so the target ends unchanged.
        RemoteValue old = get (name);
        old.getReference ().setValue (value);
        // Compares JDI mirrors, so objects must be the same target object and primitives must be
        // equal.
        assertEquals (engine.mirrorOf (value), engine.mirrorOf (get (name)));
        get (name).getReference ().setValue (old);
    }
    
    @Test
    public void assign () throws Exception {
        // The reference is taken before a method call in the target. Writing through it afterwards
        // checks that LocalVariable fetches frame 0 again.
        RemoteValue local = get ("local");
        invoke ("toString", new RemoteValue [0]);
        local.getReference ().setValue (new RemoteValue.Integer (43));
        assertEquals (43, ((RemoteValue.Integer) get ("local")).intValue ());
        // Writes 42 back by passing the old value itself.
        local.getReference ().setValue (local);
        assertAssigns ("this.next.name", engine.stringToObject ("renamed"));
        assertAssigns ("Target.count", new RemoteValue.Integer (8));
        // Assigning Null sets next to null, and assertAssigns then restores the Target object.
        assertAssigns ("next", new RemoteValue.Null ());
        RemoteValue.Array numbers = (RemoteValue.Array) get ("numbers");
        // Item 0 is set to 9 and then back to 1.
        engine.itemOfArray (numbers, 0).getReference ().setValue (new RemoteValue.Integer (9));
        assertEquals (9, ((RemoteValue.Integer) engine.itemOfArray (numbers, 0)).intValue ());
        engine.itemOfArray (numbers, 0).getReference ().setValue (new RemoteValue.Integer (1));
        // Writing a String into the int local fails, and the message carries the JDI exception's
        // class.
        assertError ("Cannot assign the value to local: com.sun.jdi.InvalidTypeException", () -> get ("local").getReference ().setValue (get ("text")));
        // Array lengths, class literals and method results carry no reference, so they cannot be
        // assigned.
        assertNull (get ("numbers.length").getReference ());
        assertNull (get ("Target.class").getReference ());
        assertNull (invoke ("toString", new RemoteValue [0]).getReference ());
    }
}
