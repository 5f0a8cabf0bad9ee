package com.ixrazo.notifier.sources;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;

import java.util.HashSet;
import java.util.Set;

public class SmsNotifier {
    /** The packages that handle SMS here: the default SMS app and those that send one. */
    public static Set<String> getSmsPackages(Context context) {
        Set<String> packages = new HashSet<>();
        String defaultSms = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultSms != null) {
            packages.add(defaultSms);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
