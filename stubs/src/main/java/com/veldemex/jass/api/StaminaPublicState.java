// Stand-in for the JASS stamina API: an immutable snapshot of one player's stamina pool.
package com.veldemex.jass.api;

public final class StaminaPublicState {
    private final double stamina;
    private final double maximum;
    private final double debt;

    public StaminaPublicState(double stamina, double maximum, double debt) {
        this.stamina = stamina;
        this.maximum = maximum;
        this.debt = debt;
    }

    public double getStamina() { return stamina; }
    public double getMaximumStamina() { return maximum; }
    public double getDebt() { return debt; }
}
