package com.caltenia.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator which can also return the iterated values in bunches of a specified size.
 */
public class BunchIterator<T> implements Iterator<T> {
    
    private List<T> list;
    private int pos = 0;
    
    private T[] arrayTemplate;
    
    /**
     * @param list Values to return
     * @param tmpZeroLengthArray zero length array whose type is compatible with the
     * elements, used by {@link #next(int)} to create the returned arrays.
     */
    public BunchIterator(List<T> list, T[] tmpZeroLengthArray) {
        if (tmpZeroLengthArray.length > 0) {
            throw new IllegalArgumentException("Template array must be empty");
        }
        this.list = list;
        this.arrayTemplate = tmpZeroLengthArray;
    }
    
    /**
     * @param values Values to return
     */
    public BunchIterator(T[] values) {
        // The template array takes the runtime component type of values, so next(int) returns
        // arrays of that same type.
        this(Arrays.asList(values), (T[])Array.newInstance(
                values.getClass().getComponentType(), 0));
    }
    
    public void remove() {
        throw new java.lang.UnsupportedOperationException();
    }
    
    public boolean hasNext() {
        if (pos < list.size()) {
            return true;
        } else {
            return false;
        }
    }
    
    public T next() {
        if (pos >= list.size()) {
            throw new NoSuchElementException();
        }
        return list.get(pos++);
    }
    
    /**
     * Returns up to count elements, fewer at the end. This is a subList view backed by the list,
     * not a copy.
     */
    public List<T> nextList(int count) {
        if (pos >= list.size()) {
            throw new NoSuchElementException();
        }
        // The result is clamped so the view never runs past the list end.
        final int to = Math.min(list.size(), pos + count);
        final List<T> out = list.subList(pos, to);
        pos = to;
        return out;
    }
    
    public T[] next(int count) {
        return nextList(count).toArray(getArrayTemplate());
    }
    
    /**
     * @return the sample array to work with {@link #next(int)}
     * @throws java.lang.UnsupportedOperationException if no template array is available
     */
    public T[] getArrayTemplate() {
        if (arrayTemplate == null) {
            throw new java.lang.UnsupportedOperationException("Template array was not provided in constructor");
        }
        return arrayTemplate;
    }
    
}
