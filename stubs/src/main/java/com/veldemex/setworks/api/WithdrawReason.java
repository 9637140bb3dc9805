// Stand-in for the Setworks API: why an instance is withdrawn (left the player's set, or the player leaves).
package com.veldemex.setworks.api;

public enum WithdrawReason { ENDED, LEAVING }
