/*
 * Passes a raw regular expression to Regex unchanged and compiles it with DOTALL, so '.' also
 * matches line terminators. The annotations label an instance "regex=" plus its pattern and list
 * this class under the Regex type with a display name.
 */
package com.caltenia.util;

import com.caltenia.xplatform.XCfg;

import java.util.regex.Pattern;

@XCfg(labelFunc="'regex='+get('regex')")
public class AdvancedRegex extends Regex {
    
    @XCfg(typeXclass="com.caltenia.util.Regex",
            xclasses=@XCfg.Enum(key="com.caltenia.util.AdvancedRegex", value="Regular expression (advanced)"))
    public static class Conf {}
    
    @XCfg(label="Regular expression",
            labelHint="Regular expression is advanced topic. Syntax is documented e.g. at 'http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html'",
            nullAllowed=false)
    public String regex = "";
    
    @Override
    protected String compileRegex() {
        return regex;
    }

    @Override
    protected int compileFlags() {
        return Pattern.DOTALL;
    }
    
    public AdvancedRegex() {
    }
    
    public AdvancedRegex(String regex) {
        super();
        this.regex = regex;
    }
    
}
