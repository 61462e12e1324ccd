/*
 * Tests internet reachability with a HEAD request to a public site and then runs one of two
 * callbacks. runIfConnected optionally shows a progress dialog and hands a worker thread to
 * Utils.SaveThread. That worker calls checkInternetConnection, which starts yet another thread and
 * waits for it for at most three seconds. The result goes back through the UI thread to
 * __runIfConnected, which runs runif or runElse. If no MainActivity instance exists, the worker
 * runs the callbacks itself.
 */
package com.talmezo.renta;

import android.app.Dialog;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ConnMngr {
    private static void                 _log(String s)  { Utils.logv("ConnMngr", "" + s); }

    /**
     * Same as the five-argument form, but with nothing to run when offline.
     */
    public static void                 runIfConnected(final String msg, final Runnable runif, final boolean newThread,
                                               final boolean showPopups)    {
        runIfConnected(msg, runif, null, newThread, showPopups);
    }

    public static void                 runIfConnected(final String msg, final Runnable runif, final Runnable runElse, final boolean newThread,
                                               final boolean showPopups)    {
        _log("runIfConnected 0 " + msg);
        final ProgressDialog[]  progress = {null};
        if (showPopups) {
            progress[0] = ProgressDialog.show(MainActivity.getInst(), S.g(R.string.check_connection), S.g(R.string.wait__), true);
            progress[0].show();
        }
        Utils.SaveThread("runIfConnected", new Thread() {
            public void run() {
                _log("runIfConnected a 0");

                final boolean connected = checkInternetConnection();
                _log("runIfConnected a connected=" + connected);
                // Without an activity nothing can be posted to the UI thread, so the callbacks run
                // on this worker thread, any progress dialog stays undismissed, and no exception
                // around runif is caught.
                if (MainActivity.getInst() != null) {
                    MainActivity.getInst().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog dialog = progress[0];
                            if (dialog != null)     {
                                dialog.dismiss();
                            }
                            // Runs on the UI thread, after the progress dialog has been closed.
                            __runIfConnected(runif, runElse, connected, newThread, showPopups);
                        }
                    });
                }
                else {
                    if (connected) runif.run();
                    else if (runElse != null ) runElse.run();
                }
            }
        });
        _log("runIfConnected 1");
    }

    private static void    __runIfConnected(final Runnable runif, final Runnable runElse, final boolean connected, final boolean newThread,
                                            final boolean showPopups) {
        if (connected) {
            // Exceptions from runif are logged under code 1010 or 1011 and swallowed, while
            // exceptions from runElse propagate.
            if (newThread)  Utils.SaveThread("__runIfConnected", new Thread() { public void run() {
                try {   runif.run();
                } catch (Exception e) {
                    _log(Utils.Exp2Str(1010L, e));
                }
            }});
            else
                try {   runif.run();
                } catch (Exception e) {
                    _log(Utils.Exp2Str(1011L, e));
                }
        }
        else {
            if (runElse != null ) runElse.run();

            // The not-connected alert appears only when popups were requested, and only after
            // runElse has run.
            if (showPopups) {
                AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("not_connected"), R.string.not_connected);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        }

    }

    /**
     * The result is whatever the request thread has stored when the three-second wait ends. The 10
     * s connect timeout is longer than that wait, so a slow reply yields false. If the thread
     * finishes before the wait begins, its notifyAll is missed and the full three seconds pass.
     */
    private static boolean        checkInternetConnection() {
        final boolean[] dataAvailable = {false};
        try {

            Utils.SaveThread("checkInternetConnection", new Thread() { public void run() {
                HttpURLConnection connection = null;

                try {
                    // This setting is static and applies to every HttpURLConnection in the
                    // process, so a redirect is reported as a response code instead of being
                    // followed.
                    HttpURLConnection.setFollowRedirects(false);
                    connection = (HttpURLConnection) (new URL("https://www.google.com").openConnection());
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(10000);

                    int responseCode = connection.getResponseCode();
                    // Only 200 or 302 count as connected. Any other code, or an exception, leaves
                    // the value false.
                    dataAvailable[0] = ((responseCode == HttpURLConnection.HTTP_OK) ||
                            (responseCode == HttpURLConnection.HTTP_MOVED_TEMP));
                } catch (Exception e) {
                } finally {
                    if (connection != null) connection.disconnect();
                    // Runs in finally, so the waiting thread is woken early on failure as well as
                    // on success.
                    synchronized (dataAvailable) { dataAvailable.notifyAll(); }
                }
            }});
            synchronized (dataAvailable) { dataAvailable.wait(3000);   }
            return dataAvailable[0];
        }
        catch (Exception e) {
            // An interrupted wait or any other failure reports not connected.
            _log(Utils.Exp2Str(1097L, e));
            return false;
        }
    }

}
