/*
 * Opens the user's mail app through a chooser, with the recipient, subject and body filled in,
 * either as plain text or as HTML rendered to styled text. Both public methods go through send,
 * which turns any launch failure into a log entry, a toast and a false result.
 */
package com.zalberel.policeradiolib.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.zalberel.policeradiolib.R;

/**
 * Helper for sending emails.
 */
public class EmailHelper {
   
   private static final String TAG = "EmailHelper";
   
   private Context context;
   
   public EmailHelper(Context context) {
      this.context = context;
   }

   /**
    * logContext only prefixes the warning logged on failure.
    */
   public boolean sendPlain(String recipient, String subject, String text, String logContext) {
      return send(recipient, subject, text, logContext);
   }

   @SuppressWarnings("deprecation")
   public boolean sendHtml(String recipient, String subject, String html, String logContext) {
      return send(recipient, subject, Html.fromHtml(html), logContext);
   }
   
   private boolean send(String recipient, String subject, CharSequence text, String logContext) {
      boolean success;
      try {
         // A null recipient becomes an empty mailto address, so the chooser still opens, just with
         // no recipient filled in.
         if (recipient == null) {
            recipient = "";
         }
         Uri mailUri = Uri.fromParts("mailto", recipient, null);
         Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO, mailUri);
         sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
         sendEmailIntent.putExtra(Intent.EXTRA_TEXT, text);
         context.startActivity(Intent.createChooser(sendEmailIntent, context.getString(R.string.email_prompt)));
         // True means the chooser started, not that a mail was sent.
         success = true;
      } catch (Exception ex) {
         success = false;
         Log.w(TAG, logContext + ": Failed to launch e-mail client", ex);
         Toast.makeText(context, R.string.email_error, 1000).show();
      }
      
      return success;
   }

}
