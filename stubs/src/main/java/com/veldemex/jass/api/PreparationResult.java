// Stand-in for the JASS stamina API: ACCEPTED (amount to pay), FREE (nothing owed) or REFUSED (cannot start).
package com.veldemex.jass.api;

public enum PreparationResult { ACCEPTED, FREE, REFUSED }
