package com.caltenia.jep;

import com.caltenia.xplatform.XException;

import java.util.Stack;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * Expressions of the configurations, evaluated by JEP.
 */
public final class JEPExtension {

    private JEPExtension() {
    }

    /**
     * The least or the greatest of any number of numbers.
     */
    private static class Extremum extends PostfixMathCommand {
        private final boolean max;

        Extremum(boolean max) {
            this.max = max;
            // -1 lets JEP accept any number of arguments; curNumberOfParameters then holds the
            // count of each call.
            numberOfParameters = -1;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public void run(Stack stack) throws ParseException {
            checkStack(stack);
            // The start is the identity, so max() with no arguments gives -Infinity and min()
            // gives +Infinity.
            double result = max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            for (int i = 0; i < curNumberOfParameters; i++) {
                // Arguments come off the stack last first, which does not matter for min and max.
                // A non-number fails the whole call.
                Object arg = stack.pop();
                if (!(arg instanceof Number)) {
                    throw new ParseException("Invalid parameter type");
                }
                double d = ((Number) arg).doubleValue();
                result = max ? Math.max(result, d) : Math.min(result, d);
            }
            // The result is pushed as a Double: max(2, 5.5, -1) gives 5.5.
            stack.push(result);
        }
    }

    /**
     * Adds min and max of any number of arguments.
     */
    public static void addMISFunctions(JEP jep) {
        jep.addFunction("min", new Extremum(false));
        jep.addFunction("max", new Extremum(true));
    }

    /**
     * The value of the expression where the variable "value" is the value; the value itself
     * where there is no expression.
     */
    public static Object eval(JEP jep, String expr, Object value) throws XException {
        return eval(jep, expr, value, "value");
    }

    /**
     * The value of the expression where the named variable is the value; the value itself where
     * there is no expression.
     */
    public static Object eval(JEP jep, String expr, Object value, String varName) throws XException {
        // A null expression gives the value back without evaluating it.
        if (expr == null) {
            return value;
        }
        // The variable stays set on this JEP after the call.
        jep.addVariable(varName, value);
        jep.parseExpression(expr);
        // getValueAsObject runs only after a clean parse. It records evaluation errors in
        // hasError, so the check below catches those too.
        Object result = jep.hasError() ? null : jep.getValueAsObject();
        if (jep.hasError()) {
            throw new XException("Expression " + expr + ": " + jep.getErrorInfo());
        }
        return result;
    }
}
