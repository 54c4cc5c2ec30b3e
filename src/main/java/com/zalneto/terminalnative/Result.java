package com.zalneto.terminalnative;

/**
 * Mutable one-value holder. value stays null when built with no argument.
 */
public class Result<T> {
    public T value;

    public Result(){};
    public Result(T val){
        value = val;
    };
}
