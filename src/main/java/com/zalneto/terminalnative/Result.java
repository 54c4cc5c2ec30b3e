package com.zalneto.terminalnative;

/**
 * Mutable one-value holder. resut stays null when built with no argument.
 */
public class Result<T> {
    public T resut;

    public Result(){};
    public Result(T val){
        resut = val;
    };
}
