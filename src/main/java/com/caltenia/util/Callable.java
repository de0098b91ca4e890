package com.caltenia.util;

public interface Callable<I, O> {

    public O call(I input);
}
