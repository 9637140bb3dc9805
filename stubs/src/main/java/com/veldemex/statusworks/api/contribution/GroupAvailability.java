// Stand-in for the Statusworks API: whether a contribution group's values can be read right now.
package com.veldemex.statusworks.api.contribution;

public enum GroupAvailability {
    UNAVAILABLE, // unknown type, or it does not apply to the entity
    FAILED, // the group type threw while changing; a waiting change is retried
    PENDING, // not used by this stand-in
    UPDATING, // a change waits for invalidate to answer true; values() are the settled ones
    AVAILABLE
}
