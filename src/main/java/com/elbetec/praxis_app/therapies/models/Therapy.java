/*
 * Models one therapy: its name, note, active and cancelled flags, the child it belongs to, and its
 * phases, each phase carrying its own notifications. getNotifications flattens the phase
 * notifications into one cached list, and getNotification searches that list by id. equals and
 * hashCode use only the id. getPatient resolves the child against the last known account from the
 * ServiceLocator and falls back to that account's default patient.
 */
package com.elbetec.praxis_app.therapies.models;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class Therapy {

    public String id;
    public String name;
    /**
     * Starts as "" so that, when no child was set, getPatient skips the id lookup and returns the
     * default patient.
     */
    String childId = "";
    String childName = "";
    public List<TherapyPhase> phases = new ArrayList<>();
    /**
     * Stays null until the first getNotifications call fills it from the phases; notifications
     * added to a phase after that call are not picked up.
     */
    List<TherapyNotification> notifications;
    public String note;
    public boolean active;
    Boolean cancelled;


    /**
     * Same as the full constructor, with active set to true and cancelled set to false.
     */
    public Therapy(String id, String name, String note, List<TherapyPhase> phases, String childId, String childName) {
        this(id, name, note, phases, childId, childName, true, false);
    }


    public Therapy(String id, String name, String note, List<TherapyPhase> phases, String childId, String childName, boolean active, boolean cancelled) {
        this.id = id;
        this.name = name;
        this.note = note;
        this.phases = phases;
        this.childId = childId;
        this.childName = childName;
        this.active = active;
        this.cancelled = cancelled;
    }
    

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Therapy() {
    }

    /**
     * Searches the sorted list from getNotifications and returns the first notification whose id
     * equals the argument. It throws NoSuchElementException rather than returning null, so callers
     * must pass an id that exists.
     */
    public TherapyNotification getNotification(String id){
        for (TherapyNotification n : getNotifications()) {
            if(n.id.equals(id)) return n;
        }
        throw new NoSuchElementException(String.format("Notification with id %s was not found",id));
    }


    public List<TherapyNotification> getNotifications() {
        // collected lazily from all phases on first access
        if(notifications == null) {
            this.notifications = new ArrayList<>();
            for(TherapyPhase p : phases) {
                this.notifications.addAll(p.getNotifications());
            }
        }

        // Sorts in place on every call, using the natural ordering of TherapyNotification. The
        // cached list itself is returned, so a caller holding it sees it reordered by later calls.
        Collections.sort(notifications);
        return notifications;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    /**
     * The hash depends only on id, matching equals. A null id gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two therapies are equal when they have the same runtime class and equal ids, with two null
     * ids counting as equal. Names, phases and flags are ignored, so a therapy rebuilt by a reload
     * equals the earlier instance with the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Therapy other = (Therapy) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Needs an AccountSource registered in the ServiceLocator with lastKnownAccount set. An empty
     * childId, or a lookup that returns null, both end in getDefaultPatient.
     */
    public Patient getPatient() {
        Patient result = null;
        if(!childId.isEmpty()) {
            result = ((AccountSource) ServiceLocator.getInstance().getService(
                    AccountSource.class)).lastKnownAccount.getPatientById(childId);
        }
        if(result == null) result = ((AccountSource) ServiceLocator.getInstance().getService(
                AccountSource.class)).lastKnownAccount.getDefaultPatient();
        return result;
    }
}
