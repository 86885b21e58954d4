/*
 * Describes a doctor or practice as shown to the user: contact data, colleagues, schedules,
 * addresses, links and chat settings. Helpers build display strings and image and web URLs, and
 * open the phone dialer.
 */
package com.elbetec.praxis_app.account.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.services.NetworkingService;

import java.util.ArrayList;
import java.util.List;

public class Doctor {

    public String ID = "";
    public String userID = "";
    public String name = "";
    public String image = "";
    @Deprecated
    public String city = "";
    @Deprecated
    public String street = "";
    @Deprecated
    public String zip = "";
    public String kv = "";
    public String lv = "";
    public String phone = "";
    public String position = "";

    public String url = "";
    public String praxis_id = "";
    public Boolean hasApp = false;
    public String type = "";
    public List<Colleague> colleagues = new ArrayList<>();
    public List<DoctorSchedule> schedule = new ArrayList<>();
    public List<DoctorAddress> addresses = new ArrayList<>();
    public List<DoctorLink> links = new ArrayList<>();
    public String chatStatusMessage;
    /**
     * Marked transient, so Java serialization skips it.
     */
    public transient String keywords;
    public List<DoctorChatMark> chatMarks = new ArrayList<>();
    public boolean hasNewOVS = false;
    public String chatDisableText = "";
    public Long publicKeyId;

    /**
     * Joins each address's text with a blank line between entries. The final trim drops the
     * trailing separator, so an empty list gives an empty string.
     */
    public String getAllAddresses() {
        StringBuffer addrs = new StringBuffer();
        for (DoctorAddress adr: addresses) { addrs.append(adr.toString()); addrs.append("\n\n"); }
        return addrs.toString().trim();
    }

    /**
     * Uses the base URL variant without a trailing slash when image starts with "/", and the plain
     * base URL otherwise, then appends image unchanged.
     */
    public String getImageLink() {
        if (image.startsWith("/"))
            return ServiceLocator.getInstance().<NetworkingService>getService(NetworkingService.class).getApiBaseUrlWoSlash() + this.image;
        else
            return ServiceLocator.getInstance().<NetworkingService>getService(NetworkingService.class).getApiBaseUrl() + this.image;
    }

    public String getPraxisUrl() {
        String praxisUrl = Res.getString("doctor_web");
        if (this.url != null) {
            if (this.url.indexOf("http://") == 0 || this.url.indexOf("https://") == 0) {
                praxisUrl = this.url;
            } else if (this.url.indexOf("www.") == 0) {
                praxisUrl = "http://" + this.url;
            } else {
                praxisUrl = praxisUrl.replace("%s", this.url);
            }
        }
        return praxisUrl;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. If no app can handle it, a
     * short error_no_phone_app toast is shown instead.
     */
    public static void call(Context context, String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        try {
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_no_phone_app, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean hasPhone() {
        return this.phone != null && !this.phone.isEmpty();
    }

    @Override
    public String toString() {
        String res = this.name + ", " + this.position + " [ID:" + this.ID + "]\n";
        res += "phone: " + this.phone +" url: "+this.url+" praxis_id: "+this.praxis_id;
        return res;
    }
}
