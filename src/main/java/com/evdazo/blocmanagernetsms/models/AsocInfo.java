/*
 * Mutable holder for iIdAsoc and sNume, defaulting to 0 and empty.
 */
package com.evdazo.blocmanagernetsms.models;

public class AsocInfo
{
    public int      iIdAsoc = 0;
    public String   sNume   = "";

    public AsocInfo()
    {
    }
}
