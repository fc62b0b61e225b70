// Stand-in for the phone-verification (SMS code) sign-in service: makes a random 6-digit code per
// number and writes it to the log instead of sending an SMS; verifyCode checks the code typed.
package sms;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneVerifier {

    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void sendCode(String phoneNumber) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phoneNumber, code);
        Log.i("PhoneVerifier", "code for " + phoneNumber + " is " + code);
    }

    public static synchronized boolean verifyCode(String phoneNumber, String code) {
        return code != null && code.equals(codes.get(phoneNumber));
    }
}
