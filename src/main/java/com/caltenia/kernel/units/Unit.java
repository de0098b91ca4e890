/*
 * Unit objects pair a label with a Dimension and a Converter, and this class parses text unit
 * expressions into them and converts values between them. getUnit turns strings such as "km s**-1"
 * into a Unit by looking up registered units and prefixes and combining them with multiply and
 * pow. The convert methods try an XML-loaded table of direct scaling factors first and fall back
 * to dimensional conversion through the units' converters. All lookups share the static units,
 * prefixes and unit2UnitCfg state, which the static initialisers fill before any parsing can
 * succeed.
 */
package com.caltenia.kernel.units;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Unit
{
    /**
     * Never null after the public constructor, because null becomes "". An empty label makes
     * toString fall back to the dimension's text.
     */
    public String label = "";
    public Dimension dimension;
    public Converter converter;
    /**
     * Registry of named units used by getUnit. Each public constructor call adds itself here
     * unless its label has a '*' or a digit or is already taken, so the first unit registered
     * under a label wins.
     */
    private static Map<String,Unit> units = new HashMap<String,Unit>();
    /**
     * Registry of SI prefixes, kept apart from units so that a label is first looked up whole and
     * only then split into prefix plus unit.
     */
    private static Map<String,Unit> prefixes = new HashMap<String,Unit>();
    /**
     * Starts as an empty table so that lookups find no factor when the XML file is absent;
     * initUnit2Unit may replace it.
     */
    static Unit2UnitCfg unit2UnitCfg = new Unit2UnitCfg();
    private static Log log = new Log("Unit");
    /**
     * Runs of spaces separate factors in input strings; getUnit rewrites them to '*'. The second
     * pattern matches a literal "**", which getUnit deletes so that "s**-1" becomes "s-1".
     */
    private final static Pattern gribUnitTimes = Pattern.compile(" +");
    private final static Pattern gribUnitExponent = Pattern.compile("\\*\\*");
    public static class Unit2UnitCfg 
    {
        /**
         * Outer key is the source unit's toString, inner key the target unit's toString, value the
         * factor the source value is multiplied by. The instance initialiser gives every new table
         * an empty map.
         */
        public Map<String,HashMap<String,Number>> unit2unit;
        {
            unit2unit = new HashMap<String,HashMap<String,Number>>(); 
        }
        /**
         * Writes one line per source/target pair and skips source entries whose inner map is null.
         */
        @Override
        public String toString()
        {
            StringBuilder build = new StringBuilder();
            build.append("Unit2Unit convert table: \n"+ "----------------------------------\n");
            Set<Entry<String,HashMap<String,Number>>> unitsRoot = unit2unit.entrySet();
            for (Entry<String, HashMap<String, Number>> set : unitsRoot)
            {
                HashMap<String, Number> value = set.getValue();
                if(value != null)
                {
                    Set<Entry<String, Number>> unitLinked = value.entrySet();
                    for (Entry<String, Number> e  : unitLinked)
                    {
                        build.append("From unit: " + set.getKey() + " to unit: " + e.getKey() + " scaling factor: " + e.getValue());
                    
                        build.append('\n');
                    }
                }
            }
            
            build.append("----------------------------------\n");
            return build.toString();
        }
        
        /**
         * Returns null, not an exception, when there is no table, a unit is null or no direct
         * factor exists, so Unit.convert can fall back to dimensional conversion. Example: with an
         * entry "km" → {"m": 1000}, a value of 2.5 gives 2500.0.
         */
        public static Double convert(Double value, Unit from, Unit to)
        {
            if(unit2UnitCfg == null || from == null || to == null)
                return null;
            Number scaling = getScaling(from, to);
            if(scaling == null)
                return null;
            else
                return value*scaling.doubleValue();
        }
        /**
         * Same lookup as the Double version, but applies the factor through floatValue, so the
         * product is computed in float precision.
         */
        public static Float convert(Float value, Unit from, Unit to)
        {
            if(unit2UnitCfg == null || from == null || to == null)
                return null;
            Number scaling = getScaling(from, to);
            if(scaling == null)
                return null;
            else
                return value*scaling.floatValue();
        }

        /**
         * Matches on toString, so table keys must equal the unit labels, or the dimension text for
         * unlabelled units. Returns null for an empty table, an unknown source unit, or a source
         * without that target.
         */
        private static Number getScaling(Unit from, Unit to)
        {
            String gFrom = from.toString();
            String gTo = to.toString();
            if(unit2UnitCfg.unit2unit == null || unit2UnitCfg.unit2unit.size()==0)
                return null;
            if(unit2UnitCfg.unit2unit.containsKey(gFrom))
            {
                HashMap<String,Number> scalingValues = unit2UnitCfg.unit2unit.get(gFrom);
                if(scalingValues == null || scalingValues.size()==0)
                    return null;
                if(scalingValues.containsKey(gTo))
                    return scalingValues.get(gTo);
                else
                    return null;
            }
            else
                return null;
        }
        
    }
    // static units and prefixes
    public final static Unit one=new Unit("",new Dimension(),new Identity());
    /**
     * Static initialisers run in source order, so the units and prefixes maps above exist before
     * `one` and these prefixes register themselves. The prefixes have an empty Dimension, so
     * multiplying a unit by one only changes its converter.
     */
    static
    {
        // prefixes: Y/Z
        new Unit("Y",  new Dimension(),new MultiplyConverter(1E24),true);
        new Unit("Z",  new Dimension(),new MultiplyConverter(1E21),true);
        // prefixes: E/P/T/G/M/k/h/da/d/c/m/u/n/p/f/a
        new Unit("E",  new Dimension(),new MultiplyConverter(1E18),true);
        new Unit("P",  new Dimension(),new MultiplyConverter(1E15),true);
        new Unit("T",  new Dimension(),new MultiplyConverter(1E12),true);
        new Unit("G",  new Dimension(),new MultiplyConverter(1E9 ),true);
        new Unit("M",  new Dimension(),new MultiplyConverter(1E6 ),true);
        new Unit("k",  new Dimension(),new MultiplyConverter(1E3 ),true);
        new Unit("h",  new Dimension(),new MultiplyConverter(1E2 ),true);
        new Unit("da", new Dimension(),new MultiplyConverter(1E1 ),true);
        new Unit("d",  new Dimension(),new MultiplyConverter(1E-1),true);
        new Unit("c",  new Dimension(),new MultiplyConverter(1E-2),true);
        new Unit("m",  new Dimension(),new MultiplyConverter(1E-3),true);
        new Unit("u",  new Dimension(),new MultiplyConverter(1E-6),true);
        new Unit("n",  new Dimension(),new MultiplyConverter(1E-9),true);
        new Unit("p",  new Dimension(),new MultiplyConverter(1E-12),true);
        new Unit("f",  new Dimension(),new MultiplyConverter(1E-15),true);
        new Unit("a",  new Dimension(),new MultiplyConverter(1E-18),true);
        // prefixes: z/y
        new Unit("z",  new Dimension(),new MultiplyConverter(1E-21),true);
        new Unit("y",  new Dimension(),new MultiplyConverter(1E-24),true);
        // Runs after the prefixes are in place, so a failure reading the table cannot leave the
        // prefix registry incomplete.
        initUnit2Unit();
    }
    private static void initUnit2Unit()
    {
        // Relative path, resolved against the process working directory. If no file is there, the
        // empty default table stays in use.
        String UNIT_CONFIG= "../cfg/units/units.xml";
        try
        {
            if(new File(UNIT_CONFIG).exists())
            {
                try
                {
                    // On an IOException or XException the assignment never happens and the
                    // exception is only logged, so the default empty table stays in place and
                    // class loading goes on.
                    unit2UnitCfg = (Unit2UnitCfg) X2O.mapFromXMLFile(UNIT_CONFIG);
                }
                catch (IOException e)
                {
                    log.exception(null, e);
                }
            }
        }
        catch (XException e)
        {
            log.exception(null, e);
        }
    }
    // constructor
    public Unit(String labelValue, Dimension dimensionValue, Converter converterValue)
    {
        // Null arguments are replaced by neutral values (empty label, empty Dimension, Identity
        // converter), so later code can use the fields without null checks.
        if (labelValue == null)
        {
            this.label = "";
        } 
        else
        {
            this.label = labelValue;
        }
        if (dimensionValue == null)
        {
            this.dimension = new Dimension();
        }
        else
        {
            this.dimension = dimensionValue;
        }
        if (converterValue == null)
        {
            this.converter = new Identity();
        }
        else
        {
            this.converter = converterValue;
        }
        // Labels that contain '*' or a digit are composite expressions such as "m*s-1" and are not
        // registered. Because derived units also pass through here, parsing or arithmetic can
        // register new plain labels as a side effect.
        if(!label.contains("*") && !label.matches(".*[0-9].*") && !units.containsKey(label))
        {
            units.put(label, this);
        }
    }
    // constructor
    private Unit(String labelValue, Dimension dimensionValue, Converter converterValue,
            boolean prefix)
    {
        // Prefix-only constructor. It takes the arguments as given, with no null replacement, and
        // stores into prefixes rather than units.
        this.label=labelValue;
        this.dimension=dimensionValue;
        this.converter=converterValue;
        if(!label.contains("*") && !label.matches(".*[0-9].*") && !units.containsKey(label))
        {
            prefixes.put(label, this);
        }        
    }
    // operations
    // convert to a string
    @Override
    public String toString()
    {
        // The returned string is also the key used by the scaling table and by mapToString, so
        // changing it changes which table entries match.
        if ("".equals(label))
        {
            return dimension.toString();
        }
        else
        {
            return label;
        }
    }
    // map(s) methods (serializator)
    public static Object mapFromString(String text) throws ParseException
    {
        // String-to-object hook for serialisation. Parse failures surface as ParseException from
        // getUnit.
        return Unit.getUnit(text);
    }
    /**
     * Returns "" for anything that is not a Unit, including null.
     */
    public static String mapToString(Object o)
    {
        if(o instanceof Unit)
        {
            Unit u = (Unit) o;
            return u.toString();
        }
        else
            return "";
    }
    /**
     * Parses '*'-separated factors, each a registered unit label, optionally preceded by a one- or
     * two-letter prefix and followed by an integer exponent. Empty input leaves the loop unrun and
     * yields a dimensionless unit labelled "". Any runtime error inside the loop, such as a bad
     * exponent, is rethrown as a "bad format" ParseException.
     */
    public static Unit getUnit(String input) throws ParseException
    {
        if(input==null)
            throw new ParseException("Input is null",0);
        int right = 0, left = 0;
        String error = "";
        Integer exp=1;
        Unit u=one,v;
        String lab="";
        String sExp = "";
        String expression;
        // These two labels keep their space; elsewhere spaces become '*', which would split them
        // into "deg" and "C".
        if("deg C".equals(input) || "deg. C".equals(input))
        {
            expression = input;
        }
        else
        {
            // Order matters: "**" is removed before spaces become '*', so "m s**-1" goes to "m
            // s-1" and then to "m*s-1" rather than into stray '*' separators.
            Matcher gribUnitExponentMatcher = gribUnitExponent.matcher(input);
            String sNoExponent = gribUnitExponentMatcher.replaceAll("");
            Matcher gribUnitTimesMatcher = gribUnitTimes.matcher(sNoExponent);
            expression = gribUnitTimesMatcher.replaceAll("*");
        }
        try
        {
            // right marks the end of the current factor, or the string end when no '*' remains;
            // each pass advances left past the separator.
            right = expression.indexOf('*', left);
            if (right == -1)
            {
                right = expression.length();
            }
            while (left < expression.length())
            {
                // Trace text that is only attached to the ParseException messages to show how far
                // parsing got.
                error+="left: "+left+"right: "+right+"\n";
                lab = expression.substring(left, right);
                error+="lab: "+lab+"\n";
                // get substrings
                int iExp = lab.indexOf('-');
                // A '-' splits off a negative exponent. Otherwise trailing digits are scanned from
                // the end: "km2" gives iExp=2, so sExp="2", lab="km" and exp=2.
                if (iExp == -1)
                {
                    // A factor made only of digits, or an empty factor such as from "m**", makes
                    // charAt reach index -1. The exception that follows ends in the bad-format
                    // ParseException.
                    iExp = lab.length() - 1;
                    char ch = lab.charAt(iExp);
                    while (Character.isDigit(ch))
                    {
                        iExp--;
                        ch = lab.charAt(iExp);
                    }
                    // Moves back onto the first digit. If no digit was found, iExp equals the
                    // length and the exponent defaults to 1.
                    iExp++;
                    if (iExp == lab.length())
                    {
                        exp = 1;
                    } 
                    else                    
                    {
                        sExp = lab.substring(iExp, lab.length());
                        lab = lab.substring(0, iExp);
                        exp=Integer.valueOf(sExp);                        
                    }
                } 
                else
                {
                    // Everything after '-' must parse as an integer: "s-1" gives lab="s" and
                    // exp=-1, while "s-x" throws NumberFormatException, which becomes the
                    // bad-format error.
                    sExp = lab.substring(iExp + 1, lab.length());
                    lab = lab.substring(0, iExp);
                    exp=Integer.valueOf(sExp);
                    exp = -exp;
                }
                error+="lab: "+lab+" sExp: "+sExp+" exp: "+exp+"\n";
                // get units or prefixes+units
                v = units.get(lab);
                if (v == null && lab.length() > 1)
                {
                    String prefix = lab.substring(0, 1);
                    lab = lab.substring(1, lab.length());
                    v = units.get(lab);
                    Unit prefixUnit = prefixes.get(prefix);
                    // two-letter prefix (e.g. "da")
                    if (v == null && lab.length() > 1)
                    {
                        // Retried only when the one-letter split found no unit. Example: "dam"
                        // tries "d"+"am" first and then, if "am" is not a unit, "da"+"m".
                        prefix += lab.substring(0, 1);
                        lab = lab.substring(1, lab.length());
                        v = units.get(lab);
                        prefixUnit = prefixes.get(prefix);
                    }
                    // Both the prefix and the remaining unit must be registered; otherwise parsing
                    // stops with the failing factor's start offset.
                    if (v == null || prefixUnit == null)
                    {
                        throw new ParseException("..unit does not exist\nDEBUG: "+error, left);
                    } 
                    else
                    {
                        v = v.multiply(prefixUnit);
                    }
                }
                if(v==null)
                {
                    throw new ParseException("..unit does not exist\nDEBUG: "+error, left);
                }
                // The factor is raised to its exponent and folded into the running product, which
                // starts from the dimensionless unit one.
                u=u.multiply(v.pow(exp));
                left = right + 1;
                right = expression.indexOf('*', left);
                if (right == -1)
                {
                    right = expression.length();
                }
            }
            // The result is relabelled with the normalised expression, so "m s**-1" comes back
            // labelled "m*s-1".
            return u.alternate(expression);
        } 
        catch (Exception e)
        {
            // Also catches the ParseExceptions thrown above, so those reach the caller wrapped as
            // "bad format" with their text in the message.
            throw new ParseException("..bad format\nDEBUG:"+e, left);
        }
    }
    /**
     * A direct factor in the scaling table takes priority and applies even when the dimensions
     * differ. Otherwise equal dimensions are required and the value goes through from's converter
     * combined with the inverse of to's.
     */
    public static double convert(Double value, Unit from, Unit to) throws ConversionException
    {
        if(value==null || from==null ||to==null)
        {
            throw new ConversionException("Null in input");
        }
        if(value.isNaN())
            throw new ConversionException("Value is NaN");
        // Null here means no table entry, not a failed conversion.
        Double result = Unit2UnitCfg.convert(value, from, to);
        if(result != null)
            return result.doubleValue();
        if(from.isCompatible(to))
        {
            Converter con=from.getConverterTo(to);
            return con.convert(value.doubleValue());
        }
        else
        {
            throw new ConversionException("Units are not compatible (from: " + from + " to: " +  to+")");
        }
    }
    /**
     * Float twin of the Double overload: same order of table lookup, compatibility check and
     * converter; its incompatibility message omits the unit names.
     */
    public static float convert(Float value, Unit from, Unit to) throws ConversionException
    {
        if(value==null || from==null ||to==null)
        {
            throw new ConversionException("Null in input");
        }
        if(value.isNaN())
            throw new ConversionException("Value is NaN");
        Float result = Unit2UnitCfg.convert(value, from, to);
        if(result != null)
            return result.floatValue();
        if(from.isCompatible(to))
        {
            Converter con=from.getConverterTo(to);
            return con.convert(value.floatValue());
        }
        else
        {
            throw new ConversionException("Units are not compatible.");
        }
    }
    /**
     * Null units raise ParseException, while a null or NaN value raises ConversionException before
     * any parsing is attempted. Both strings are parsed in full on every call.
     */
    public static double convert(Double value, String from, String to) throws ParseException
    {
        if(from==null || to==null)
        {
            throw new ParseException("Null in input",0);
        }
        if(value==null)
        {
            throw new ConversionException("Value is null");
        }
        if(value.isNaN())
            throw new ConversionException("Value is NaN");
        Unit u1=getUnit(from);
        Unit u2=getUnit(to);
        return convert(value, u1,u2);
    }
    /**
     * Only ConversionException becomes NaN, which covers null or NaN values and incompatible
     * units. Other ParseExceptions, such as an unparseable unit string, still reach the caller.
     */
    public static double convertWithNaN(Double value, String from, String to) throws ParseException
    {
        double res = 0.0;
        try
        {
            res = Unit.convert(value, from, to);
        }
        catch (ConversionException e)
        {
            res = Double.NaN;
        }
        return res;
    }
    public static float convert(Float value, String from, String to) throws ParseException
    {
        if(from==null || to==null)
        {
            throw new ParseException("Null in input",0);
        }
        if(value==null)
        {
            throw new ConversionException("Value is null");
        }
        if(value.isNaN())
            throw new ConversionException("Value is NaN");
        Unit u1=getUnit(from);
        Unit u2=getUnit(to);
        return convert(value, u1,u2);
    }
    /**
     * Passes null and NaN through unchanged instead of throwing. Identical strings return the
     * value without parsing, so even unknown labels are accepted when from equals to.
     */
    public static Double convertNull(Double value, String from, String to) throws ParseException
    {
        if(value == null)
        {
            return null;
        }
        else
        {
            if(Double.isNaN(value))
                return Double.NaN;
            else
            {
                if(from.equals(to))
                {
                    return value;
                }
                else
                {
                    return convert(value, from, to);
                }
            }
        }
    }
    /**
     * Compatibility means equal Dimensions only; converters and the scaling table play no part.
     */
    public static boolean isCompatible(String s1, String s2) throws ParseException
    {
        if(s1==null || s2==null)
        {
            throw new ParseException("Null in input",0);
        }
        Unit u1=getUnit(s1);
        Unit u2=getUnit(s2);
        return u1.isCompatible(u2);
    }
    // same dimension and converter under a new label
    public Unit alternate(String newlabel)
    {
        if(newlabel==null)
            return null;
        // Goes through the public constructor, so a plain new label is also registered in units if
        // it is free.
        return new Unit(newlabel,dimension,converter);
    }
    /**
     * The offset converter is concatenated with the existing converter, the dimension is
     * unchanged, and the label is rebuilt from the dimension text.
     */
    public Unit add(double offset)
    {
        String newLabel="" +dimension;
        Converter newConverter = (new AddConverter(offset)).concatenate(converter);
        return new Unit(newLabel,dimension,newConverter);
    }
    /**
     * Same as add but with a scale factor, for example turning a base unit into a scaled one of
     * the same dimension.
     */
    public Unit multiply(double scale)
    {
        String newLabel="" +dimension;
        Converter newConverter = (new MultiplyConverter(scale)).concatenate(converter);
        return new Unit(newLabel,dimension,newConverter);
    }
    /**
     * Dimensions are multiplied, while converters are combined by these rules: an Identity side
     * yields the other side's converter, two MultiplyConverters are concatenated, and otherwise
     * the MultiplyConverter or else this unit's converter is kept. A converter that is neither
     * Identity nor MultiplyConverter is dropped when the other side is a MultiplyConverter.
     */
    public Unit multiply(Unit that)
    {
        if(that==null)
            return null;
        Dimension newDimension =dimension.multiply(that.dimension);
        String newLabel ="" +newDimension;
        Converter newConverter;
        // updated the converter
        if (converter instanceof Identity)
        {
            newConverter = that.converter;
        } 
        else if (that.converter instanceof Identity)
        {
            newConverter = this.converter;
        } 
        else if (converter instanceof MultiplyConverter
                && that.converter instanceof MultiplyConverter)
        {
            newConverter = that.converter.concatenate(converter);
        } 
        else if (converter instanceof MultiplyConverter)
        {
            newConverter = converter;
        } 
        else if (that.converter instanceof MultiplyConverter)
        {
            newConverter = that.converter;
        } 
        else
        {
            newConverter = converter;
        }
        return new Unit(newLabel,newDimension,newConverter);
    }
    /**
     * Division is multiplication by the inverse, so the converter rules of pow(-1) and multiply
     * both apply.
     */
    public Unit divide(Unit that)
    {
        if(that==null)
            return null;
        return multiply(that.pow(-1));
    }
    /**
     * Returns null when the Dimension reports that the n-th root is not allowed. A
     * MultiplyConverter is raised to 1/n, computed in double so that n=2 gives 0.5 rather than
     * integer 0; other converters are kept unchanged.
     */
    public Unit root(int n)
    {
        if(this.dimension.isRootOk(n))
        {
            Dimension newDimension =this.dimension.root(n);
            String newLabel ="" +newDimension;
            Converter newConverter;
            // updated the converter
            if (converter instanceof Identity)
            {
                newConverter = converter;
            } 
            else if (converter instanceof MultiplyConverter)
            {
                MultiplyConverter myConverter=(MultiplyConverter) converter; 
                newConverter = myConverter.pow((double)1/n);
            } 
            else
            {
                newConverter = converter;
            }
            return new Unit(newLabel,newDimension,newConverter);
        }
        else
            return null;
    }
    /**
     * Only MultiplyConverter factors are raised to n; for example, a prefix factor of 1E3 raised
     * to n=2 makes "km2" scale as 1E6. Identity and other converters, such as offsets, are kept as
     * they are.
     */
    public Unit pow(int n)
    {
        Dimension newDimension =this.dimension.pow(n);
        String newLabel ="" +newDimension;
        Converter newConverter;
        // updated the converter
        if (converter instanceof Identity)
        {
            newConverter = converter;
        } 
        else if (converter instanceof MultiplyConverter)
        {
            MultiplyConverter myConverter=(MultiplyConverter) converter; 
            newConverter = myConverter.pow(n);
        } 
        else
        {
            newConverter = converter;
        }
        return new Unit(newLabel,newDimension,newConverter);
    }
    /**
     * Null is treated as incompatible rather than as an error.
     */
    public boolean isCompatible(Unit that)
    {
        if(that==null)
            return false;
        return dimension.equals(that.dimension);
    }
    /**
     * Returns null for a null target, unlike the static convert methods, which throw.
     */
    public Converter getConverterTo(Unit that) throws ConversionException
    {
        if(that==null)
            return null;
        if(this.isCompatible(that))
            return new CompoundConverter(converter,that.converter.inverse());
        else
        {
            throw new ConversionException("Units are not compatible.");
        }
    }

    /**
     * Converte una lista di valori da una unità di misura ad un'altra unità di misura
     * 
     * @param values valori da convertire
     * @param from unità di misura di partenza, se null, restituisce una eccezione
     * @param to unità di misura di arrivo
     * @return valori convertiti
     * @throws ConversionException quando i valori in input non sono compatibili
     */
    public static double[] convertList(double[] values, String from, String to) throws ConversionException, ParseException
    {
        // A null target is not checked here: equal strings short-circuit, and otherwise getUnit
        // rejects it with a ParseException.
        if (from == null)
            throw new IllegalArgumentException("Null 'from' unit");
        // Returns the caller's own array, not a copy, so later changes to the result also change
        // the input.
        if (from.equals(to))
            return values;
        return convertList(values, Unit.getUnit(from), Unit.getUnit(to));
    }

    /**
     * Converte una lista di valori da un'unità di misura ad un'altra unità di misura
     * 
     * @param values valori da convertire (non possono essere null)
     * @param from unità di misura di partenza (non possono essere null)
     * @param to unità di misura di arrivo (non possono essere null)
     * @return valori convertiti
     * @throws ConversionException quando i valori in input non sono compatibili o values, from o to sono null
     */
    public static double[] convertList(double[] values, Unit from, Unit to) throws ConversionException
    {
        // Rejects an empty array as well as nulls. Unit has no equals of its own, so the identity
        // test below only short-circuits for the same instance, and separately parsed equal labels
        // still go through conversion.
        if (values == null || values.length == 0 || from == null || to == null)
            throw new ConversionException("Null in input");
        if (from.equals(to))
            return values;
        int size = values.length;
        double[] converted = new double[size];
        // A table factor wins even over incompatible dimensions; the converter is looked up once
        // and reused for every element.
        Number scaling = unit2UnitCfg.getScaling(from, to);
        if (scaling != null)
        {
            double scale = scaling.doubleValue();
            for (int i = 0; i < size; i++)
            {
                converted[i] = scale * values[i];
            }
        }
        else
        {
            // The compatibility check is repeated before getConverterTo so that the error names
            // both units.
            if (!from.isCompatible(to))
                throw new ConversionException("Units are not compatible (from: " + from + " to: " + to + ")");
            Converter converter = from.getConverterTo(to);
            for (int i = 0; i < size; i++)
            {
                converted[i] = converter.convert(values[i]);
            }
        }

        return converted;
    }
    
    /**
     * Converte una matrice di valori da un'unità di misura ad un'altra unità di misura
     * 
     * @param values matrice dei valori da convertire
     * @param from unità di misura di partenza, se null, restituisce una eccezione
     * @param to unità di misura di arrivo
     * @return valori convertiti
     * @throws ConversionException quando i valori in input non sono compatibili
     */
    public static double[][] convertMatrix(double[][] values, String from, String to) throws ConversionException, ParseException
    {
        // Like convertList: equal strings return the input matrix itself, and other pairs are
        // parsed before converting.
        if (from == null)
            throw new IllegalArgumentException("Null 'from' unit");
        if (from.equals(to))
            return values;
        return convertMatrix(values, Unit.getUnit(from), Unit.getUnit(to));
    }
    
    /**
     * Converte una matrice di valori da un'unità di misura ad un'altra unità di misura
     * 
     * @param values matrice dei valori da convertire (non possono essere null)
     * @param from unità di misura di partenza (non possono essere null)
     * @param to unità di misura di arrivo (non possono essere null)
     * @return valori convertiti
     * @throws ConversionException quando i valori in input non sono compatibili o values, from o to sono null
     */
    public static double[][] convertMatrix(double[][] values, Unit from, Unit to) throws ConversionException
    {
        // Only the outer array is checked for emptiness; the first row must exist and be non-null,
        // since its length is read below.
        if (values == null || values.length == 0 || from == null || to == null)
            throw new ConversionException("Null in input");
        if (from.equals(to))
            return values;
        
        int width = values.length;
        // Every row is treated as the length of the first row. A shorter row makes the inner loop
        // throw ArrayIndexOutOfBoundsException, and values past that length in longer rows are
        // left out of the result.
        int height = values[0].length;
        double[][] converted = new double[width][height];
        Number scaling = unit2UnitCfg.getScaling(from, to);
        if (scaling != null)
        {
            double scale = scaling.doubleValue();
            for (int i = 0; i < width; i++)
            {
                for (int j = 0; j < height; j++)
                {
                    converted[i][j] = scale * values[i][j];
                }
            }
        }
        else
        {
            if (!from.isCompatible(to))
                throw new ConversionException("Units are not compatible (from: " + from + " to: " + to + ")");
            Converter converter = from.getConverterTo(to);
            for (int i = 0; i < width; i++)
            {
                for (int j = 0; j < height; j++)
                {
                    converted[i][j] = converter.convert(values[i][j]);
                }
            }
        }

        return converted;
    }
}
