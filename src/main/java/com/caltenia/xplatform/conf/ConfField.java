/*
 * Deprecated alias that inherits everything from Conf.ConfField, adding only a null constant.
 */
package com.caltenia.xplatform.conf;

import com.caltenia.xplatform.Conf;

/**
 * @deprecated Use #{@link Conf.ConfField}
 */
@Deprecated
public class ConfField extends Conf.ConfField {

    public static final Conf.ConfField confFieldToJS = null;

}
