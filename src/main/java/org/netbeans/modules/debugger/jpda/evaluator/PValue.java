/*
 * Each public error overload wraps its arguments in an array for the private one. That one reads
 * the pattern for the key from the Bundle resource bundle, fills in the arguments with
 * MessageFormat and throws the result as an EvaluateException.
 */
package org.netbeans.modules.debugger.jpda.evaluator;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reports evaluation errors with messages taken from the package's Bundle.properties.
 */
public class PValue {
    
    public static void error (String key) throws EvaluateException {
        error (key, new Object [0]);
    }
    
    public static void error (String key, Object arg) throws EvaluateException {
        error (key, new Object [] {arg});
    }
    
    public static void error (String key, Object arg1, Object arg2) throws EvaluateException {
        error (key, new Object [] {arg1, arg2});
    }
    
    private static void error (String key, Object[] args) throws EvaluateException {
        // A key missing from the bundle makes getString throw MissingResourceException instead.
        String pattern = ResourceBundle.getBundle (
            "org.netbeans.modules.debugger.jpda.evaluator.Bundle"
        ).getString (key);
        throw new EvaluateException (MessageFormat.format (pattern, args));
    }
}
