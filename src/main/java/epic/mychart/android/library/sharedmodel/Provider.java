/*
 * Every field is final and set once by the constructor, so a Provider never changes after
 * creation. getAddress joins street and city into one line for display.
 */
package epic.mychart.android.library.sharedmodel;

/**
 * A care provider as the provider card shows it.
 */
public class Provider {
    private final String mName;
    private final String mProviderId;
    private final String mSpecialty;
    private final String mStreet;
    private final String mCity;
    private final boolean mCanScheduleWithProvider;
    private final boolean mIsPcp;
    private final boolean mCanContactProvider;
    private final boolean mHasDifferentName;
    private final String mPhoneNumber;
    private final boolean mAcceptsNewPatients;
    private final String mNpi;
    private final String mNotAcceptingNewPatientsText;
    private final boolean mIsExternal;

    /**
     * Arguments are positional and many share a type, so swapping two strings or two booleans
     * still compiles. Keep call sites in exactly this order.
     */
    public Provider(String name, String providerId, String specialty, String street, String city, boolean canScheduleWithProvider,
                    boolean isPcp, boolean canContactProvider, boolean hasDifferentName, String phoneNumber, boolean acceptsNewPatients,
                    String npi, String notAcceptingNewPatientsText, boolean isExternal) {
        mName = name;
        mProviderId = providerId;
        mSpecialty = specialty;
        mStreet = street;
        mCity = city;
        mCanScheduleWithProvider = canScheduleWithProvider;
        mIsPcp = isPcp;
        mCanContactProvider = canContactProvider;
        mHasDifferentName = hasDifferentName;
        mPhoneNumber = phoneNumber;
        mAcceptsNewPatients = acceptsNewPatients;
        mNpi = npi;
        mNotAcceptingNewPatientsText = notAcceptingNewPatientsText;
        mIsExternal = isExternal;
    }

    public String getName() {
        return mName;
    }

    public String getSpecialty() {
        return mSpecialty;
    }

    public String getAddress() {
        // When both parts are present they are joined with a comma, e.g. "1 Main St" and
        // "Springfield" give "1 Main St, Springfield". A null part is dropped, and when both are
        // null the result is null.
        return mStreet == null ? mCity : mCity == null ? mStreet : mStreet + ", " + mCity;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public boolean isPcp() {
        return mIsPcp;
    }

    public boolean acceptsNewPatients() {
        return mAcceptsNewPatients;
    }

    public String getNotAcceptingNewPatientsText() {
        return mNotAcceptingNewPatientsText;
    }
}
