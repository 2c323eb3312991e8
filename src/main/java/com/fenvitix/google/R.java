package com.fenvitix.google;

public final class R
{
    private R()
    {
    }
}
