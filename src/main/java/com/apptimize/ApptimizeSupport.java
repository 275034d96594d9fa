/*
 * Static helpers that answer questions about the running app and device: which process the code is
 * in, whether the app's signing certificate passes a token check, which CPU ABI is in use, and the
 * install ID, device name and device-info JSON. Log text and keys come from the strings table,
 * which the static block builds once at class load. Methods read that table by fixed index. The
 * signature result and the CPU ABI are cached in static fields after the first computation.
 * verifyConfigKey blocks on a worker-pool task and records a success in Prefs.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeSupport {

    /**
     * Tag passed with every log call made from this class.
     */
    public static final String logTag = ApptimizeSupport.class.getSimpleName();
    /**
     * Holds checkSignature's result, with null meaning not yet computed; it is read and written
     * only inside the synchronized isSignatureValid.
     */
    private static Boolean debuggableCache = null;
    /**
     * Null until the first getCpuAbi call; later calls return it directly.
     */
    private static String cpuAbiCache = null;

    /**
     * True only on the thread that owns the main Looper; threads without a Looper get null from
     * myLooper, which compares unequal.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Compares the process name declared for the application with the running process's name from
     * getCurrentProcessName. Returns false if the package lookup fails, and also when the current
     * name cannot be found, because that method then returns an empty string.
     */
    public static boolean isMainProcess(Context context) {
        // Determine if we are running in the main process
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String processName = packageInfo.applicationInfo.processName;
            return processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException exc) {
            ApptimizeLog.alert(logTag, strings[0]);
        }
        return false;
    }

    /**
     * Reports whether any declared activity runs in a process other than the application's default
     * one. A failed lookup returns true, so callers treat the app as possibly multi-process.
     */
    public static boolean hasActivityInOtherProcess(Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            final ActivityInfo[] activities = packageInfo.activities;
            // packageInfo.activities is null when no activities are declared; the empty array then
            // skips the loop and the method returns false.
            for (ActivityInfo activity : activities != null ? activities : new ActivityInfo[0]) {
                if (!activity.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException exc) {
            // without the activity info, assume another process may be in use
            ApptimizeLog.alert(logTag, strings[16]);

            return true;
        }

        return false;
    }

    /**
     * Scans the app's running processes for the entry whose pid matches this process. It logs a
     * warning and returns an empty string if the list is unavailable or no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        final List<ActivityManager.RunningAppProcessInfo> apps = ((ActivityManager) context.getSystemService(strings[31])).getRunningAppProcesses();
        if (apps == null) {
            ApptimizeLog.warn(logTag, strings[30]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo info : apps) {
            if (info.pid == android.os.Process.myPid() ) {
                return info.processName;
            }
        }

        ApptimizeLog.warn(logTag, strings[29]);
        return "";
    }

    /**
     * Looks up the process attribute of the manifest service whose name equals serviceName. It
     * returns an empty string if the package lookup fails, if no services are declared, or if none
     * matches; the last two cases reach the warning below.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                final ServiceInfo[] services = packageInfo.services;
                for (ServiceInfo service : services) {
                    // The comparison is exact, so serviceName must be written in the same form as
                    // the declared name; the null test skips entries without a name.
                    if (service.name != null && service.name.equals(serviceName)) {
                        return service.processName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException exc) {
            ApptimizeLog.alert(logTag, strings[9]);
            return "";
        }

        // no matching service declaration was found
        ApptimizeLog.warn(logTag, strings[8] + serviceName + strings[7]);

        return "";
    }

    /**
     * Text table built by the static block; members read it by fixed index, so entries must keep
     * their positions.
     */
    private static final String[] strings;
    /**
     * Tokens that a certificate subject must all contain for checkSignature to accept it.
     */
    private static final Set<String> requiredTokens;
    static {
        // XOR-obfuscated string table
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        // decoded keeps the length and order of encoded, so each index refers to the matching
        // entry.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask is picked by character position mod 5, so it repeats every five
                // characters; for example, character 7 uses the case-2 mask because 7 % 5 = 2.
                switch (j % 5) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            // intern makes equal entries share one String instance.
            decoded[i] = new String(chars).intern();
        }

        strings = decoded;
        // Being a set, equal entries collapse, so the check then needs fewer distinct tokens.
        requiredTokens = new HashSet<String>(Arrays.asList(strings[33], strings[34], strings[32]));
    }

    /**
     * Returns the install ID stored in Prefs, or asks Prefs to get or create one through a
     * callback. The AtomicReference lets the anonymous callback write a value that this method
     * reads once getOrCreateInstallId has returned.
     */
    public static String getInstallId(final Context c, final ApptimizeRuntime sdkContext) {
        // The application context keeps Prefs from receiving a short-lived component context.
        final Context appContext = c.getApplicationContext();
        final AtomicReference<String> ref = new AtomicReference<>(null);
        ref.set(Prefs.getInstance().getString(appContext, strings[24], null));
        if (ref.get() == null) {
            // not stored yet; let the callback fill in the value
            Prefs.getInstance().getOrCreateInstallId(appContext, new ValueCallback<String>() {
               @Override
                public void callback(String value) {
                   ref.set(value);
                }
            });
        }

        return ref.get();
    }

    /**
     * A debuggable app passes at once. Otherwise each signing certificate is parsed, its subject
     * name is split into a token set, and the app passes when any one certificate's tokens include
     * every required token. Failing to read the package or create the factory returns false; a
     * certificate that fails to parse is skipped with a warning.
     */
    private static boolean checkSignature(Context c, ApptimizeRuntime sdkContext) {
        // check to see if app has debuggable flag
        if ((c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        final PackageInfo info;
        try {
            info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException exc) {
            ApptimizeLog.error(logTag, strings[6], exc);
            return false;
        }

        final CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance(strings[5]);
        } catch (CertificateException e) {
            ApptimizeLog.error(logTag, strings[4], e);
            return false;
        }

        for (Signature signature : info.signatures) {
            try {
                Certificate c2 = cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                Set<String> certTokens;
                // The cast means the factory type must produce X.509 certificates.
                X509Certificate x509Certificate = (X509Certificate) c2;
                Principal subject =  x509Certificate.getSubjectX500Principal();
                String subjectName = subject.getName();
                certTokens = new HashSet<>(Arrays.asList(subjectName.split("")));
                // A subject lacking even one required token fails, and the loop moves on to the
                // next signature.
                if (certTokens.containsAll(requiredTokens)) {
                    return true;
                } else if ((info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && sdkContext != null) {
                    // whitelist checking failed, but we're debuggable. record the certificate
                    sdkContext.getEventSink().track(EventType.UNRECOGNIZED_CERTIFICATE, new CertificateEvent(x509Certificate));
                }
            } catch (CertificateException e) {
                ApptimizeLog.warn(logTag, strings[3], e);
            }
        }

        return false;
    }

    /**
     * Check the invalid signature apk here. Since we want to make it fast to access it from other places, we cache it
     *
     * @return true if valid, false otherwise
     */
    public static synchronized boolean isSignatureValid(Context c, ApptimizeRuntime sdkContext) {
        // The first result, true or false, is cached, so later calls get it even if they pass a
        // different context or runtime; synchronization makes concurrent first callers wait rather
        // than each run checkSignature.
        if (debuggableCache != null) {
            return debuggableCache;
        }

        // Checks debuggable, returns whether valid
        debuggableCache = checkSignature(c, sdkContext);
        return debuggableCache;
    }

    /**
     * Uses the configured name if set; otherwise the model plus the install ID's first six
     * characters, so model X1 and ID abcdef123 give "X1 abcdef". The installID must then hold at
     * least six characters, or substring throws.
     */
    public static String getDeviceName(ApptimizeOptions options, String installID)  {
        String deviceName = options.getDeviceName();
        if (deviceName == null) {
            deviceName = Build.MODEL + " " + installID.substring(0, 6);
        }
        return deviceName;
    }

    public static JSONObject buildDeviceInfo(Context c, boolean obfuscateData) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(strings[20], strings[17]);
        jsonObject.put(strings[18], strings[21]);
        jsonObject.put(strings[23], Build.VERSION.RELEASE);
        jsonObject.put(strings[22], obfuscateData);
        jsonObject.put(strings[19], getVersionName(c));
        return jsonObject;
    }

    /**
     * Picks the single CPU_ABI before Lollipop and the first, most preferred, entry of
     * SUPPORTED_ABIS from Lollipop on.
     */
    public static String getCpuAbi() {
        if(cpuAbiCache != null) {
            return cpuAbiCache;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop introduced multiple ABIs. Previously, only support CPU ABI.
            cpuAbiCache = Build.CPU_ABI;
        } else {
            // Lollipop or later. Now there are multiple ABIs, prioritized; we assume the first
            // ABI to be the ABI that this app will be loaded into.
            cpuAbiCache = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbiCache;
    }

    /**
     * ARM requires a table prefix match, a mismatch with one excluded ABI, and a false
     * isX86Device, so this and isX86Device are never both true.
     */
    public static boolean isArmDevice() {
        String abi = getCpuAbi();
        return abi.startsWith(strings[12]) && !abi.equals(strings[11]) && !isX86Device();
    }

    /**
     * x86 on an exact match with one table entry or a prefix match with another.
     */
    public static boolean isX86Device() {
        String abi = getCpuAbi();
        return abi.equals(strings[15]) || abi.startsWith(strings[14]);
    }

    /**
     * Decided only by the suffix of the cached ABI name.
     */
    public static boolean is64BitAbi() {
        return getCpuAbi().endsWith(strings[10]);
    }

    public static boolean hasExactAbi() {
        return getCpuAbi().equals(strings[13]);
    }

    /**
     * Starts from an empty secret. SettingsLoader may fill it on Ice Cream Sandwich and later.
     * Older versions get the empty default, which verifyConfigKey rejects because it is shorter
     * than 12 characters.
     */
    public static PairingInfo loadSettings(Context context) {
        PairingInfo pairingInfo = new PairingInfo();
        pairingInfo.pairingSecret = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return SettingsLoader.load(context, pairingInfo);
        } else {
            return pairingInfo;
        }
    }

    /**
     * Accepts at once if a success flag is already stored. Otherwise it needs a pairing secret
     * whose first 12 characters end the given secret. It then runs TokenCheckTask on the worker
     * pool and waits for it; the task reports through verified, and a success is stored in Prefs.
     */
    public static boolean verifyConfigKey(final Context context, final String secret, final PairingInfo pairingInfo, final ApiClient apiClient, final ApptimizeRuntime sdkContext) {
        if (Prefs.getInstance().getBoolean(context, strings[28], false)) {
            ApptimizeLog.info(logTag, strings[25]);
            return true;
        }
        String pairingSecret = pairingInfo.pairingSecret;

        // For example, pairing secret abcdefghijklmnop requires secret to end with abcdefghijkl.
        if (pairingSecret.length() >= 12 && secret.endsWith(pairingSecret.substring(0, 12))) {
            final AtomicBoolean verified = new AtomicBoolean(false);
            final Future<?> task = ExecutorHolder.workerPool.submit(new TokenCheckTask(pairingSecret, apiClient, context, sdkContext, verified));
            try {
                // Blocks the calling thread until the task finishes.
                task.get();
            } catch (InterruptedException exc) {
                // Restores the interrupt flag before wrapping, so code up the stack can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException(exc);
            } catch (ExecutionException exc) {
                // An exception inside the task reaches the caller as a RuntimeException instead of
                // a false return.
                throw new RuntimeException(exc);
            }

            if (verified.get()) {
                // remember the successful verification
                Prefs.getInstance().putBoolean(context, strings[27], true);
                return true;
            } else {
                ApptimizeLog.debug(logTag, strings[26]);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * On a failed lookup it logs and returns a fallback string from the table.
     */
    public static String getVersionName(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.severe(logTag, strings[2], e);
        }
        return strings[1];
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is uppercased, so manufacturer acme with model Z1 gives "Acme
        // Z1".
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // API level as decimal text, so level 29 gives "29".
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // True only for a non-null activity whose runtime class carries the annotation, directly
        // or through an inherited annotation.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

}
