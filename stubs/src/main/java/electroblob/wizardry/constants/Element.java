// Stand-in for Electroblob's Wizardry's spell elements.
package electroblob.wizardry.constants;

public enum Element {
    MAGIC, FIRE, ICE, LIGHTNING, NECROMANCY, EARTH, SORCERY, HEALING
}
