/*
 * Maps a Volley error's class to a message string and shows it as a centred toast.
 */
package com.obdatra.app.Business.ServerConnector;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obdatra.app.R;
import com.obdatra.app.Utils.ToastUtils;

/**
 * Tells the user which kind of failure a request met.
 */
public class VolleyErrorHandler {

    public static void getVolleyErrorType(VolleyError error, Context context) {
        int message = R.string.error_unknown;
        // NetworkError also covers its subclasses, such as NoConnectionError. Any other class, and
        // a null error, keep the unknown message.
        if (error instanceof TimeoutError) {
            message = R.string.error_timeout;
        } else if (error instanceof NetworkError) {
            message = R.string.error_no_connection;
        } else if (error instanceof ServerError) {
            message = R.string.error_server;
        }
        ToastUtils.showToastCenter(context, context.getString(message));
    }
}
