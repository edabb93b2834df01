/*
 * Handles the device side of push-based two-factor requests: register, login and unregister. The
 * push parameters are saved as an intent URI in private preferences. A zero-priority resume
 * checker shows an accept/deny dialog while the saved request is under 180 seconds old, and the
 * answer starts the service with command 2 or 3. An instance, set up with setAccepted and
 * setVerifyStarted, then runs startVerification, which consumes the saved intent, arms an expiry
 * timer, waits for the network and posts an encrypted answer to one of three endpoints.
 * finishVerification reports the outcome on the main thread and calls service.handlePushFlow.
 */
package com.pelvabex.sugarsync.service;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Base64;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.SplashScreen;
import com.pelvabex.sugarsync.cache.ActivityHelper;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import app.log.Logger;
import com.pelvabex.app.NetworkConfig;
import com.pelvabex.util.AppData;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TwoFactorManager {
  /**
   * Static and shared by all instances. handleAutoLogin compares the UUID suffix of a login
   * initiator against it.
   */
  private static String initiatorId;

  /**
   * Mode values: 0 unknown, 1 register, 2 login, 3 unregister. readIntent sets them from the push
   * type.
   */
  private int mode = 0;
  private String salt;
  private String userId;
  private String hash;
  private boolean accepted;
  private boolean verifyStarted;
  /**
   * Result values: 0 success, -1 failure, -2 expired. The field starts at 0, so processResult
   * proceeds and ExpiryTask acts only while nothing has failed.
   */
  private int result;
  private long receivedTime;
  /**
   * Non-null while a verification is in progress. finishVerification does its work only when this
   * is set.
   */
  private Timer expiryTimer;
  private String uniqueId;
  private final Logger log;
  private final ServiceRegistry appComponents;
  private final SugarSyncService service;

  public TwoFactorManager(ServiceRegistry components, SugarSyncService service) {
    this.appComponents = components;
    this.service = service;
    log = Logger.getInstance();
  }

  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("com.shaprcast.sugarsync.validator", Context.MODE_PRIVATE);
  }

  private String computeHash(String value, String salt) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The input is value, "||" and salt, encoded in the platform default charset. The digest is
      // Base64 without line wraps.
      digest.update((value + "||" + salt).getBytes());
      return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      log.error("Problems while calculate hash", e);
    }
    return null;
  }

  private void completeRegistration() {
    if (accepted) {
      // The salt is stored before the request is sent and is keyed per user, so later login and
      // unregister requests can find it.
      getPrefs(service).edit().putString("2fa_salt:" + userId, salt).apply();
    }
    // With the cache initialized, reconnects are locked around the request. The unique id is saved
    // and finalizeAuth is called only when the server accepted.
    boolean cacheReady = isCacheInitialized();
    if (cacheReady) {
      appComponents.sessionService.lockReconnect();
    }
    sendVerification(10, false);
    if (cacheReady) {
      if (result == 0) {
        AppData.getInstance().putString("unique_2fa_id", uniqueId);
        AppData.getInstance().save();
        TwoFactorReceiver.finalizeAuth(uniqueId, false);
      }
      appComponents.sessionService.unlockReconnect();
    }
    finishVerification();
  }

  private void resumeVerification() {
    switch (mode) {
      case 0:
        // Do nothing, unknown mode
        break;
      case 1:
        // Registration carries its salt token in the push message itself
        processResult();
        break;
      default:
        // Login and unregister use the salt saved at registration. Without it, the verification
        // ends with result -1.
        salt = getPrefs(service).getString("2fa_salt:" + userId, null);
        if (salt != null) {
          processResult();
        } else {
          log.warn("Could not find the salt token for verification");
          result = -1;
          finishVerification();
        }
    }

  }

  private void completeUnregistration() {
    sendVerification(12, false);
    if (accepted && result == 0) {
      // The salt is dropped only when the user accepted and the server confirmed.
      getPrefs(service).edit().remove("2fa_salt:" + userId).apply();
    }
    finishVerification();
  }

  private void completeLogin() {
    sendVerification(11, false);
    finishVerification();
  }

  private boolean isCacheInitialized() {
    return AndroidApp.getInstance().getCurrentUserPreferences().getBoolean("cache_initialized", false);
  }

  public static boolean isTwoFactorType(String messageType) {
    return "REGISTER2FA".equals(messageType) || "LOGIN2FA".equals(messageType) ||
        "UNREGISTER2FA".equals(messageType);
  }

  private static Intent loadStartIntent(SharedPreferences prefs) {
    String startIntentUri = prefs.getString("2fa_start_intent", null);
    if (startIntentUri != null) {
      try {
        return Intent.parseUri(startIntentUri, 0);
      } catch (URISyntaxException e) {
        // A malformed saved intent is treated as missing
      }
    }
    return null;
  }

  private void showExpiredDialog() {
    ResumeWatcher watcher = ResumeWatcher.INSTANCE;
    if (watcher.isReadyToResume() && watcher.getCurrentActivity() instanceof FragmentActivity) {
      GeneralDialogFragment dialog = new GeneralDialogFragment();
      dialog.setTitleRes(R.string.twofa_notificationTitle);
      dialog.setIconResId(R.mipmap.icon);
      dialog.setMessageRes(R.string.twofa_notificationExpired);
      dialog.setPosButton(R.string.JavaApp_ok);
      dialog.setCancelable(true);
      dialog.show(((FragmentActivity) watcher.getCurrentActivity()).getSupportFragmentManager(),
          "PushMessageHandlerDialog");
    } else {
      appComponents.getSession().showTwoFactorExpired();
    }
  }

  private void scheduleExpiry() {
    expiryTimer = new Timer();
    // Example: a push received 60000 ms ago arms a 120000 ms timer. One received 200000 ms ago
    // gives a negative delay and ends as expired without contacting the server.
    long execTime = 180000L - (System.currentTimeMillis() - receivedTime);
    if (execTime > 0) {
      expiryTimer.schedule(new ExpiryTask(), execTime);
      if (AndroidApp.getInstance().isNetworkConnected()) {
        resumeVerification();
      } else {
        // While offline, verification waits. networkReceiver unregisters itself on the first
        // broadcast that finds the network connected.
        appComponents.localBroadcast.registerReceiver(networkReceiver, new IntentFilter("NetworkStateChangeReceiver_networkChange"));
      }
    } else {
      result = -2;
      finishVerification();
    }
  }

  private static void dismissDialog(Activity activity) {
    if (activity instanceof FragmentActivity) {
      FragmentManager manager = ((FragmentActivity)activity).getSupportFragmentManager();
      Fragment fragment = manager.findFragmentByTag("PushMessageHandlerDialog");
      if (fragment instanceof GeneralDialogFragment) {
        ((GeneralDialogFragment)fragment).dismiss();
        // Dispatching the dismissal tag lets the callback added by showDialogFor remove itself.
        FragmentCallbackController.getOrCreate(manager).dispatchResult("5748562a-bd46-4efc-9ca7-dc1e1890e34b");
      }
    }
  }

  public static Intent buildIntent(Context context, Map<String, String> params) {
    Intent res = new Intent();
    for (String key : params.keySet()) {
      res.putExtra(key, params.get(key));
    }
    // This timestamp drives the 180-second age checks in the resume checker and in
    // startVerification.
    res.putExtra("#received_time", System.currentTimeMillis());
    return res;
  }

  public static ActivityHelper.ActivityChecker createHandler(final ServiceRegistry registry) {
    return new ActivityHelper.ActivityChecker() {
      @Override
      public boolean handleActivity(Activity activity, boolean onResume) {
        SharedPreferences prefs = getPrefs(activity);
        Intent startIntent = loadStartIntent(prefs);
        if (startIntent != null) {
          long receivedTime = startIntent.getLongExtra("#received_time", 0);
          if ((System.currentTimeMillis() - receivedTime) < 180000L) {
            // On the splash screen, the dialog is deferred to the next resumed activity through a
            // one-shot callback. Returning false lets the handler chain continue.
            if (activity instanceof SplashScreen) {
              // Delay the dialog show
              registry.getConnectionService().setCallback(new ActivityHelper.ActivityCallback() {
                @Override
                public void onActivity(Activity activity) {
                  showDialogFor(activity);
                }
              });
            } else {
              return showDialogFor(activity);
            }
          } else {
            Logger.getInstance().warn("Saved push message params has been expired");
            // An expired request is deleted so later resumes stop checking it.
            prefs.edit().remove("2fa_start_intent").apply();
          }
        } else {
          // No saved request: close any dialog left over from an earlier one.
          dismissDialog(activity);
        }
        return false;
      }

      @Override
      public int getPriority() {
        // Priority 0 places this checker after every positive-priority one in ResumeWatcher.
        // Phase-1 dispatch stops before it.
        return 0;
      }
    };
  }

  private String encrypt(String data, SecretKey key) {
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF8")), Base64.NO_WRAP);
    } catch (Exception e) {
      this.log.error("Problems while encode", e);
    }
    return null;
  }

  private void processResult() {
    if (result == 0) {
      switch (mode) {
        case 1:
          completeRegistration();
          break;
        case 2:
          completeLogin();
          break;
        case 3:
          completeUnregistration();
      }
    }
  }

  public static boolean handleAutoLogin(Intent intent) {
    // A login push from the initiator matching initiatorId is accepted without a dialog: the
    // service is started with command 2 and EXTRA_AUTO, and true tells the caller it was handled.
    if (initiatorId != null && "LOGIN2FA".equals(intent.getStringExtra("type"))) {
      // Check initiatorId
      String initiator = intent.getStringExtra("initiator");
      if (initiator != null) {
        String id = extractUuid(initiator);
        if (initiatorId.equals(id)) {
          Intent svcIntent = new Intent("com.sugarsync.sugarsync.service.HANDLE_PUSH_FLOW");
          svcIntent.putExtra("com.sugarsync.sugarsync.service.EXTRA_COMMAND", 2);
          svcIntent.putExtra("com.sugarsync.sugarsync.service.EXTRA_AUTO", true);
          ServiceLauncher.startServiceIntent(null, svcIntent);
          return true;
        }
      }
    }
    return false;
  }

  public static boolean showDialogFor(Activity activity) {
    if (activity instanceof FragmentActivity) {
      Intent startIntent = loadStartIntent(getPrefs(activity));
      FragmentActivity fragmentActivity = (FragmentActivity)activity;
      if (startIntent != null) {
        // Closing any earlier dialog keeps a single dialog under this tag.
        dismissDialog(activity);
        GeneralDialogFragment dialog = new GeneralDialogFragment();
        dialog.setTitleRes(R.string.twofa_notificationTitle);
        dialog.setIconResId(R.mipmap.icon);
        dialog.setMessage(buildTitle(startIntent));
        dialog.setPosButton(R.string.twofa_dialog_buttonAccept);
        dialog.setNegButton(R.string.twofa_dialog_buttonDeny);
        dialog.setCancelable(false);
        dialog.setDialogId(8011);
        dialog.show(fragmentActivity.getSupportFragmentManager(),
            "PushMessageHandlerDialog");
        // For dialog 8011, a positive result sends command 2 and any other result sends command 3.
        // The callback then removes itself, as it also does on the dismissal tag.
        FragmentCallbackController.getOrCreate(fragmentActivity.getSupportFragmentManager()).addCallback(new FragmentCallbackController.FragmentCallback() {
          @Override
          public boolean onDialogResult(String tag, FragmentCallbackController controller) {
            if (GeneralDialogFragment.handleResult(controller, tag, 8011)) {
              boolean accepted =
                  "GeneralDialogFragment.Positive_action".equals(tag);
              Intent intent = new Intent("com.sugarsync.sugarsync.service.HANDLE_PUSH_FLOW");
              intent.putExtra("com.sugarsync.sugarsync.service.EXTRA_COMMAND",
                  accepted ? 2 : 3);
              ServiceLauncher.startServiceIntent(controller.getActivity(), intent);
              controller.removeCallback(this);
              return true;
            } else if ("5748562a-bd46-4efc-9ca7-dc1e1890e34b".equals(tag)) {
              // 2fa dialog was dismissed
              controller.removeCallback(this);
              return true;
            }
            return false;
          }

          @Override
          public boolean isActive() {
            return true;
          }
        });
        return true;
      }
    } else {
      Logger.getInstance().warn("The provided activity for 2fa dialog is not FragmentActivity");
    }
    return false;
  }

  private static String stripUuid(String value) {
    String uuid = extractUuid(value);
    // Example: "Laptop|" followed by a 36-character UUID is 43 characters, so substring(0, 43 - 36
    // - 1) gives "Laptop". A value without a valid UUID suffix is returned unchanged.
    return uuid != null ? value.substring(0, value.length() - uuid.length() - 1) : value;
  }

  private static String extractUuid(String initiator) {
    String id = null;
    // The split is at the last '|', so earlier '|' characters stay in the name part.
    int pos = initiator.lastIndexOf('|');
    if (pos != -1) {
      String idValue = initiator.substring(pos + 1);
      try {
        UUID.fromString(idValue);
        id = idValue;
      } catch (IllegalArgumentException e) {
        // String is not uuid
      }
    }
    return id;
  }

  public static String buildTitle(Intent intent) {
    String type = intent.getStringExtra("type");
    if ("REGISTER2FA".equals(type)) {
      return AndroidApp.getString(R.string.twofa_dialog_registerTitle);
    } else if ("UNREGISTER2FA".equals(type)) {
      return AndroidApp.getString(R.string.twofa_dialog_unregisterTitle);
    } else if ("LOGIN2FA".equals(type)) {
      String initiator = intent.getStringExtra("initiator");
      if (initiator == null) {
        initiator = "";
      } else {
        initiator = stripUuid(initiator);
      }
      long time;
      String stime = intent.getStringExtra("time");
      if (stime == null) {
        time = System.currentTimeMillis();
      } else {
        // The time extra must be milliseconds since the epoch as a decimal string. If it is
        // absent, the current time is shown.
        time = Long.parseLong(stime);
      }
      return AndroidApp.getFormattedString(R.string.twofa_dialog_verifyTitle, initiator,
          DateUtils.formatDateTime(AndroidApp.getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
    }
    // Any other type has no title.
    return null;
  }

  private void readIntent(Intent intent) {
    String type = intent.getStringExtra("type");
    if ("REGISTER2FA".equals(type)) {
      // An unrecognized type leaves mode unchanged, which is 0 on a new instance.
      mode = 1;
    } else if ("LOGIN2FA".equals(type)) {
      mode = 2;
    } else if ("UNREGISTER2FA".equals(type)) {
      mode = 3;
    }
    hash = intent.getStringExtra("hash");
    userId = intent.getStringExtra("sc_user_id");
    // Without a stamp the intent counts as just received.
    receivedTime = intent.getLongExtra("#received_time", System.currentTimeMillis());
    if (mode == 1) {
      // Only a registration push carries the salt and the unique id; the other modes load the salt
      // later from preferences.
      salt = intent.getStringExtra("salt_token");
      uniqueId = intent.getStringExtra("unique_2fa_id");
    }
  }

  public static void saveStartIntent(Context context, Intent intent) {
    SharedPreferences prefs = getPrefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    if (intent != null) {
      // Stored as an intent URI; a null intent clears the saved request.
      editor.putString("2fa_start_intent", intent.toUri(0));
    } else {
      editor.remove("2fa_start_intent");
    }
    editor.apply();
  }

  public static void setInitiatorId(String initiatorId) {
    TwoFactorManager.initiatorId = initiatorId;
  }

  private void sendVerification(int endpoint, boolean retry) {
    if (!NetworkConfig.isInitialized()) {
      NetworkConfig.initialize();
    }
    // Preset to failure, so any path that does not reach a successful response reports -1.
    result = -1;
    try {
      String lockCode = ResponseCodes.currentServerTime(retry);
      // The key is the salt's bytes with dashes removed. AES accepts 16, 24 or 32 bytes; other
      // lengths make encrypt return null, which lands in the warning branch.
      SecretKey key = new SecretKeySpec(salt.replaceAll("-", "").getBytes(), "AES");
      String code = encrypt(lockCode, key);
      String hash = computeHash(this.hash, salt);
      if (code != null && hash != null) {
        JSONObject params = new JSONObject();
        params.put("code", code);
        params.put("hash", hash);
        params.put("status", accepted ? "allow" : "deny");
        params.put("identity", userId);
        // A registration with an initialized cache also sends the unique id joined to lockCode,
        // encrypted with the key from buildAesKey.
        if (mode == 1 && isCacheInitialized()) {
          key = ResponseCodes.buildAesKey();
          params.put("unique_2fa_id", encrypt(uniqueId + '|' + lockCode, key));
        }
        String res = HttpUtil.postJsonForError(endpoint, params.toString());
        // "error.expired" sets -2 and retries once with retry true; a second expiry keeps -2. Any
        // other error response leaves -1.
        if (res.startsWith("error.")) {
          if ("error.expired".equals(res)) {
            result = -2;
            if (!retry) {
              sendVerification(endpoint, true);
            }
          }
        } else {
          result = 0;
        }
      } else {
        log.warn("Problems while calculate values");
      }
    } catch (JSONException e) {
      log.error("", e);
    }
  }

  public void setAccepted(boolean accepted) {
    this.accepted = accepted;
  }

  public void setVerifyStarted(boolean verifyStarted) {
    this.verifyStarted = verifyStarted;
  }

  private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The receiver acts only once the network is actually connected, then unregisters before
      // resuming, so verification resumes once.
      if ("NetworkStateChangeReceiver_networkChange".equals(intent.getAction()) &&
          AndroidApp.getInstance().isNetworkConnected()) {
        appComponents.localBroadcast.unregisterReceiver(networkReceiver);
        resumeVerification();
      }
    }
  };

  public void startVerification() {
    appComponents.getSession().showTwoFactorRequest(null);
    if (verifyStarted) {
      // Notify listeners that the verification has started
      LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.pelvabex.sugarsync.2fa_verify_started"));
    }
    AndroidApp.runInBackground(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = getPrefs(service);
        Intent intent = loadStartIntent(prefs);
        int checkResult = -1;
        if (intent != null) {
          // Set the mode and get all necessary values from intent
          readIntent(intent);
          if (mode == 0) {
            // Unknown mode - error
            log.warn("In request on 2fa execution there is unknown mode:" + intent.getStringExtra("type"));
          } else {
            checkResult = 0;
          }
          // This check comes after the mode check, so a request older than 180000 ms reports -2
          // even if its mode is valid.
          if ((System.currentTimeMillis() - receivedTime) > 180000L) {
            log.warn("There is request on 2fa execution, but it has been expired locally");
            checkResult = -2;
          }
        } else {
          // There is no params
          log.warn("There is request on 2fa execution, but push intent is not exist");
        }
        // The saved request is removed on every path, so each push is processed at most once.
        prefs.edit().remove("2fa_start_intent").apply();
        if (checkResult != 0) {
          result = checkResult;
          // A timer is created here only so that finishVerification's null guard lets the failure
          // be reported.
          expiryTimer = new Timer();
          finishVerification();
        } else {
          // Schedule the expiry
          scheduleExpiry();
        }
      }
    });
  }

  private class ExpiryTask extends TimerTask {

    @Override
    public void run() {
      // Acts only while result is still 0; after a recorded failure the timer does nothing.
      if (result == 0) {
        result = -2;
        finishVerification();
      }
    }
  }

  private void finishVerification() {
    AndroidApp.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        // The first call cancels and clears the timer; any later call finds it null and does
        // nothing.
        if (expiryTimer != null) {
          expiryTimer.cancel();
          expiryTimer = null;
          if (result == -2) {
            showExpiredDialog();
          }
          if (mode == 2 && result == 0 && verifyStarted) {
            // Notify listeners that the login verification has finished
            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.pelvabex.sugarsync.2fa_verify_finished"));
          }
          // Control returns to the service after every finished verification, whatever the result.
          service.handlePushFlow();
        }
      }
    });
  }

}
