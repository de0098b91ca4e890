/*
 * Stores distinct (a, b) pairs in one sorted set and also groups them by b in a sorted map, so the
 * whole set and each b's pairs can be counted, trimmed or dropped. Every add and remove updates
 * both structures together, keeping each pair in db and in its b's group. An optional limit caps
 * how many pairs one b may hold.
 */
package com.caltenia.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.TreeSet;

public class PairSet<A, B> {

    private final TreeSet<Pair<A, B>> db;
    private final TreeMap<B, TreeSet<Pair<A, B>>> indexB;
    /**
     * Zero means no limit per b.
     */
    private int max = 0;

    public PairSet() {
        db = new TreeSet<>();
        indexB = new TreeMap<>();
    }

    public PairSet(int max) {
        this();
        this.max = max;
    }

    public void add(A a, B b) {
        Pair<A, B> p = new Pair<>(a, b);
        db.add(p);
        TreeSet<Pair<A, B>> s = indexB.get(b);

        if (s == null) {
            s = new TreeSet<>();
            indexB.put(b, s);
        }

        s.add(p);

        // Over the limit, the group's smallest pair is dropped, which is the one with the lowest a
        // since all share b; with max 2, adding (3,x), (2,x), (1,x) evicts the just-added (1,x).
        if (max != 0 && s.size() > max) {
            Pair<A, B> q = s.first();
            db.remove(q);
            s.remove(q);
        }
    }

    public void remove(A a, B b) {
        Pair<A, B> p = new Pair<>(a, b);
        db.remove(p);
        TreeSet<Pair<A, B>> s = indexB.get(b);

        if (s != null) {
            s.remove(p);

            // An emptied group is removed so getB lists no b without pairs.
            if (s.size() == 0) {
                indexB.remove(b);
            }
        }
    }

    public void remove(B b) {
        TreeSet<Pair<A, B>> s = indexB.get(b);

        if (s == null) {
            return;
        }

        for (Pair<A, B> p : s) {
            db.remove(p);
        }

        indexB.remove(b);
    }

    public int size() {
        return db.size();
    }

    public int size(B b) {
        TreeSet<Pair<A, B>> s = indexB.get(b);

        if (s == null) {
            return 0;
        } else {
            return s.size();
        }
    }

    /**
     * Returns the first part of the smallest pair in the whole set, or null when the set is empty.
     */
    public A first1() {
        try {
            Pair<A, B> p = db.first();

            if (p == null) {
                return null;
            }

            return p.get1();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public B first2() {
        try {
            Pair<A, B> p = db.first();

            if (p == null) {
                return null;
            }

            return p.get2();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Keys come in ascending order of b, one per group.
     */
    public Object[] getB() {
        ArrayList<B> list = new ArrayList<>();

        for (Map.Entry<B, TreeSet<Pair<A, B>>> entry : indexB.entrySet()) {
            B b = entry.getKey();
            list.add(b);
        }

        return list.toArray();
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("-------------------\n");

        int ord = 0;

        for (Pair<A, B> p : db) {
            ord++;
            ret.append(ord).append(". ").append(p.get1()).append(",").append(p.get2()).append("\n");
        }

        ord = 0;

        for (Map.Entry<B, TreeSet<Pair<A, B>>> entry : indexB.entrySet()) {
            B b = entry.getKey();
            TreeSet<Pair<A, B>> s = entry.getValue();
            ord++;
            ret.append(ord).append(". ").append(b).append(":");

            for (Pair<A, B> p : s) {
                ret.append(" ").append(p.get1()).append(",").append(p.get2());
            }

            ret.append("\n");
        }

        ret.append("-------------------\n");

        return ret.toString();
    }
}
