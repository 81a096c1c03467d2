package com.lorvizo.trackingm.core.mvp.model.api.util.tuple;

/**
 * Three values carried together, as androidx's Pair carries two.
 */
public class Triple<F, S, T> {
    public final F first;
    public final S second;
    public final T third;

    public Triple(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
