// Stand-in for the JAFS food properties API: whether an amount adds to the flat or the percent total.
package com.veldemex.jafs.api;

public enum PropertyOperation { FLAT, PERCENT }
