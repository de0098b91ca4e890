/*
 * Applies declared parameters to an object graph: each Param carries one value for an id, and each
 * ParamDef declares a target class, a JEP expression and the paths to write. applyParams validates
 * ids, rejects values with no declaration, then walks the definitions in order. For each it casts
 * the supplied value to the declared class, transforms it with the definition's expression and
 * writes it, optionally transformed again per path, into the object through XAccess. One JEP
 * parser with standard and extension functions serves every evaluation in a call, and
 * cloneAndApplyParams runs the same steps on the result of X2O.clone.
 */
package com.caltenia.xplatform.params;

import com.caltenia.jep.JEPExtension;
import com.caltenia.log.Log;
import com.caltenia.util.Id;
import com.caltenia.xplatform.Conf.ConfField;
import com.caltenia.xplatform.ToXMLStringDecorator;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XAccess;
import com.caltenia.xplatform.XCfg;
import com.caltenia.xplatform.XCfg.Enum;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.Xclass;

import java.util.Map;

import org.nfunk.jep.JEP;

public final class Params {

    private Params() {
    }

    /**
     * Shared logger used by both getValue and applyParams.
     */
    static Log log = new Log("params");

    // ------------------------------------------
    // --------- Conf config interfaces ---------
    // ------------------------------------------

    @XCfg(labelFunc = "selectContent('id')")
    public static class Param {

        /**
         * Besides nullAllowed, applyParams checks every id with Id.assertValidId before using it.
         */
        @XCfg(label = "Id", nullAllowed = false)
        public String id;

        /**
         * getValue returns the first non-null slot in this order, so when several are set the
         * earlier one wins, e.g. intValue 5 with stringValue "a" yields 5.
         */
        public Boolean booleanValue;
        public Character charValue;
        public Short shortValue;
        public Integer intValue;
        public Long longValue;
        public Float floatValue;
        public Double doubleValue;
        public String stringValue;

        /**
         * refId names the nested Param.Conf class declared below.
         */
        @XCfg(label = "Composed parameter", refId = "com.caltenia.xplatform.params.Params$Param$Conf")
        public Object objectValue;

        Object getValue() {
            if (booleanValue != null) {
                return booleanValue;
            }
            if (charValue != null) {
                return charValue;
            }
            if (shortValue != null) {
                return shortValue;
            }
            if (intValue != null) {
                return intValue;
            }
            if (longValue != null) {
                return longValue;
            }
            if (floatValue != null) {
                return floatValue;
            }
            if (doubleValue != null) {
                return doubleValue;
            }
            if (stringValue != null) {
                return stringValue;
            }
            if (objectValue != null) {
                Object result = objectValue;
                // Values implementing XParametrizable are replaced by what unwrapParameter returns
                // and the substitution is logged; other objects are returned as they are.
                if (objectValue instanceof XParametrizable) {
                    result = ((XParametrizable)objectValue).unwrapParameter();
                    log.note(null, "Unwrapping parameter %s: %s", id, new ToXMLStringDecorator(result));
                }
                return result;
            }
            // Null when no slot is set; applyParams treats that as an error for a supplied param.
            return null;
        }

        @XCfg(xclasses = {
            @Enum(key = "com.caltenia.communication2.modules.Connector$ConnectorsWrapper", value = "Connectors") })
        public static class Conf {
        }

    }

    public static class ParamDef {

        public String id;
        /**
         * Optional by default; when true, applyParams throws if no Param with this id is supplied.
         */
        public boolean required = false;
        /**
         * This type is the nested ParamDef.XCfg class, not the XCfg annotation imported at file
         * level.
         */
        public XCfg xcfg;
        public String valueXclass;
        /**
         * Evaluated on the cast value before any apply runs; its result is the value every
         * ParamApply starts from.
         */
        public String expr;

        public static class XCfg extends ConfField {

            public String variantId;

        }

        /**
         * Resolves valueXclass to the class the supplied value is cast to; a missing name is an
         * unchecked error while an unknown class becomes an XException.
         */
        public Class getParamClass() throws XException {
            if (valueXclass == null) {
                throw new RuntimeException("Field 'valueXclass' is not set");
            }
            try {
                return Xclass.toClass(valueXclass);
            } catch (ClassNotFoundException e) {
                throw new XException(e);
            }
        }

        /**
         * Empty by default, so a definition without applies still validates and evaluates its
         * value but writes nothing.
         */
        public ParamApply[] applies = {};

    }

    public static class ParamApply {

        /**
         * Target path in the object, written by XAccess.setObject and, when defVar is set, first
         * read by XAccess.getObject.
         */
        public String path;
        public String expr;
        /**
         * Name under which the path's current value is exposed to expr; ignored when expr is null.
         */
        public String defVar;

    }

    /**
     * Apply the params to the object, without affecting the original object
     */
    public static <T> T cloneAndApplyParams(T object, ParamDef[] paramDefs, Param[] params)
        throws XException {
        // The params are applied to what X2O.clone returns instead of to object, and that result
        // is returned.
        return applyParams(X2O.clone(object), paramDefs, params);
    }

    /**
     * Apply the params to the object
     */
    public static <T> T applyParams(T object, ParamDef[] paramDefs, Param[] params)
        throws XException {
        log.note("l(4)", "Applying params to object: %s\nparamDefs: %s\nparams: %s",
            new ToXMLStringDecorator(object),new ToXMLStringDecorator(paramDefs), new ToXMLStringDecorator(params));

        // check the ids
        for (Param param : params) {
            // Ids are validated before any map is built or anything is written.
            Id.assertValidId(param.id);
        }
        for (ParamDef paramDef : paramDefs) {
            Id.assertValidId(paramDef.id);
        }

        // prepare
        Map<String, Params.ParamDef> paramDefMap = Xclass.toMapByString(paramDefs, "id");
        Map<String, Params.Param> paramMap = Xclass.toMapByString(params, "id");
        // One parser is shared by every expression evaluated in this call, with assignment enabled
        // and the extension functions added.
        JEP jep = new JEP();
        jep.addStandardFunctions();
        jep.setAllowAssignment(true);
        JEPExtension.addMISFunctions(jep);

        // throw exception if some undeclared param used
        for (Param param : params) {
            // Every supplied param is checked against the declarations before the first write, so
            // an undeclared id aborts with object untouched.
            ParamDef paramDef = paramDefMap.get(param.id);
            if (paramDef == null) {
                throw new XException("Used parameter " + param.id + " is not declared.");
            }
        }

        // apply the params to object
        for (ParamDef paramDef : paramDefs) {
            // Definitions run in array order; a later one writing the same path overwrites an
            // earlier one, and a failure in a later definition leaves earlier writes in place.
            log.note("l(3)","Applying paramDef :%s", new ToXMLStringDecorator(paramDef));
            Params.Param param = paramMap.get(paramDef.id);
            log.note("l(3)","Applying param :%s", new ToXMLStringDecorator(param));

            // A missing required param raises an unchecked IllegalArgumentException rather than
            // XException.
            if (paramDef.required && param == null) {
                throw new IllegalArgumentException("Parameter "+paramDef.id+" is required.");
            }

            if (param != null) {
                final Object value = param.getValue();
                if (value == null) {
                    throw new XException("Parameter '" + paramDef.id + "' is used but has no value");
                }

                // evaluate paramDef expr with the param value
                final Class defClass = paramDef.getParamClass();
                Object value2 = XAccess.cast(defClass, value);

                log.note("l(5)", "Value before expr: %s", new ToXMLStringDecorator(value2));

                // Exact class comparison: the cast result must be defClass itself, so a subclass
                // instance is rejected.
                if (defClass != value2.getClass()) {
                    throw new XException("Used parameter type "+value2.getClass()+" is not assignable to "+defClass);
                }

                // The definition id is passed along with the value, and the result becomes the
                // base value for every apply.
                value2 = JEPExtension.eval(jep, paramDef.expr, value2, paramDef.id);

                log.note("l(5)", "Value after expr: %s", new ToXMLStringDecorator(value2));

                // apply value to paths
                for (ParamApply paramApply : paramDef.applies) {
                    // Each apply starts again from value2, so one apply's expression never feeds
                    // the next.
                    Object value3 = value2;
                    if (paramApply.expr != null) {
                        if (paramApply.defVar != null) {
                            // Bound to the value currently at the path so expr can combine it with
                            // value2; removed afterwards so the name does not reach the next apply
                            // or definition.
                            jep.addVariable(paramApply.defVar, XAccess.getObject(object, paramApply.path));
                        }
                        value3 = JEPExtension.eval(jep, paramApply.expr, value2);
                        if (paramApply.defVar != null) {
                            jep.removeVariable(paramApply.defVar);
                        }
                    }
                    log.note("l(1)","Writting %s to path %s", new ToXMLStringDecorator(value3), paramApply.path);
                    // Writes the possibly transformed value into object at the apply's path.
                    XAccess.setObject(object, value3, paramApply.path);
                }
            } else {
                log.note("l(3)","Param not defined, skipping");
            }
        }
        log.note("l(3)","Returned object: %s", new ToXMLStringDecorator(object));
        return object;
    }

    public static interface XParametrizable {

        Object unwrapParameter();

    }

}
