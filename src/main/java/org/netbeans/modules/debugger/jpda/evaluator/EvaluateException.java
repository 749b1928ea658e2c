package org.netbeans.modules.debugger.jpda.evaluator;

/**
 * Thrown when an expression piece cannot be evaluated; the message is readable by the user.
 */
public class EvaluateException extends Exception {
    
    public EvaluateException (String message) {
        super (message);
    }
}
