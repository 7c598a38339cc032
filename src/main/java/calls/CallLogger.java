/*
 * Builds Recent call-log rows for finished calls and inserts them through the Room SMS DAO on the
 * disk-I/O executor. logCall works from a pjsip CallInfo, and logIncomingCall works from the local
 * number and the remote URI. Both get the name, number and avatar-derived number through
 * CallDisplayInfo, use the current time as the start, and store participant emails as Gson JSON.
 * The lazily created singleton holds no state of its own; preferences and profile values are read
 * from App on each call.
 */
package calls;

import com.zenvavan.glocomgo.App;

import app.util.Logger;

import app.chat.Recent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.pjsip.call.CallInfo;

import calls.CallDisplayInfo;

public class CallLogger {
  private static final String TAG = "c";

  private static CallLogger instance;

  private CallLogger() {
  }

  /**
   * Returns the avatar as text when it is a String or an Integer, and null for any other avatar or
   * none; an Integer avatar of 42 becomes "42".
   */
  private String extractNumber(CallDisplayInfo info) {
    String numberA = null;
    if (info.getAvatar() instanceof String) {
      numberA = (String)info.getAvatar();
    } else if (info.getAvatar() instanceof Integer) {
      numberA = info.getAvatar().toString();
    }
    return numberA;
  }

  // removes a leading "<prefix>*<caller id number>*" from the number
  private String stripPrefix(CallDisplayInfo info) {
    String callerIdNumber = App.getInstance().prefs.getString("CALLER_ID_NUMBER", "");
    String number = info.getNumber();
    if (number.startsWith(App.getInstance().profile.getCmdCidList() + "*" + callerIdNumber + "*")) {
      // replace removes every occurrence of the prefix, not only the leading one; with command C
      // and caller id 555, "C*555*1001" becomes "1001".
      number = number.replace(App.getInstance().profile.getCmdCidList() + "*" + callerIdNumber + "*", "");
    }
    return number;
  }

  /**
   * Creates the instance on the first call and returns that same instance on later calls.
   */
  public static CallLogger getInstance() {
    if (instance == null) {
      instance = new CallLogger();
    }

    return instance;
  }

  private static void saveCallRecord(Recent r) {
    App.roomDb.getSmsDao().insertRecent(r);
  }

  /**
   * Runs the same insert as saveCallRecord; both callers invoke it from the disk-I/O executor.
   */
  private static void saveCallRecordDeferred(Recent r) {
    App.roomDb.getSmsDao().insertRecent(r);
  }

  public void logCall(CallInfo callInfo, int answer) {
    CallDisplayInfo displayInfo = new CallDisplayInfo(callInfo);
    String numberA = displayInfo.getName();
    String numberB = stripPrefix(displayInfo);
    int type = displayInfo.getType();
    String typeSpecificNumber = extractNumber(displayInfo);
    // The start time is the moment of logging, and the duration is the call's connect duration.
    long start = System.currentTimeMillis();
    long durationSec = callInfo.getConnectDuration();
    // When the display name equals the stripped number, the name is stored as an empty string.
    String blankNumberA = Objects.equals(numberA, numberB) ? "" : numberA;

      List<Map<String, String>> participants = new ArrayList<>();

      // Participants default to an empty list, which Gson writes as "[]", when CallDisplayInfo has
      // no emails.
      if(displayInfo.getEmails() != null ) {
          participants = displayInfo.getEmails();
      }
      final Recent recentCall = new Recent(blankNumberA, numberB, type, typeSpecificNumber, start, answer, durationSec, App.getInstance().gson.toJson(participants));
      // Nothing is saved while the server keeps the call history. Otherwise the save runs on the
      // disk executor.
      if (!App.getInstance().profile.isCallHistoryEnabled()) {
          App.getInstance().getExecutors().diskIO().execute(() -> {
              saveCallRecord(recentCall);
          });
      }
  }

  public void logIncomingCall(String myNumber, String remoteUri, long durationSec) {
    // Calls to the voicemail number return early and are never logged.
    if (myNumber.equals(App.getInstance().profile.getCmdVoicemail())) {
      Logger.debug(TAG, "voicemailNumber, not logging");
      return;
    }
    CallDisplayInfo displayInfo = new CallDisplayInfo(remoteUri, myNumber);
    // For tenant code "T" and myNumber "T1001", the lookup key is "1001"; replace strips every
    // occurrence of the code.
    int type;
    // Type 0 when the number, with the tenant code removed, maps to a known extension; otherwise
    // type 1.
    if (App.getInstance().extensionsByNumber.get(myNumber.replace(App.getInstance().profile.getTenantCode(), "")) != null) {
      type = 0;
    } else {
      type = 1;
    }
    String typeSpecificNumber = extractNumber(displayInfo);
    long start = System.currentTimeMillis();
      List<Map<String, String>> participants = new ArrayList<>();

      if(displayInfo.getEmails() != null ) {
          participants = displayInfo.getEmails();
      }
      // Unlike logCall, the name and number come straight from CallDisplayInfo with no prefix
      // stripping or blanking, and the answer argument is fixed at 1.
      final Recent recentCall = new Recent(displayInfo.getName(), displayInfo.getNumber(), type, typeSpecificNumber, start, 1, durationSec, App.getInstance().gson.toJson(participants));
      // The same gate as logCall applies, so a row is written only when call history is not
      // enabled in the profile.
      if (!App.getInstance().profile.isCallHistoryEnabled()) {
          App.getInstance().getExecutors().diskIO().execute(() -> {
              saveCallRecordDeferred(recentCall);
          });
      }
    }
}
