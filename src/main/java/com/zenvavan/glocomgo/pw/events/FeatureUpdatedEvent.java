/*
 * Immutable value pairing a feature id with its enabled flag, decoded with TypedEvent's keys.
 * equals and hashCode compare only id and enabled and ignore the inherited type and event.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public final class FeatureUpdatedEvent extends TypedEvent {

    public final boolean isEnabled() {
       return this.enabled;
    }

    public final int getId() {
       return this.id;
    }

    @SerializedName(
            value = "id"
    )
    private final int id;

    @SerializedName(
            value = "enabled"
    )
    private final boolean enabled;

    public FeatureUpdatedEvent(int id, boolean enabled) {
        super();
        this.id = id;
        this.enabled = enabled;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FeatureUpdatedEvent) {
                FeatureUpdatedEvent event = (FeatureUpdatedEvent)other;
                if (this.id == event.id && this.enabled == event.enabled) {
                    return true;
                }

                return false;
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // Example: id 5 enabled gives 5*31+1 = 156 and disabled gives 155, so the two states hash
        // apart; equal objects always share a hash because both methods use only these two fields.
        int result = this.id * 31;
        boolean enabled = this.enabled;
        byte enabledBit = (byte)(enabled ? 1 : 0);
        return result + enabledBit;
    }

    public String toString() {
        return "FeatureUpdatedEvent(id=" + this.id + ", enabled=" + this.enabled + ")";
    }
}
