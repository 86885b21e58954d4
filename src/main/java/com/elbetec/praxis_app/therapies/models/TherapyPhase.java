/*
 * Plain data holder for one therapy phase and the notifications it contains.
 */
package com.elbetec.praxis_app.therapies.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One phase ("treatment block") of a therapy: its name, cycle, dates and the notifications sent
 * in it.
 */
public class TherapyPhase {
    public String name;
    public String cycle;
    public Date startDate;
    public Date endDate;
    /**
     * Starts as an empty list, not null. getNotifications returns this same list, so changes made
     * through it change the phase.
     */
    public List<TherapyNotification> notifications = new ArrayList<>();

    public List<TherapyNotification> getNotifications() {
        return notifications;
    }
}
