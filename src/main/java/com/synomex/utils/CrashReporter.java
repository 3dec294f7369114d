/*
 * Turns an uncaught exception into a plain-text crash report, stores it in a private file and
 * offers it for sending by email. uncaughtException calls handleException, which writes
 * buildReport's text to HelpStack.trace through saveReport and then posts this object to the
 * activity's UI thread. There run calls sendStoredReport, which reads the file back, hands it to
 * emailReport and deletes it only when an email activity was started. The handler captured at
 * construction is called afterwards, so the usual crash handling still follows.
 */
package com.synomex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class CrashReporter implements Runnable, Thread.UncaughtExceptionHandler {
    /**
     * Handler that was the process default when this reporter was built; this class only reads it
     * and chains to it after a report is saved.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Activity activity = null;

    public CrashReporter() {}

    public CrashReporter(Activity context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        activity = context;
    }

    public String buildReport(Throwable throwable) {
        // The pattern ends in a decimal separator, so frames are numbered "1.", "2." and so on:
        // frame index 0 prints as "1." followed by a tab.
        NumberFormat NF = new DecimalFormat("#0.");
        String title = activity.getPackageName() + " generated the following exception:\n";
        String report = title;

        report += throwable.toString() + "\n\n";
        StackTraceElement[] arr = throwable.getStackTrace();

        if (arr.length > 0) {
            report += "--------- Stack trace ---------\n";
            for (int idx = 0; idx < arr.length; idx++)
                report +=
                        NF.format(idx+1) + "\t" +
                                arr[idx].toString() + "\n";
            report += "-------------------------------\n\n";
        }

        // Only the direct cause is listed; deeper causes in the chain are not followed.
        Throwable cause = throwable.getCause();

        if (cause != null) {
            report += "----------- Cause -----------\n";
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();

            for (int idx = 0; idx < arr.length; idx++)
                report +=
                        NF.format(idx+1) + "\t" +
                                arr[idx].toString() + "\n";
            report += "-----------------------------\n\n";
        }

        PackageManager pm = activity.getPackageManager();
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException ex) {
            pi = new PackageInfo();
            pi.versionName = "unknown";
            pi.versionCode = 69;
        }

        Date date = new Date(System.currentTimeMillis());
        
        SimpleDateFormat SDF =
                new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");

        report += "-------- Environment --------\n";
        report += "Time\t=" + SDF.format(date)	+ "\n";
        report += "Device\t=" + android.os.Build.FINGERPRINT + "\n";

        try {
            // MANUFACTURER is looked up reflectively; if the lookup fails for any of the caught
            // reasons, the Make line is simply left out.
            report += "Make\t=" + android.os.Build.class.getField("MANUFACTURER").get(null) + "\n";
        } catch(SecurityException e) {
        } catch(NoSuchFieldException e) {
        } catch(IllegalArgumentException e) {
        } catch(IllegalAccessException e) {
        }

        report += "Model\t=" + android.os.Build.MODEL + "\n";
        report += "Product\t=" + android.os.Build.PRODUCT + "\n";
        report += "App\t\t=" + activity.getPackageName() + ", version " +
                pi.versionName + " (build " + pi.versionCode + ")\n";
        report += "Locale=" + activity.getResources().
                getConfiguration().locale.getDisplayName() + "\n";
        report += "DB VER\t=42\n";
        report += "-----------------------------\n\n";
        report += "END REPORT.";
        
        return report;
    }

    public void sendStoredReport() {
        String report = "";

        try{
            BufferedReader Reader =
                    new BufferedReader(new InputStreamReader(activity.openFileInput("HelpStack.trace")));
            try {
                String line;

                // Lines are re-joined with "\n", so the emailed text matches the saved report line
                // for line.
                while((line = Reader.readLine()) != null)
                    report += line + "\n";
            } finally {
                Reader.close();
            }

            // The file is deleted only after an email activity was started; otherwise it stays for
            // a later call. A missing file or a read error is swallowed, so nothing is sent.
            if (emailReport(report))
                activity.deleteFile("HelpStack.trace");
        }
        catch (Exception ex) {}
    }

    protected void saveReport(String report) {
        try{
            FileOutputStream trace = activity.openFileOutput("HelpStack.trace",
                    Context.MODE_PRIVATE);

            try {
                trace.write(report.getBytes());
            } finally {
                trace.close();
            }
        }
        catch (IOException ioe) {}
    }

    /**
     * Returns true when there is nothing to send (a null report) or the send activity was
     * launched. Returns false when no installed activity handles the text/plain ACTION_SEND
     * intent.
     */
    public Boolean emailReport(String report) {
        if (report != null) {
            Intent reportIntent = new Intent(Intent.ACTION_SEND);
            String subject = activity.getTitle() + " Exception Report";
            String body = "\nPlease help by sending this email. No personal information is being sent (you can check by reading the rest of the email).\n\n" + report + "\n\n";

            reportIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
            reportIntent.putExtra(Intent.EXTRA_TEXT, body);
            reportIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            reportIntent.setType("text/plain");

            Boolean intentResolved =
                    activity.getPackageManager().queryIntentActivities(reportIntent, 0).size() > 0;

            if (intentResolved) {
                activity.startActivity(reportIntent);

                return true;
            } else
                return false;

        } else
            return true;
    }

    public void handleException(Throwable throwable) {
        saveReport(buildReport(throwable));
        // The report is on disk before the UI thread is asked to send it, so a send that never
        // runs still leaves the file for sendStoredReport.
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        sendStoredReport();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        handleException(e);

        // Chaining afterwards keeps the normal crash behaviour once the report is written.
        if (defaultHandler != null)
            defaultHandler.uncaughtException(t, e);
    }
}
