package com.view.ppcs.standin;

import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * For tests only: gives a device of the cloud stand-in a plan that runs from now, as if it had been
 * paid by other means. No payment the app can make ever does this (the payment stand-ins answer
 * "not paid" and the stand-in keeps every order unpaid).
 */
public class CloudPlans {

    /** An all-day or alarm plan (record type 1 or 2) of saveDay days, months long, starting now. */
    public static void startPlan(LuStandinCloud cloud, String devid, int recordType, int saveDay, int months, String monthPrice) {
        synchronized (cloud) {
            LuStandinCloud.Service s = new LuStandinCloud.Service();
            s.orderId = "test" + System.nanoTime();
            s.recordType = recordType;
            s.saveDay = saveDay;
            s.months = months;
            s.monthPrice = monthPrice;
            s.beginMs = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(s.beginMs);
            c.add(Calendar.MONTH, months);
            s.endMs = c.getTimeInMillis();
            cloud.device(devid).services.add(s);
        }
    }

    /** The upload switch the stand-in keeps for devid. */
    public static boolean uploadOn(LuStandinCloud cloud, String devid) {
        synchronized (cloud) {
            return cloud.device(devid).userIsOpen == 1;
        }
    }

    /** Runs r while the stand-in answers nothing (its state is held), as a stalled network would. */
    public static void whileStalled(LuStandinCloud cloud, Callable<Void> r) throws Exception {
        synchronized (cloud) {
            r.call();
        }
    }
}
