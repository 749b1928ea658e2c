/*
 * Starts a program in a new VM, stops one thread at a source line and prints the value of each
 * name given after the first three arguments. stopAt launches the program with the default
 * launching connector and waits for the class to be prepared. It then sets a breakpoint on the
 * first location of the line and keeps resuming event sets until the breakpoint is hit. main
 * resolves each name with a VMEngine that has no imports, and a finally block ends the VM on the
 * way out.
 */
package org.netbeans.modules.debugger.jpda.evaluator;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

import java.util.Map;

/**
 * Launches a program under JDI, stops it at a breakpoint and prints the values of the given names:
 * Example classPath mainClass Class:line name...
 */
public class Example {
    
    public static void main (String[] args) throws Exception {
        ThreadReference thread = stopAt (args [0], args [1], args [2]);
        VirtualMachine vm = thread.virtualMachine ();
        try {
            // With null imports a name such as Integer.MAX_VALUE is unknown; it must be written
            // java.lang.Integer.MAX_VALUE.
            VMEngine engine = new VMEngine (vm, thread, null);
            for (int i = 3; i < args.length; i++) {
                try {
                    RemoteValue value = engine.resolveVariableName (args [i]);
                    String text;
                    // Objects print through toStringValue, Null prints as "null", and primitives
                    // print through the JDI mirror's toString.
                    if (value instanceof RemoteValue.Object)
                        text = engine.toStringValue ((RemoteValue.Object) value);
                    else if (value instanceof RemoteValue.Null)
                        text = "null";
                    else
                        text = engine.mirrorOf (value).toString ();
                    System.out.println (args [i] + " = " + text);
                } catch (EvaluateException ex) {
                    // The error is printed per name, so one bad name does not stop the rest.
                    System.out.println (args [i] + ": " + ex.getMessage ());
                }
            }
        } finally {
            vm.exit (0);
        }
    }
    
    /**
     * Launches mainClass and returns its thread, suspended alone at the breakpoint "Class:line".
     */
    static ThreadReference stopAt (String classPath, String mainClass, String classAndLine)
    throws Exception {
        LaunchingConnector connector = Bootstrap.virtualMachineManager ().defaultConnector ();
        Map arguments = connector.defaultArguments ();
        ((Connector.Argument) arguments.get ("options")).setValue ("-cp " + classPath);
        ((Connector.Argument) arguments.get ("main")).setValue (mainClass);
        VirtualMachine vm = connector.launch (arguments);
        int colon = classAndLine.lastIndexOf (':');
        int line = Integer.parseInt (classAndLine.substring (colon + 1));
        ClassPrepareRequest prepare = vm.eventRequestManager ().createClassPrepareRequest ();
        prepare.addClassFilter (classAndLine.substring (0, colon));
        prepare.enable ();
        while (true) {
            EventSet events = vm.eventQueue ().remove ();
            for (Event event : events) {
                // Returning without resuming this set keeps the thread stopped at the breakpoint.
                if (event instanceof BreakpointEvent)
                    return ((BreakpointEvent) event).thread ();
                if (event instanceof ClassPrepareEvent) {
                    Location location = ((ClassPrepareEvent) event).referenceType ().
                        locationsOfLine (line).get (0);
                    BreakpointRequest breakpoint = vm.eventRequestManager ().
                        createBreakpointRequest (location);
                    // Only the thread that hits the breakpoint is suspended, so other threads keep
                    // running. The test openContext relies on finding such a thread.
                    breakpoint.setSuspendPolicy (EventRequest.SUSPEND_EVENT_THREAD);
                    breakpoint.enable ();
                }
            }
            // Resumes each set that did not return, such as the start event and the class-prepare
            // event. The class-prepare event's default policy suspends the whole VM until the
            // breakpoint is in place.
            events.resume ();
        }
    }
}
