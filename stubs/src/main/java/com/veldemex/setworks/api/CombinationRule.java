// Stand-in for the Setworks API: how several active instances of one effect kind combine.
package com.veldemex.setworks.api;

public enum CombinationRule { SUM }
