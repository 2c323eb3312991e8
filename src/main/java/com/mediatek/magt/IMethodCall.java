package com.mediatek.magt;

/**
 * The calls the native side makes into the Java client, each by a method code and its argument
 * arrays. The int results are 0 or a count, else a negative error code.
 */
public interface IMethodCall
{
    int CallIntMethod(int method, int[] intArgs, long[] longArgs);

    void CallVoidMethod(int method, int[] intArgs);

    int CallObjectMethod(int method, int[] intArgs, Object[] objArgs);
}
