/*
 * Wraps the libphonenumber PhoneNumberUtil singleton: init must run before resolve, which
 * otherwise returns an empty result, and each resolve parses one number into a fresh Result.
 */
package block;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Reads an international ("+") number with libphonenumber: whether it parses, whether it is
 * valid, its region and its number type.
 */
public final class IddResolver {

    public static final class Result {
        public boolean found;
        public boolean valid;
        public String region;
        public PhoneNumberUtil.PhoneNumberType numberType;
    }

    public PhoneNumberUtil phoneNumberUtil = null;

    /**
     * Returns false only if getInstance gave null; resolve depends on this field being set.
     */
    public boolean init() {
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        return phoneNumberUtil != null;
    }

    /** Never null; found is false when the number does not parse. */
    public Result resolve(String plusNumber) {
        Result result = new Result();
        if (phoneNumberUtil == null) {
            return result;
        }
        try {
            // With a null default region only numbers that carry a leading '+' and country code
            // parse; a national number throws NumberParseException.
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(plusNumber, null);
            // found is set before the other reads, so a number that parses but is invalid still
            // has found true with valid false.
            result.found = true;
            result.valid = phoneNumberUtil.isValidNumber(number);
            result.region = phoneNumberUtil.getRegionCodeForNumber(number);
            result.numberType = phoneNumberUtil.getNumberType(number);
        } catch (NumberParseException e) {
            DeviceInterface.LOG.d("IDD number not parsed: " + e.getMessage());
        }
        return result;
    }
}
